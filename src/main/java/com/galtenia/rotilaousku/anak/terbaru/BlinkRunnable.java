/*
 * Keeps a self-rescheduling tick on the main looper: start() posts this runnable, and each run
 * calls the tick and posts itself again, until stop() removes the pending post.
 */
package com.galtenia.rotilaousku.anak.terbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); the screens' tick
 * shows and hides the current time while playback is paused.
 */
public class BlinkRunnable implements Runnable
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkRunnable(Runnable tick)
    {
        this.tick = tick;
    }

    // A second start does not add a second chain of ticks.
    public void start()
    {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop()
    {
        handler.removeCallbacks(this);
    }

    @Override
    public void run()
    {
        tick.run();
        // Rescheduling after the tick spaces ticks 500 ms apart plus the tick's own running time.
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
