package standin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host setting, not part of the app: under Robolectric SystemClock.sleep only moves the fake
 * clock on, so the app's worker threads, which wait for the HART box with it, would give up at
 * once. This shadow makes the sleep last as long as on a device, and moves the clock on by the
 * real time gone by, however many threads sleep at once.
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
        long gone;
        synchronized (RealSleepSystemClock.class) {
            long now = System.currentTimeMillis();
            gone = lastReal == 0 ? millis : now - lastReal;
            lastReal = now;
        }
        if (gone > 0) {
            ShadowPausedSystemClock.sleep(gone);
        }
    }
}
