/*
 * Hosts a React Native component inside a support Fragment. onCreateView builds a root view,
 * starts the component named by the subclass with the subclass's launch bundle, and paints the
 * background from a colour resource. Resume and pause go to the shared instance manager of the
 * application's ReactNativeHost only when that host already has an instance. onDestroyView
 * unmounts the component and drops the view. appSpecificOptions holds extra JSON that subclasses
 * merge into their launch payloads.
 */
package co.evrato.mercury.react.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.google.gson.JsonObject;

public abstract class ReactFragment extends Fragment implements DefaultHardwareBackBtnHandler {

    protected ReactRootView mReactRootView;

    /**
     * Starts as an empty object, and the setter ignores null, so the setter never replaces it with
     * null.
     */
    protected JsonObject appSpecificOptions = new JsonObject();
    /**
     * Holds a colour resource id, not a colour value; it is turned into a colour through
     * ContextCompat.getColor each time it is applied.
     */
    private int rootViewColor = android.R.color.white;

    /**
     * Only stores the id, so it shows up the next time onCreateView runs; changeReactRootViewColor
     * also repaints a live view.
     */
    public void setRootViewColor(int colorResId) {
        this.rootViewColor = colorResId;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(getActivity());
    }

    protected ReactNativeHost getReactNativeHost() {
        // Returns null while the fragment is detached. Otherwise it casts the Application to
        // ReactApplication, which throws ClassCastException if the application does not implement
        // it.
        return getActivity()!=null? ((ReactApplication) getActivity().getApplication()).getReactNativeHost():null;
    }

    protected ReactContext getReactNativeContext() {
        // Returns null when the fragment is detached or when the host has not created an instance
        // yet.
        return getReactNativeHost()!=null && getReactNativeHost().hasInstance()?getReactNativeHost().getReactInstanceManager().getCurrentReactContext():null;
    }

    protected abstract Bundle getLaunchOptions();

    protected abstract String getMainComponentName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any failure here is printed and then finishes the hosting activity. This includes a null
        // host when detached. A bare View is then returned, so the framework still receives a
        // view.
        try {
            mReactRootView = createRootView();
            mReactRootView.startReactApplication(getReactNativeHost().getReactInstanceManager(), getMainComponentName(), getLaunchOptions());
            mReactRootView.setBackgroundColor(ContextCompat.getColor(getActivity(), rootViewColor));
            return mReactRootView;
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().finish();
        }

        return new View(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // onHostResume is handed this fragment as the handler for back presses.
        if(getReactNativeHost() != null && getReactNativeHost().hasInstance()) {
            getReactNativeHost().getReactInstanceManager().onHostResume(getActivity(), this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(getReactNativeHost() != null && getReactNativeHost().hasInstance()) {
            getReactNativeHost().getReactInstanceManager().onHostPause(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(mReactRootView != null) {
            // The component is unmounted before the reference is cleared. While the field is null,
            // changeReactRootViewColor only records the colour.
            mReactRootView.unmountReactApplication();
            mReactRootView = null;
        }
    }

    /**
     * Empty, so when React Native hands back handling to the native side, nothing happens.
     */
    @Override
    public void invokeDefaultOnBackPressed() {

    }

    /**
     * Stores the new id and repaints at once only if a root view exists and the fragment is
     * attached; otherwise the colour is applied when onCreateView next runs.
     */
    public void changeReactRootViewColor(int roodViewColor) {
        this.rootViewColor = roodViewColor;
        if (mReactRootView != null && getActivity() != null)
            mReactRootView.setBackgroundColor(ContextCompat.getColor(getActivity(), rootViewColor));
    }

    public void setAppSpecificOptions(JsonObject appSpecificOptions) {
        if (appSpecificOptions != null)
            this.appSpecificOptions = appSpecificOptions;
    }

    public JsonObject getAppSpecificOptions() {
        return appSpecificOptions;
    }
}
