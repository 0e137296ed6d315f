/*
 * Wraps one event line as given; toString returns it unchanged, null included.
 */
package com.sybenor.android.sdk.event;

/**
 * One line of the SDK's debug event stream.
 */
public class LogEvent {
    private final String event;

    public LogEvent(String event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return event;
    }
}
