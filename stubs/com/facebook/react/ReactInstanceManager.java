package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's instance manager. No JavaScript engine runs here: the instance is
 * its context, with the packages' native modules created in it, and it follows the host activity.
 */
public class ReactInstanceManager {

    private final ReactApplicationContext context;
    private final List<NativeModule> modules = new ArrayList<>();

    ReactInstanceManager(Context application, List<ReactPackage> packages) {
        context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages)
            modules.addAll(reactPackage.createNativeModules(context));
    }

    /**
     * Returns the context made in the constructor, so it is never null here, whereas React
     * Native's manager gives null until its context has been created in the background.
     */
    public ReactApplicationContext getCurrentReactContext() {
        return context;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler backBtnHandler) {
        context.setCurrentActivity(activity);
    }

    /**
     * A paused host stays the current activity: only its destruction would end that.
     */
    public void onHostPause(Activity activity) {
    }
}
