/*
 * Results arrive untyped as Object, so callers cast to the type they expect.
 */
package uk.co.evrato.lvis.util;

/**
 * The outcome of an asynchronous LViS call. The error may be null.
 */
public interface ResultCallback {
    void onSuccess(Object result);

    void onFailed(String error);
}
