package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK's request, for its error codes.
 */
public class AdRequest {
    public enum ErrorCode {
        INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
    }
}
