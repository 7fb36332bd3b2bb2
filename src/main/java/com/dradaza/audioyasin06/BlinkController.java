/*
 * Runs a caller's step every 500 ms on the main looper until stopped, with each run rescheduling
 * the next one.
 */
package com.dradaza.audioyasin06;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the main thread twice a second between startBlinking() and stopBlinking().
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker;

    public BlinkController(final Runnable step) {
        ticker = new Runnable() {
            @Override
            public void run() {
                step.run();
                // The next tick is posted after the step, so a step that throws ends the loop.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void startBlinking() {
        // Removing first stops repeated starts from stacking tickers. The first step comes after
        // one interval, not at once.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, INTERVAL_MILLIS);
    }

    public void stopBlinking() {
        handler.removeCallbacks(ticker);
    }
}
