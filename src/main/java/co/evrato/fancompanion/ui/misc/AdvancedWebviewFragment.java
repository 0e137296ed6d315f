/*
 * Shows a web page in a fragment and gives the page a JavaScript bridge named "Android" through
 * which it can open links, share text and ask for the close UI. Each time a page finishes loading,
 * the fragment sends an init object to MercuryBridge._init. Unless it is in live mode or normal
 * mode, it also runs a one-second countdown on a shared Handler, and the countdown ends by showing
 * the close button. Bridge calls arrive off the UI thread, so each one moves to the activity's UI
 * thread and acts only when the current page's host equals the host of the URL that was opened. A
 * nested fragment shows a plain page with a back button that pops its parent's child back stack.
 */
package co.evrato.fancompanion.ui.misc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.mercury.MLog;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.GsonTools;
import co.evrato.mercury.tools.ShareTools;
import co.evrato.mercury.tools.UrlTools;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.Observer;

public class AdvancedWebviewFragment extends Fragment {
    private static final String logTag = AdvancedWebviewFragment.class.getSimpleName();

    public static final String KEY_LIVE = "KEY_LIVE";
    public static final String KEY_IS_NORMAL_WEB_VIEW = "KEY_IS_NORMAL_WEB_VIEW";
    public static final String KEY_URL = "key_url";

    private WebView webView;
    /** The page that the web view client last reported, which a javascript: call leaves alone. */
    private String pageUrl;
    /**
     * Notified with update(null, null) when the close button is tapped; while it is unset, a tap
     * is only tracked and nothing closes.
     */
    private Observer closeObserver;
    private ImageView closeButton;
    private TextView closeCountdown;
    /**
     * Read from the arguments in onViewCreated; in live mode no countdown runs and showCloseUI is
     * ignored.
     */
    private boolean liveMode;
    /**
     * When true, the close button and countdown views are never looked up, so closeButton and
     * closeCountdown stay null and every path that touches them checks this flag first.
     */
    private boolean normalWebView;

    /**
     * One Handler drives the countdown, so clearing its callbacks stops any countdown chain that
     * is running.
     */
    private Handler handler = new Handler();
    /**
     * Seconds still to show; showCloseUI can overwrite it, and it goes below zero once the button
     * appears.
     */
    private int countdownSeconds = 10;
    /**
     * Each run either shows the current count and schedules itself one second later, or swaps the
     * countdown for the close button. Starting from 10, it shows "10" down to "1" over ten
     * seconds, and the eleventh run shows the button.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdownSeconds > 0)
            {
                closeCountdown.setText(String.format(
                        AppSettings.getString("ssto_countdown_text"), countdownSeconds));
                handler.postDelayed(countdownRunnable, 1000);
            }
            else
            {
                closeCountdown.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
            }
            // Decrementing after the branch means the value just shown is the one used, and the
            // value that reaches 0 triggers the button on the next run.
            countdownSeconds--;
        }
    };

    /**
     * Keeps the URL and both mode flags in the arguments Bundle, where onViewCreated and the
     * bridge's host check read them again.
     */
    public static AdvancedWebviewFragment newInstance(String url, boolean inLiveMode, boolean normalWebView) {
        AdvancedWebviewFragment myFragment = new AdvancedWebviewFragment();

        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putBoolean(KEY_LIVE, inLiveMode);
        args.putBoolean(KEY_IS_NORMAL_WEB_VIEW, normalWebView);
        myFragment.setArguments(args);
        return myFragment;
    }

    public void setCloseObserver(Observer observer) {
        closeObserver = observer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advanced_webview, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // With multiple windows on, a link that opens a new window reaches onCreateWindow below
        // instead of loading in place.
        webView.getSettings().setSupportMultipleWindows(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                                          Message resultMsg) {
                // The hit test gives the URL of the link the user touched; without one there is
                // nothing to open.
                String url = view.getHitTestResult().getExtra();
                if (url == null) return false;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                view.getContext().startActivity(intent);
                // Returning false means the WebView creates no new window, because the URL has
                // already gone to an outside browsable activity.
                return false;
            }
        });

        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            {
                // Remote debugging of web contents follows the app's debuggable flag, so only
                // debuggable builds allow it.
                boolean debuggable = (view.getContext().getApplicationInfo().flags
                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                WebView.setWebContentsDebuggingEnabled(debuggable);
            }
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageUrl = url;
                // This runs after every finished page, not only the first, so the page gets an
                // init message after each navigation.
                sendInit();//Initialise the JS bridge

                if (!liveMode && !normalWebView)
                {
                    closeCountdown.setVisibility(View.VISIBLE);
                    // Removing before posting keeps a single countdown chain when several pages
                    // finish. countdownSeconds is not reset here, so the count carries on from its
                    // current value.
                    handler.removeCallbacks(countdownRunnable);
                    handler.post(countdownRunnable);
                    //if normalWebView, there is no close button.
                }
            }
        });

        webView.addJavascriptInterface(new JsBridge(), "Android");
        // The page loads asynchronously, and its client callbacks come later on the UI thread,
        // after this method has set liveMode and normalWebView below.
        webView.loadUrl(getArguments().getString(KEY_URL));

        liveMode = getArguments().getBoolean(KEY_LIVE);
        normalWebView = getArguments().getBoolean(KEY_IS_NORMAL_WEB_VIEW);

        // In normal mode the close views are never set up, which is why every countdown path also
        // checks normalWebView.
        if (!normalWebView)
        {
            closeButton = (ImageView) view.findViewById(R.id.close_button);
            closeCountdown = (TextView) view.findViewById(R.id.close_countdown);
            FontTools.setFont(getContext(), closeCountdown, "fonts/Gotham-Medium.otf");
            closeCountdown.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // As the text changes, we would like the TextView to always occupy the same
                    // space, so we make sure to minimum-by the current view width, first time it
                    // is assigned.
                    closeCountdown.setMinWidth(right - left + 10);
                    // The listener removes itself, so the minimum width is fixed once from the
                    // first layout and later text changes cannot widen it.
                    closeCountdown.removeOnLayoutChangeListener(this);
                }
            });
            setUpCloseButton();
        }
    }

    private void setUpCloseButton() {
        String imageUrl = AppSettings.getString("ssto_close_button_image");
        if(!TextUtils.isEmpty(imageUrl))
        {
            // Without a configured image, the button keeps whatever image the layout gives it.
            Picasso.with(getActivity()).load(UrlTools.fixUrl(imageUrl)).into(closeButton);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RMApplication.globalTracker.trackEvent(GATracker.Category.SSTO, GATracker.Action.CLOSE_CLICK);
                if (closeObserver != null) {
                    // The observable and argument are both null, so the observer only learns that
                    // a close was requested.
                    closeObserver.update(null, null);
                }
            }
        });
    }

    /**
     * Builds a JSON object and passes its text straight in as the argument of MercuryBridge._init,
     * where it works as a JavaScript object literal.
     */
    private void sendInit()
    {
        JsonObject obj = new JsonObject();
        obj.addProperty("platformName", "android");
        obj.addProperty("appVersion", "2.0.1087");
        obj.addProperty("platformVersion", android.os.Build.VERSION.RELEASE);
        callJsFunction("MercuryBridge._init", obj.toString());
    }

    class JsBridge {
        /**
         * Only a page on the host of the URL that the fragment opened may use the bridge, not
         * another site that the user navigated to. Called on the UI thread.
         */
        private boolean trusted() {
            // Compares the host of the fragment's starting URL with the host of the last page
            // reported. String.valueOf turns a null pageUrl into the text "null" before parsing.
            return TextUtils.equals(Uri.parse(getArguments().getString(KEY_URL)).getHost(), Uri.parse(String.valueOf(pageUrl)).getHost());
        }

        @JavascriptInterface
        public void openUrlExternal(final String data) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (!trusted()) return;
                        MLog.d(logTag, "openUrlExternal " + data);

                        // Expects data shaped like {"payload":{"url":...}}. The URL goes through
                        // UrlTools.fixUrl and is then opened by an outside browsable activity.
                        String url = GsonTools.getJsonParser().parse(data)
                                .getAsJsonObject().get("payload")
                                .getAsJsonObject().get("url")
                                .getAsString();
                        url = UrlTools.fixUrl(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(intent);
                    }
                });
            }
        }

        @JavascriptInterface
        public void openUrlInApp(final String data) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (!trusted()) return;
                        MLog.d(logTag, "openUrlInApp " + data);

                        // Same payload shape as openUrlExternal, but the URL opens inside the app,
                        // tinted with the primary colour.
                        String url = GsonTools.getJsonParser().parse(data)
                                .getAsJsonObject().get("payload")
                                .getAsJsonObject().get("url")
                                .getAsString();
                        url = UrlTools.fixUrl(url);
                        UrlTools.openUrlInternally(getActivity(), url, R.color.colorPrimary);
                    }
                });
            }
        }

        @JavascriptInterface
        public void share(final String data) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (!trusted()) return;
                        MLog.d(logTag, "share " + data);

                        // Joins text, imageUrl and url in that order, one per line, leaving out
                        // missing keys. With text "Hi" and url "x", the result is "Hi\nx"; with
                        // none of them, an empty string is shared.
                        String string = "";
                        JsonObject payload = GsonTools.getJsonParser().parse(data).getAsJsonObject().get("payload").getAsJsonObject();

                        if (payload.has("text")) {
                            string += payload.get("text").getAsString();
                        }
                        if (payload.has("imageUrl")) {
                            if (!TextUtils.isEmpty(string)) {
                                string += "\n";
                            }
                            string += payload.get("imageUrl").getAsString();
                        }
                        if (payload.has("url")) {
                            if (!TextUtils.isEmpty(string)) {
                                string += "\n";
                            }
                            string += payload.get("url").getAsString();
                        }
                        ShareTools.share(getActivity(), string);
                    }
                });
            }
        }

        @JavascriptInterface
        public void showCloseUI(final String data) {
            // In normal or live mode the request is dropped before it reaches the UI thread.
            if (!normalWebView && !liveMode && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (!trusted()) return;
                        // Ignore the request once the close button is already showing.
                        if (closeButton.getVisibility() != View.VISIBLE)
                        {
                            JsonObject wrapper = GsonTools.getJsonParser().parse(data).getAsJsonObject();
                            // Here the payload is a bare number of seconds, not an object.
                            countdownSeconds = wrapper.get("payload").getAsInt();
                            MLog.d(logTag, "showCloseUI seconds=" + countdownSeconds);
                            // Passing null clears every pending callback on the handler, which
                            // stops the countdown that onPageFinished started before the new one
                            // is posted.
                            handler.removeCallbacksAndMessages(null);
                            handler.post(countdownRunnable);
                            // With a payload of 0 or less, the posted run shows the close button
                            // at once, so the countdown stays hidden. With 3, it shows "3", "2",
                            // "1" and then the button.
                            if (countdownSeconds > 0) {
                                closeCountdown.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    public void jsReadyToClose() {
        // The argument text holds two JavaScript arguments, so the call becomes
        // MercuryBridge._bridge("event", {"eventName":"readyToClose"}).
        callJsFunction("MercuryBridge._bridge", "\"event\", {\"eventName\":\"readyToClose\"}");
    }

    /**
     * Builds a javascript: URL with the argument inserted as raw text, so the caller must pass
     * valid JavaScript. Nothing is sent once the fragment has no activity.
     */
    private void callJsFunction(final String functionName, final String argument)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    String url = "javascript:" + functionName + "(" + argument + ")";
                    MLog.d(logTag, "callJsFunction " + url);
                    webView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Returns true only when the web view stepped back through its own history. On false, the
     * caller is left to handle back itself.
     */
    public boolean handleBack()
    {
        boolean result = false;
        if (webView != null && webView.canGoBack())
        {
            webView.goBack();
            result = true;
        }
        return result;
    }

    /**
     * A plain web view with JavaScript on, no bridge and no countdown, closed by the back key or
     * its back button.
     */
    public static class InternalWebviewFragment extends Fragment {

        public static InternalWebviewFragment newInstance(String url) {
            InternalWebviewFragment myFragment = new InternalWebviewFragment();

            Bundle args = new Bundle();
            args.putString(KEY_URL, url);
            myFragment.setArguments(args);
            return myFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_advanced_webview_internal, container, false);
            return view;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            final WebView webview = (WebView) view.findViewById(R.id.webview);
            // If there are no arguments or no URL, the web view is left empty, but the close
            // handling below is still set up.
            if (getArguments() != null)
            {
                String url = getArguments().getString(KEY_URL);
                if (url != null)
                {
                    // An empty client keeps link navigation inside this web view instead of
                    // handing it to another app.
                    webview.setWebViewClient(new WebViewClient() {
                    });

                    webview.getSettings().setJavaScriptEnabled(true);

                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN)
                    {
                        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    }
                    webview.loadUrl(url);
                }
            }
            // The root view must be focusable and focused to receive the back key in its
            // OnKeyListener.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        closeSelf();
                        return true;
                    }
                    return false;
                }
            });
            view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSelf();
                }
            });
        }

        /**
         * Assumes this fragment was added as a child of another fragment and put on that
         * fragment's child back stack; popping that stack removes it.
         */
        private void closeSelf() {
            getParentFragment().getChildFragmentManager().popBackStack();
        }
    }
}
