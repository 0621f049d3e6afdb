/*
 * An interrupt cuts this sleep short, with the flag restored, unlike Android's SystemClock.sleep,
 * which sleeps out the full time regardless.
 */
package standin;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host setting, not part of the app: under Robolectric SystemClock.sleep only moves the fake
 * clock on, so the app's worker threads, which wait for the HART box with it, would give up at
 * once. This shadow makes the sleep last as long as on a device. The fake clock, which paces
 * the main looper, moves on by the real time gone by whenever the main thread sleeps.
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
    private static long lastReal;

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (Looper.getMainLooper() == null || !Looper.getMainLooper().isCurrentThread()) {
            return;
        }
        long now = System.currentTimeMillis();
        long gone = lastReal == 0 ? millis : now - lastReal;
        lastReal = now;
        if (gone > 0) {
            ShadowPausedSystemClock.sleep(gone);
        }
    }
}
