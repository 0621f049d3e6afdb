/*
 * Application subclass that names the about screen as the main activity and launch target and
 * turns off debug and mock modes.
 */
package cn.ixbenix.instrument.ble.operator;

import android.app.Activity;
import android.content.Intent;

import cn.ixbenix.instrument.hart.HartApplication;

public class HARTLinkApplication extends HartApplication {

    /**
     * Private and starting false; the about screen reads it to decide whether to show extra text.
     */
    private static boolean debugEnabled = false;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return actAbout.class;
    }

    @Override
    public Intent buildLaunchIntent(Activity activity) {
        return new Intent(activity, actAbout.class);
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public boolean isMockEnabled() {
        return false;
    }
}
