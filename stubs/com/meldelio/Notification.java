package com.meldelio;

/**
 * Stand-in for the Meldelio SDK's named notification.
 */
public class Notification {

    private final String name;

    public Notification(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
