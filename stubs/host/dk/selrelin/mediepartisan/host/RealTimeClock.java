/*
 * Host part: Robolectric's SystemClock stands still until someone sleeps, and its sleep does not
 * wait. On a phone the clock runs and sleep waits; this shadow gives the app that: every read first
 * brings Robolectric's clock level with real time, and sleep really waits. A test may still move
 * the clock ahead (ShadowLooper.idleFor); it then stays ahead until real time catches up.
 */
package dk.selrelin.mediepartisan.host;

import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealTimeClock extends ShadowPausedSystemClock {
    private static long realStart = System.nanoTime();
    private static long fakeStart;

    /** Moves Robolectric's clock on by the real time it is behind. */
    private static synchronized void level() {
        long fake = ShadowPausedSystemClock.elapsedRealtimeNanos();
        if (fakeStart == 0 || fake <= fakeStart) {
            // First read, or a new test reset Robolectric's clock: real time counts from here.
            fakeStart = fake;
            realStart = System.nanoTime();
            return;
        }
        long behind = (System.nanoTime() - realStart) - (fake - fakeStart);
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofNanos(behind));
    }

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        level();
    }

    @Implementation
    protected static long uptimeMillis() {
        level();
        return ShadowPausedSystemClock.uptimeMillis();
    }

    @Implementation
    protected static long elapsedRealtime() {
        level();
        return ShadowPausedSystemClock.elapsedRealtime();
    }

    @Implementation
    protected static long elapsedRealtimeNanos() {
        level();
        return ShadowPausedSystemClock.elapsedRealtimeNanos();
    }
}
