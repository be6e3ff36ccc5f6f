package net.velrefen.mp3.naruto;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis on the main thread while running is set. The owner posts
 * task to start it and removes it (clearing running) to stop it.
 */
final class TimedBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    boolean running;
    int intervalMillis = 500;

    TimedBlinker(final Runnable blink) {
        this.task = new Runnable() {
            public void run() {
                blink.run();
                // Checked after each blink, so clearing running, even inside blink, stops the
                // chain after the current run.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
