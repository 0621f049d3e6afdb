/*
 * Starts the launcher activity with Bluetooth switched on, then checks the application object and
 * the first screen: a select-box prompt and five controls that must all be visible.
 */
package cn.ixbenix.instrument.ble.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ixbenix.instrument.hart.HartApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsTheConnectScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // Runs the work that startup posted to the main looper before the screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RuntimeEnvironment.getApplication() instanceof HARTLinkApplication);
        // HartApplication.getInstance() must return the very object that Robolectric created as
        // the application.
        assertTrue(HartApplication.getInstance() == RuntimeEnvironment.getApplication());
        assertEquals(activity.getString(R.string.select_box),
                ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
        for (int id : new int[] {R.id.device_name, R.id.state_image, R.id.scan_button, R.id.cancel_button, R.id.about_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }
}
