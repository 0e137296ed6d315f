/*
 * Counts consecutive failures under the object's lock and turns the count into a delay;
 * trackSuccess and reset both zero the count.
 */
package uk.co.evrato.enmasse.util;

import java.util.Random;

/**
 * Exponential backoff in milliseconds: 0 before any failure, then 1 s doubling with each
 * consecutive failure up to 60 s, with up to a fifth more at random so clients spread out.
 * A success or a reset starts over.
 */
public class Backoff {
    private static final long BASE_MILLIS = 1000;
    private static final long MAX_MILLIS = 60000;

    private final Random random = new Random();
    private int failures;

    public synchronized void reset() {
        failures = 0;
    }

    public synchronized void trackSuccess() {
        failures = 0;
    }

    public synchronized void trackFailure() {
        failures++;
    }

    public synchronized long getBackoff() {
        if (failures == 0) {
            return 0;
        }
        // The shift is capped at 16 so it stays far from overflow; e.g. 3 failures give 1000 << 2
        // = 4000 ms plus up to 800, and 7 failures give 64000, clamped to 60000 plus up to 12000.
        long backoff = Math.min(MAX_MILLIS, BASE_MILLIS << Math.min(failures - 1, 16));
        return backoff + (long) (random.nextDouble() * backoff / 5);
    }
}
