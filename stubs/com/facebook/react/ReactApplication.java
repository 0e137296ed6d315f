package com.facebook.react;

/**
 * Stand-in for React Native's application interface.
 */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
