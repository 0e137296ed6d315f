package com.meldelio.model.activity;

/**
 * Stand-in for the Meldelio SDK's lifecycle hook, which the screens call from each lifecycle
 * method. It does nothing.
 */
public final class MeldelioActivityHandler {

    private MeldelioActivityHandler() {
    }

    public static void onLifecycleMethod(Object component, String lifecycleMethod, Object[] args) {
    }
}
