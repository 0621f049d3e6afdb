/*
 * Acts as the HartApplication for this build: its launch intent opens actAbout, and isEnabled and
 * isDebugMode both report false.
 */
package cn.ixbenix.instrument.ble.oem;

import android.app.Activity;
import android.content.Intent;

import cn.ixbenix.instrument.ble.operator.actAbout;
import cn.ixbenix.instrument.hart.HartApplication;

public class HARTLinkApplication extends HartApplication {
    /**
     * Only set at its declaration in this class, so isDebugEnabled returns false.
     */
    private static boolean debugEnabled = false;

    public static boolean isDebugEnabled() { return debugEnabled; }
    @Override
    public boolean isEnabled() {
        return false;
    }
    @Override
    public Intent buildLaunchIntent(Activity act) { return new Intent(act,actAbout.class); }
    @Override
    public boolean isDebugMode() {
        return false;
    }
}
