package com.facebook.react.modules.core;

/**
 * Stand-in for React Native's device event module, for its emitter type.
 */
public final class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }

    private DeviceEventManagerModule() {
    }
}
