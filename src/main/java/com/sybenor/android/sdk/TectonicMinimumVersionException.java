/*
 * Builds the out-of-date error with a message that holds the installed and minimum version codes
 * and the update URL, and passes APPLICATION_OUT_OF_DATE to TectonicException.
 */
package com.sybenor.android.sdk;

/**
 * The installed app is older than the service's minimum version; googlePlayUrl is where to update.
 */
public class TectonicMinimumVersionException extends TectonicException {

    public TectonicMinimumVersionException(int versionCode, int minimumVersionCode, String googlePlayUrl) {
        super("App version " + versionCode + " is below the minimum " + minimumVersionCode + "; update at " + googlePlayUrl,
                APPLICATION_OUT_OF_DATE);
    }
}
