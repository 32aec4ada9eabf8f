/*
 * Runs the caller's Runnable on the main thread every INTERVAL_MILLIS. start() posts a runnable
 * that posts itself again after each tick, and stop() clears the flag and removes any pending
 * post, so ticks happen only while running is true.
 */
package com.lantavel.popularyoungthugbestsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The flag check ends a chain even when a post gets past removeCallbacks.
            if (!running) return;
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Without this guard a second start() would post a second loop, and the tick would run
        // twice per interval.
        if (running) return;
        running = true;
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
