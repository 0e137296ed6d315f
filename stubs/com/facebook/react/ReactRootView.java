package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for React Native's root view. No JavaScript runs here, so it shows which component was
 * started, with its launch options.
 */
public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager instanceManager, String moduleName, Bundle launchOptions) {
        TextView label = new TextView(getContext());
        StringBuilder text = new StringBuilder(moduleName);
        if (launchOptions != null) {
            for (String key : launchOptions.keySet())
                text.append('\n').append(key).append(": ").append(launchOptions.get(key));
        }
        label.setText(text);
        // Starting again here just replaces the label, whereas React Native's view fails an
        // assertion when started a second time without an unmount.
        removeAllViews();
        addView(label);
    }

    public void unmountReactApplication() {
        removeAllViews();
    }
}
