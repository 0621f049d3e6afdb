/*
 * Returns MainMenuActivity's fragment classes, tab titles and icons unchanged, and overrides
 * restartMenu so the menu finishes and then starts itself again.
 */
package cn.ixbenix.instrument.ble.oem;

import android.content.Intent;

import cn.ixbenix.instrument.hart.MainMenuActivity;

public class RMainMenuActivity extends MainMenuActivity {
    @Override
    public Class[] getFragmentClasses() {
        return super.getFragmentClasses();
    }

    @Override
    public int[] getTabTitleIds() {
        return super.getTabTitleIds();
    }

    @Override
    public int[] getPageIcons() {
        return super.getPageIcons();
    }

    // Restarts this menu screen after a short pause
    @Override
    public void restartMenu(){
        finish();
        try {
            // The one-second sleep blocks the calling thread; an interrupt is rethrown as an
            // unchecked exception.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        Intent intent = new Intent(this, RMainMenuActivity.class);
        // Starts a fresh instance of this menu with request code 6.
        startActivityForResult(intent,6);
    }
}
