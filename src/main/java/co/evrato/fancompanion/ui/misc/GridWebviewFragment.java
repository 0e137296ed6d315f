/*
 * Adds pause and resume hooks to a web view fragment, so the grid can stop and restart a page.
 */
package co.evrato.fancompanion.ui.misc;

import android.os.Bundle;
import android.webkit.WebView;

import co.evrato.fancompanion.R;

/**
 * A grid element's page in a plain web view, which pauses and resumes with the grid.
 */
public class GridWebviewFragment extends AdvancedWebviewFragment {

    public static GridWebviewFragment newInstance(String url) {
        GridWebviewFragment fragment = new GridWebviewFragment();
        // Borrows the arguments built by the parent's factory, so this subclass is set up exactly
        // as that call would set it up.
        fragment.setArguments(AdvancedWebviewFragment.newInstance(url, false, true).getArguments());
        return fragment;
    }

    public void pauseWebView() {
        WebView webView = webView();
        if (webView != null)
            webView.onPause();
    }

    public void resumeWebView() {
        WebView webView = webView();
        if (webView != null)
            webView.onResume();
    }

    private WebView webView() {
        // Returns null before the view exists or after it is gone, which makes pause and resume do
        // nothing at those times.
        return getView() != null ? (WebView) getView().findViewById(R.id.webview) : null;
    }
}
