package com.selfie.selfie;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the selfie-filters camera screen, a device feature that can't run here: it shows
 * what it was handed (the filter URLs and the hint, save and share texts), one line each.
 */
public class SelfieActivity extends Activity {

    private static final String[] EXTRAS = {"SELFIE_URLS", "SWIPE_HINT_TEXT", "SAVE_LABEL_TEXT", "SHARE_LABEL_TEXT", "SELFIE_SHARE_TEXT"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String extra : EXTRAS) {
            String value = getIntent().getStringExtra(extra);
            if (value != null) {
                TextView line = new TextView(this);
                line.setText(value);
                layout.addView(line);
            }
        }
        setContentView(layout);
    }
}
