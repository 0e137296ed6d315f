package com.google.vr.sdk.widgets.video;

/**
 * Stand-in for Google VR's video events; each does nothing unless overridden.
 */
public class VrVideoEventListener {
    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onCompletion() {
    }

    public void onClick() {
    }
}
