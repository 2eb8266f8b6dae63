package com.dalrinor.westlifemp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(); the screens use it
 * to blink the current time while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    /**
     * The next run is scheduled after the task finishes.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    // a second start while running restarts the cycle instead of adding another one
    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes on the next main-loop turn, not after 500 ms.
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
