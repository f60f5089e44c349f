package com.vallario.songs;

import android.os.Handler;

/** Runs a task every delayMillis on the handler's thread while running. */
public class RepeatingRunnable {
    /**
     * new Handler() binds to the looper of the thread that builds this object, so build it on a
     * thread that has one.
     */
    public final Handler handler = new Handler();
    public final long delayMillis = 500;
    public volatile boolean running;
    /** Runs the task, then posts itself again while running. */
    public final Runnable runnable;

    /**
     * Nothing starts here: a caller sets running and posts runnable itself.
     */
    public RepeatingRunnable(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked first, so a run already queued when stop() is called does nothing.
                if (!running) return;
                task.run();
                handler.postDelayed(this, delayMillis);
            }
        };
    }

    public void stop() {
        running = false;
        // Drops the pending post as well, so no run is left queued.
        handler.removeCallbacks(runnable);
    }
}
