/*
 * Shows a checkout page from a URL in an embedded WebView and tells a registered listener when
 * navigation reaches the order confirmation page. newInstance stores the URL in the arguments, and
 * onViewCreated configures the WebView, installs its clients and loads the page. Every attempted
 * navigation then goes through checkConfirmationLink, which can cancel the load and call
 * ConfirmationListener. setOnConfirmationListener must be called before the confirmation link is
 * reached, or that page simply loads. handleBack lets the host send back presses into WebView
 * history, and the lifecycle overrides only forward to the superclass around hook calls.
 */
package co.evrato.fancompanion.ui.navigation.shop.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import co.evrato.fancompanion.R;
import co.evrato.mercury.tools.UrlTools;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;

public class CheckoutWebViewFragment extends Fragment {

    private WebView webView;

    /**
     * Set only through setOnConfirmationListener; while it is null, confirmation links are not
     * intercepted and load like any other page.
     */
    private ConfirmationListener confirmationListener;

    /**
     * Called once for each intercepted navigation whose URL contains "thank_you".
     */
    interface ConfirmationListener {
        void onConfirmed();
    }

    public static CheckoutWebViewFragment newInstance(String data) {
        
		 Meldelio.evaluateEvent(null, "co.evrato.fancompanion.ui.navigation.shop.fragments.CheckoutWebViewFragment", "newInstance", new Object[] {data});
    CheckoutWebViewFragment fragment = new CheckoutWebViewFragment();
        Bundle bundle = new Bundle();
        // The "key_url" key must match the one read in onViewCreated; a null value is stored as
        // well, and then no page is loaded.
        bundle.putString("key_url", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setOnConfirmationListener(ConfirmationListener listener) {
        
		 Meldelio.evaluateEvent(this, "setOnConfirmationListener", new Object[] { listener});
confirmationListener = listener;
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
// webView stays null until this runs, which is why handleBack checks it before use.
this.webView = (WebView) rootView.findViewById(R.id.web_view);
        this.webView.requestFocus(View.FOCUS_DOWN);


        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With multiple windows enabled, links that ask for a new window reach onCreateWindow
        // below instead of replacing the current page.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView webview, boolean dialog, boolean userGesture, Message resultMsg) {
                
		 Meldelio.evaluateEvent(this, "onCreateWindow", new Object[] { webview, dialog, userGesture, resultMsg});
                // The hit-test extra is the URL of the touched link; when it is null nothing is
                // opened.
                String url = webview.getHitTestResult().getExtra();
                if (url == null) return false;
                webview.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // Returning false tells the WebView that no new window was created, so the link
                // opens only in the external app started above.
                return false;
            }
        });

        // Strictly greater than JELLY_BEAN means API 17 and up, the level where this setting
        // exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        if (getArguments() != null) {
            String url = getArguments().getString("key_url");
            if (url != null) {
                // The client is installed only when a URL exists; with no URL nothing loads and
                // the progress bar is never hidden.
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        
		 Meldelio.evaluateEvent(this, "onPageFinished", new Object[] { view, url});
super.onPageFinished(view, url);
                        // Hides the spinner when the first page finishes; later navigations never
                        // show it again.
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        
		 Meldelio.evaluateEvent(this, "shouldOverrideUrlLoading", new Object[] { view, url});
// Returning true cancels the load, and false lets the WebView load the URL itself.
return checkConfirmationLink(url);
                    }

                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        
		 Meldelio.evaluateEvent(this, "shouldOverrideUrlLoading", new Object[] { view, request});
// Both overloads route through the same check, so interception does not depend on which one the
// platform calls.
return checkConfirmationLink(request.getUrl().toString());
                    }
                });
                webView.getSettings().setJavaScriptEnabled(true);
                // The stored URL passes through UrlTools.fixUrl before it is loaded.
                webView.loadUrl(UrlTools.fixUrl(url));
            }
        }
        webView.requestFocus();
    }

    // Notifies the listener and consumes the navigation when the confirmation page is reached
    private boolean checkConfirmationLink(String url) {
        
		 Meldelio.evaluateEvent(this, "checkConfirmationLink", new Object[] { url});
if (!TextUtils.isEmpty(url)) {
            if (url.contains("thank_you") && confirmationListener != null) {
                confirmationListener.onConfirmed();
                return true;
            }
        }
        return false;
    }

    public boolean handleBack() {
        
		 Meldelio.evaluateEvent(this, "handleBack", null);
// Returns true when it stepped back in page history, so the host should do nothing more; it
// returns false before the view exists or when there is no history, leaving the back press to the
// caller.
if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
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
        
		 // Every lifecycle override has the same shape: a hook call with the method name and
		 // arguments, then the superclass method. onCreate, onStart, onResume, onPause and
		 // onViewStateRestored also make a processView call after super.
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
