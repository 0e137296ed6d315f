package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK's ad type. No ads are served here.
 */
public interface Ad {
}
