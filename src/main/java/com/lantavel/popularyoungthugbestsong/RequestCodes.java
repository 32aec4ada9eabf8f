/*
 * Counts up from 1000 in a process-wide atomic counter, so concurrent callers get distinct codes.
 */
package com.lantavel.popularyoungthugbestsong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one each call, so pending intents that differ
 * only in their extras stay apart.
 */
public final class RequestCodes
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1001; the count starts again at 1000 in a new process.
        return last.incrementAndGet();
    }
}
