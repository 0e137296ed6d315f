package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licensing library's server-managed policy: it defers to the licence server's
 * answer.
 */
public class ServerManagedPolicy implements Policy {

    /**
     * Stores and evaluates nothing, unlike the library's policy.
     */
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
