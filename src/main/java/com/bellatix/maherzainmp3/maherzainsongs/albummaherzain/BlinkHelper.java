package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start() until stop(). */
public class BlinkHelper {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick;

    public BlinkHelper(final Runnable task) {
        this.task = task;
        this.tick = new Runnable() {
            @Override
            public void run() {
                // The next tick is posted only after the task returns, so the 500 ms count from
                // the end of each run.
                BlinkHelper.this.task.run();
                BlinkHelper.this.handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the ticks; a second start while running keeps one series going. */
    public void start() {
        // Removing first means a second start restarts the one series instead of running two.
        this.handler.removeCallbacks(this.tick);
        this.handler.post(this.tick);
    }

    /** Stops the ticks; the task does not run again until the next start(). */
    public void stop() {
        // The handler runs on the main thread, so a stop from that thread cannot race a tick in
        // progress.
        this.handler.removeCallbacks(this.tick);
    }
}
