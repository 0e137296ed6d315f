package com.facebook.react.bridge;

/**
 * Stand-in for React Native's native module: JS finds it by name.
 */
public interface NativeModule {
    String getName();
}
