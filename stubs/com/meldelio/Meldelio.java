package com.meldelio;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Meldelio instrumentation SDK, which no registry serves. The app calls these
 * hooks at method entries and lifecycle points and uses none of their results, so they do nothing.
 */
public final class Meldelio {

    private Meldelio() {
    }

    public static void bootstrap(Context context, String accountId, String appId) {
    }

    public static void evaluateEvent(Object target, String methodName, Object[] args) {
    }

    public static void evaluateEvent(Object target, String className, String methodName, Object[] args) {
    }

    public static void evaluateNotification(Notification notification) {
    }

    public static void processView(Object component, String point) {
    }

    public static void getViewReturnValue(View view, int position) {
    }
}
