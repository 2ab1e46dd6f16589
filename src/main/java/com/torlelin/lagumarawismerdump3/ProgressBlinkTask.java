/*
 * Repeats a callback on the main thread every 500 ms until it is stopped, using a single Runnable
 * that reposts itself.
 */
package com.torlelin.lagumarawismerdump3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every half second on the main thread between start() and stop().
 */
public class ProgressBlinkTask {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The running check ends the loop even when a run was already queued at the moment
            // stop() cleared the flag.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public ProgressBlinkTask(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // The guard keeps a second start() from posting a second loop, which would double the tick
        // rate; the first tick comes one interval after start.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
