/*
 * Robolectric shadow of SystemClock that lets Android's clock run in real time, as on a phone.
 * Robolectric's paused clock stands still until a test moves it, and its SystemClock.sleep returns
 * at once after moving it, while the app's worker threads time frames, rates and time-outs with
 * SystemClock. Here a clock thread moves the clock on as real time passes, sleep really sleeps,
 * and a test can still move the clock ahead (ShadowLooper.idleFor).
 */
package dk.selrelin.mediepartisan.host;

import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

@Implements(SystemClock.class)
public class ShadowRealTimeClock extends ShadowPausedSystemClock {
    private static boolean running;

    /** Starts the clock thread, once for each Robolectric sandbox. */
    static synchronized void start() {
        if (running) return;
        running = true;
        Thread clock = new Thread(() -> {
            for (long last = System.nanoTime();;) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                last = now;
            }
        }, "Real-time clock");
        clock.setDaemon(true);
        clock.start();
    }

    /** Sleeps the whole time even when interrupted, as Android's does, and keeps the interrupt. */
    @Implementation
    protected static void sleep(long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        boolean interrupted = false;
        for (long left; (left = end - System.nanoTime()) > 0;) {
            try {
                Thread.sleep(left / 1_000_000, (int) (left % 1_000_000));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
