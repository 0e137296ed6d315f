/*
 * Robolectric shadow for Toast.makeText. It builds a real Toast whose view is a LinearLayout
 * holding one TextView with the text, so code that looks up the toast's view and its first child
 * finds the message. The duration and the text are also set on the toast itself.
 */
package host;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's text toasts, as a device makes them for this app, which targets SDK 28: the toast
 * has its view, a layout whose first child shows the text. Robolectric's own toast has none, as
 * for apps that target SDK 30 and later.
 */
@Implements(Toast.class)
public class TextToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        toast.setDuration(duration);
        toast.setText(text);
        return toast;
    }
}
