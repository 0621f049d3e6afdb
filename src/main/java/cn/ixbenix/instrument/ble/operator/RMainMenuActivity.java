/*
 * Main menu variant that takes its icons, tabs and fragment classes unchanged from the parent and
 * changes only how the menu restarts.
 */
package cn.ixbenix.instrument.ble.operator;

import android.content.Intent;

import cn.ixbenix.instrument.hart.MainMenuActivity;

public class RMainMenuActivity extends MainMenuActivity {

    @Override
    public int[] getPageIcons() {
        return super.getPageIcons();
    }

    @Override
    public void restartMenu() {
        // Finishes this instance, blocks the calling thread for one second, then starts a fresh
        // menu with request code 6; an interrupt during the wait is rethrown unchecked.
        finish();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        startActivityForResult(new Intent(this, RMainMenuActivity.class),6);
    }

    @Override
    public Class[] getFragmentClasses() {
        return super.getFragmentClasses();
    }

    @Override
    public int[] getTabTitleIds() {
        return super.getTabTitleIds();
    }


}
