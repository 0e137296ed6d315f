/*
 * Displays an HTML string passed at creation inside an embedded WebView, with no progress
 * indicator. newInstance puts the markup into the arguments under "KEY_DATA". onViewCreated sets
 * up the WebView the same way as the checkout page, sends new-window links to an external app, and
 * then loads the markup directly. Nothing is loaded when the arguments or the string are missing.
 */
package co.evrato.fancompanion.ui.navigation.shop.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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

import co.evrato.fancompanion.R;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;

public class InfoWebViewFragment extends Fragment {

    /**
     * Assigned in onViewCreated and only read there.
     */
    private WebView webView;

    public static InfoWebViewFragment newInstance(String data) {
        
		 Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.fragments.InfoWebViewFragment", "newInstance", new Object[] {data});
Bundle bundle = new Bundle();
        // Holds the page markup itself, not a URL, and the key must match the one read in
        // onViewCreated.
        bundle.putString("KEY_DATA", data);

        InfoWebViewFragment fragment = new InfoWebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[] { inflater,container,savedInstanceState });
return inflater.inflate(R.layout.fragment_simple_webview, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        
		 Meldelio.evaluateEvent(this, "onViewCreated", new Object[] { rootView, savedInstanceState});
this.webView = (WebView) rootView.findViewById(R.id.web_view);
        this.webView.requestFocus(View.FOCUS_DOWN);


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Multiple-window support sends links that request a new window into onCreateWindow
        // instead of loading them in the current view.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView webview, boolean dialog, boolean userGesture, Message resultMsg) {
                
		 Meldelio.evaluateEvent(this, "onCreateWindow", new Object[] { webview, dialog, userGesture, resultMsg});
                // The touched link's URL is handed to an external viewer with ACTION_VIEW.
                // Returning false means no in-app window is created, and a null URL does nothing.
                String url = webview.getHitTestResult().getExtra();
                if (url == null) return false;
                webview.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return false;
            }
        });

        // Greater than JELLY_BEAN means API 17 or later, where this setting is available.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        // Hidden at once because the content comes from memory, and no client here ever shows it.
        progressBar.setVisibility(View.GONE);
        if (getArguments() != null) {
            String data = getArguments().getString("KEY_DATA");
            if (data != null) {
                // A plain WebViewClient makes ordinary link taps load inside this WebView rather
                // than launching another app.
                webView.setWebViewClient(new WebViewClient());
                webView.getSettings().setJavaScriptEnabled(true);
                // With a null base URL, relative links and resources in the markup have no origin
                // to resolve against; the MIME type and the encoding both declare UTF-8.
                webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "UTF-8", null);
            }
        }
        webView.requestFocus();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[] { bundle });
super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[] { requestCode, resultCode, intent });
super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[] { activity });
super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        
		 // Lifecycle overrides run a hook with the method name and arguments, then the superclass
		 // method. onCreate, onStart, onResume, onPause and onViewStateRestored also make a
		 // processView call afterwards.
		 MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[] { bundle });
super.onCreate(bundle);
        Meldelio.processView(this, "onCreate");
    }

    @Override
    public void onDestroy() {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
super.onDestroyView();
    }

    @Override
    public void onDetach() {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
super.onDetach();
    }

    @Override
    public void onPause() {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
super.onPause();
        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onResume() {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
super.onResume();
        Meldelio.processView(this, "onResume");
    }

    @Override
    public void onStart() {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
super.onStart();
        Meldelio.processView(this, "onStart");
    }

    @Override
    public void onStop() {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        
		 MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[] { bundle });
super.onViewStateRestored(bundle);
        Meldelio.processView(this, "onViewStateRestored");
    }
}
