/*
 * Builds and shows modal AlertDialogs and keeps one toast that is shared across calls. The two
 * shorter showDialog overloads pass null for the title or the negative button and hand off to the
 * full overload. The full overload sets a title only when it is non-empty and blocks back-key and
 * outside-touch dismissal. It wraps each View.OnClickListener in a dialog listener that cancels
 * the dialog first and then calls the listener with a null view. showToast creates its toast
 * lazily on the first call and reuses it afterwards.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class PopupTools {

    /**
     * Shared by every showToast call; it stays null until the first call creates it.
     */
    private static Toast toast;

    /**
     * Message and a single positive button only, with no title and no negative button.
     */
    public static AlertDialog showDialog(Context context, int themeResId, String message, String positiveButtonText, final View.OnClickListener positiveButtonListener) {
        return showDialog(context, themeResId, message, null, null, positiveButtonText, positiveButtonListener);
    }

    public static AlertDialog showDialog(Context context, int themeResId, String message, String negativeButtonText, final View.OnClickListener negativeButtonListener,
                                         String positiveButtonText, final View.OnClickListener positiveButtonListener) {
        return showDialog(context, themeResId, null, message, negativeButtonText, negativeButtonListener, positiveButtonText, positiveButtonListener);
    }

    /**
     * A null negativeButtonText leaves out the negative button, while the positive button is
     * always set up whatever its text; either listener may be null.
     */
    public static AlertDialog showDialog(Context context, int themeResId, String title, String message,
                                         String negativeButtonText, final View.OnClickListener negativeButtonListener, String positiveButtonText, final View.OnClickListener positiveButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeResId);
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The dialog is closed before the caller's listener runs, and that listener
                    // receives a null View, so it must not use its argument.
                    dialog.cancel();

                    if (negativeButtonListener != null)
                        negativeButtonListener.onClick(null);
                }
            });
        }

        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                if (positiveButtonListener != null)
                    positiveButtonListener.onClick(null);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    public static void showToast(Context context, String text) {
        // The toast is built once, on the application's context and with the first text passed,
        // so no activity is kept. Later calls reuse it, so the text size is set only once.
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG);
            // Assumes the toast's view is a ViewGroup whose first child is the TextView that holds
            // the message.
            TextView tv = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
            tv.setTextSize(20);
        }

        // While the toast is on screen, further calls are ignored and their text is dropped, so
        // rapid calls do not queue repeated toasts.
        if (!toast.getView().isShown()) {
            toast.setText(text);
            toast.show();
        }
    }
}
