/*
 * Opens the system chooser for sharing plain text.
 */
package co.evrato.mercury.tools;

import android.app.Activity;
import android.content.Intent;

public class ShareTools {

    public static void share(Activity activity, String text) {
        share(activity, null, text);
    }

    /**
     * Offers the text to the apps that take plain text; the title is the subject and the chooser's.
     */
    public static void share(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // With no title, as from the one-argument share, no subject extra is added and the chooser
        // gets a null title.
        if (title != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
