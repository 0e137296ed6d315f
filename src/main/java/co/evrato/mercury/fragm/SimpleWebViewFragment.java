/*
 * Shows one web page in a WebView whose URL and optional user agent come from the fragment's
 * arguments, set by newInstance. onViewCreated wires everything once the layout is inflated: it
 * configures the settings, hands new-window requests to another app, shows the progress bar only
 * while a page loads, and then starts the load. The webView field set there is what handleBack
 * uses later, so the host activity calls handleBack from its own Back handling and falls back to
 * its default behaviour when it returns false.
 */
package co.evrato.mercury.fragm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import co.evrato.mercury.R;
import co.evrato.mercury.tools.UrlTools;

/**
 * Shows one web page; Back goes back through the page's history first.
 */
public class SimpleWebViewFragment extends Fragment {

    private static final String KEY_URL = "key_url";
    private static final String KEY_USER_AGENT = "key_user_agent";

    private WebView webView;

    /**
     * Both values go into the arguments Bundle, so they are restored along with the fragment when
     * it is recreated; either may be null.
     */
    public static SimpleWebViewFragment newInstance(String url, String userAgent) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, url);
        bundle.putString(KEY_USER_AGENT, userAgent);

        SimpleWebViewFragment fragment = new SimpleWebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_webview, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        webView = (WebView) rootView.findViewById(R.id.web_view);
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The WebView calls onCreateWindow below only when multiple windows are enabled here.
        webView.getSettings().setSupportMultipleWindows(true);
        String userAgent = getArguments().getString(KEY_USER_AGENT);
        // A null user agent leaves the WebView's default string in place.
        if (userAgent != null)
            webView.getSettings().setUserAgentString(userAgent);

        // A page that opens a new window hands its link to the browser.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // The hit test result describes the element under the last tap, so its extra is
                // that link's URL. It is null when script opens the window without a tapped link,
                // and then nothing is opened.
                String url = view.getHitTestResult().getExtra();
                if (url != null)
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // Returning false tells the WebView that no new window was made, so the current
                // page stays as it is.
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        // Loading starts last, after both clients are set, so the first page's start and finish
        // events reach the progress bar.
        webView.loadUrl(UrlTools.fixUrl(getArguments().getString(KEY_URL)));
    }

    /**
     * True when Back was used to go back in the page's history.
     */
    public boolean handleBack() {
        // webView is null until onViewCreated has run, so Back pressed before then gets false.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
