/*
 * Process-wide counter; thread-safe through AtomicInteger.
 */
package com.torlelin.lagumarawismerdump3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process runs (e.g. PendingIntent request codes).
 */
public final class IdGenerator
{
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {}

    public static int next()
    {
        // Starts at 1. It wraps to negative values after Integer.MAX_VALUE calls.
        return last.incrementAndGet();
    }
}
