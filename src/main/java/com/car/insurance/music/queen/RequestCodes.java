/*
 * Counts up from 1 with an atomic increment, so callers on different threads still get distinct
 * codes within one process run.
 */
package com.car.insurance.music.queen;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code for each PendingIntent, so that none overwrites another. */
public final class RequestCodes {

    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
