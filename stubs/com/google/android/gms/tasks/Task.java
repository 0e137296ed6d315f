package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' Task: a result or a failure, settled once; listeners added before or
 * after it settles are called with it, on the caller's thread.
 */
public class Task<T> {

    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnCompleteListener<T>> completeListeners = new ArrayList<>();

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.complete = true;
        task.result = result;
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>();
        task.complete = true;
        task.exception = exception;
        return task;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public T getResult() {
        // Gives null on failure or before completion, whereas Play services throws in those cases.
        return result;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * The activity is ignored here, so the listener is never dropped when the activity stops, as
     * Play services would drop it.
     */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        successListeners.add(listener);
        settle();
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        failureListeners.add(listener);
        settle();
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        completeListeners.add(listener);
        settle();
        return this;
    }

    private void settle() {
        if (!complete)
            return;
        if (exception == null) {
            for (OnSuccessListener<? super T> listener : successListeners)
                listener.onSuccess(result);
        } else {
            for (OnFailureListener listener : failureListeners)
                listener.onFailure(exception);
        }
        for (OnCompleteListener<T> listener : completeListeners)
            listener.onComplete(this);
        successListeners.clear();
        failureListeners.clear();
        completeListeners.clear();
    }
}
