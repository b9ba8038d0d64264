package com.ralratra.orgen;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running is set; the caller posts the first
 * run.
 */
final class ProgressTicker {
    /**
     * new Handler() binds to the looper of the thread that constructs the ticker.
     */
    final Handler handler = new Handler();
    final Runnable task;
    long interval = 500L;
    boolean running;

    ProgressTicker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Clearing running ends the chain after the current run; a run already posted
                // still fires once.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
