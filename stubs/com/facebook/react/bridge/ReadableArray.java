package com.facebook.react.bridge;

/**
 * Stand-in for React Native's array from JS.
 */
public interface ReadableArray {
    int size();

    int getInt(int index);

    String getString(int index);

    ReadableArray getArray(int index);

    ReadableMap getMap(int index);
}
