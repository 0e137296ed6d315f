/*
 * Shows the text passed to newInstance, centred in a TextView built in code rather than inflated
 * from a layout.
 */
package co.evrato.mercury.fragm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one line of text in the middle of the page.
 */
public class TextFragment extends Fragment {

    private static final String KEY_TEXT = "key_text";

    /**
     * The text is kept in the arguments so it is still there after the fragment is recreated.
     */
    public static TextFragment newInstance(String text) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TEXT, text);

        TextFragment fragment = new TextFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(inflater.getContext());
        textView.setGravity(Gravity.CENTER);
        // A null text from the arguments leaves the view empty.
        textView.setText(getArguments().getString(KEY_TEXT));
        return textView;
    }
}
