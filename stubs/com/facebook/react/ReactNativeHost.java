package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Stand-in for React Native's host: it makes the application's one instance manager on first
 * use, with the application's packages.
 */
public abstract class ReactNativeHost {

    private final Application application;
    private ReactInstanceManager instanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public synchronized boolean hasInstance() {
        return instanceManager != null;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (instanceManager == null)
            instanceManager = new ReactInstanceManager(application, getPackages());
        return instanceManager;
    }
}
