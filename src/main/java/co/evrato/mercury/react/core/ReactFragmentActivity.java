/*
 * Forwards the activity's resume and pause to the React instance manager of the application's
 * React Native host, and lets JS fall back to the default Back behaviour. The application object
 * must implement ReactApplication, or the cast in getReactNativeHost fails.
 */
package co.evrato.mercury.react.core;

import android.support.v7.app.AppCompatActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * An activity that hosts React fragments: it passes its resume and pause to the React instance
 * manager, once the application's host has one, and takes the back press that JS hands back.
 */
public abstract class ReactFragmentActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler {

    private ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check means resume and pause are forwarded only when the host already has an
        // instance manager.
        if (getReactNativeHost().hasInstance())
            getReactNativeHost().getReactInstanceManager().onHostResume(this, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getReactNativeHost().hasInstance())
            getReactNativeHost().getReactInstanceManager().onHostPause(this);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // This calls the superclass directly, so a subclass that overrides onBackPressed to pass
        // Back to JS does not call itself again.
        super.onBackPressed();
    }
}
