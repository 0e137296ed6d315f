package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' task listener.
 */
public interface OnFailureListener {
    void onFailure(Exception e);
}
