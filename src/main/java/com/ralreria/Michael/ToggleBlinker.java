/*
 * Repeats a runnable on the main looper every 500 ms by having the tick re-post itself after each
 * run; stop removes whatever tick is pending.
 */
package com.ralreria.Michael;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second from start until stop.
 */
class ToggleBlinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    ToggleBlinker(Runnable toggle) {
        this.toggle = toggle;
    }

    void start() {
        // Removing first keeps repeated starts from stacking two tick chains; the first toggle
        // comes one interval after start, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
