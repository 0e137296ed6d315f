package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's context. The device event emitter keeps each event sent to JS, so it
 * can be read back.
 */
public class ReactContext extends ContextWrapper {

    private final List<String[]> emitted = new ArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> moduleInterface) {
        // Only the device event emitter is known here, and a new one is made on each call, whereas
        // React Native returns a proxy for any JS module interface.
        if (moduleInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            throw new IllegalArgumentException("No JS module " + moduleInterface.getName());
        return (T) new DeviceEventManagerModule.RCTDeviceEventEmitter() {
            @Override
            public void emit(String eventName, Object data) {
                synchronized (emitted) {
                    emitted.add(new String[]{eventName, String.valueOf(data)});
                }
            }
        };
    }

    /**
     * The events sent to JS so far, each as its name and data.
     */
    public List<String[]> getEmittedEvents() {
        synchronized (emitted) {
            return new ArrayList<>(emitted);
        }
    }

    public boolean hasActiveCatalystInstance() {
        // Always true here, whereas React Native's context answers false while no bridge instance
        // is alive.
        return true;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
