package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/**
 * Runs a task every delay milliseconds on the main thread from the first post until stop().
 */
public class DelayedRunner {
    public final Handler handler = new Handler();
    public final long delay = 500;
    public boolean running;
    public final Runnable runnable;

    public DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
