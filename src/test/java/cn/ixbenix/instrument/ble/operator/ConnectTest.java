/*
 * Checks box discovery in actDiscoveryBLE and how the connect screen handles the main menu's
 * result codes, using boxes placed through HostRun. BluetoothManager2 is a process-wide singleton
 * that holds the link and the last device, so every test disconnects it afterwards to keep that
 * state out of the next test. The discovery list is opened with rescan false. Its answer is read
 * from the finished activity's result intent, in the MAC and NAME extras.
 */
package cn.ixbenix.instrument.ble.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.ixbenix.instrument.HostRun;
import cn.ixbenix.instrument.bluetoothcommon.BluetoothManager2;
import cn.ixbenix.instrument.hart.IdRes;
import cn.ixbenix.instrument.hart.actDiscoveryBLE;
import standin.HartBoxStandIn;

/** Finding a box and connecting to it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * JUnit runs this after every test, whether it passed or failed, so a link opened by one test
     * is never seen by another.
     */
    @After
    public void disconnect() {
        BluetoothManager2.getInstance().disconnect();
    }

    private static ActivityController<actDiscoveryBLE> openList() {
        Intent intent = new Intent().putExtra("rescan", false);
        return Robolectric.buildActivity(actDiscoveryBLE.class, intent).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsOnlyBoxesAndReturnsTheConfirmedOne() {
        // Two devices are placed, but by default only the one named as a box is listed: the list
        // has three rows, with that box at position 1.
        HostRun.placeBox(HostRun.MAC, "HARTBox-01");
        HostRun.placeBox("00:11:22:33:44:66", "Speaker");
        ActivityController<actDiscoveryBLE> controller = openList();
        actDiscoveryBLE list = controller.get();
        ListView rows = list.findViewById(IdRes.DEVICE_LIST);
        HostRun.idleUntil(() -> rows.getChildCount() == 3, 5000);
        assertEquals("HARTBox-01", text(rows.getChildAt(1), IdRes.NAME_TEXT));

        // Show all followed by a rescan brings the other device in as a fourth row.
        shadowOf(list).clickMenuItem(IdRes.MENU_SHOW_ALL);
        shadowOf(list).clickMenuItem(IdRes.MENU_RESCAN);
        HostRun.idleUntil(() -> rows.getChildCount() == 4, 5000);

        // Position 1 is clicked and confirmed. Which device sits there after the rescan is not
        // fixed, so the returned NAME is checked against whichever MAC came back.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        String mac = result.getStringExtra("MAC");
        assertEquals(text(rows.getChildAt(1), IdRes.MAC_TEXT), mac);
        assertEquals(mac.equals(HostRun.MAC) ? "HARTBox-01" : "Speaker", result.getStringExtra("NAME"));
        controller.pause().stop().destroy();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void savedBoxIsTakenAsSoonAsSeen() {
        HostRun.placeBox(HostRun.MAC, "HARTBox-01");
        // With this MAC saved as the last device, the list finishes as soon as the box is seen,
        // with no click and no confirmation.
        BluetoothManager2.getInstance().saveLastDevice(HostRun.MAC, "HARTBox-01");
        ActivityController<actDiscoveryBLE> list = openList();
        assertTrue(list.get().isFinishing());
        assertEquals(HostRun.MAC, shadowOf(list.get()).getResultIntent().getStringExtra("MAC"));
        list.destroy();
    }

    @Test
    public void connectingOpensTheMenuAndTheMenuResultsAreHandled() {
        HartBoxStandIn box = HostRun.placeBox(HostRun.MAC, "HARTBox-01");
        ActivityController<ConnectActivity> launcher = Robolectric.buildActivity(ConnectActivity.class).setup();
        // HostRun.connect takes the launcher to a live link and returns the main menu that it
        // opened.
        ActivityController<RMainMenuActivity> menu = HostRun.connect(launcher);
        ConnectActivity screen = launcher.get();
        assertEquals(screen.getString(R.string.connected), text(screen, R.id.status_text));
        assertEquals("HARTBox-01", text(screen, R.id.device_name));
        assertEquals(screen.getString(R.string.disconnect), text(screen, R.id.conn_button));
        assertEquals(HostRun.MAC, BluetoothManager2.getInstance().getLastDeviceAddress());
        // Waits up to 10 seconds for the menu's frame processor to receive the command-zero reply
        // before reading what the box logged; the first entry logged must be 401.
        HostRun.idleUntil(() -> menu.get().getHart().isCommandZeroReceived(), 10000);
        assertEquals(401, (int) box.commands.get(0));

        // result 4 (the menu's reconnect): the link is dropped and made again, and a new menu opens
        menu.get().setResult(4);
        menu.get().finish();
        HostRun.close(launcher, menu);
        ActivityController<RMainMenuActivity> again = HostRun.open(launcher, RMainMenuActivity.class);
        // After result 4 a fresh menu has been opened and the link is up again.
        assertTrue(BluetoothManager2.getInstance().isConnected());

        // result 6 (the box switched off): a notice
        again.get().setResult(6);
        again.get().finish();
        HostRun.close(launcher, again);
        assertEquals(screen.getString(R.string.notice_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        HostRun.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // the connect button disconnects
        screen.findViewById(R.id.conn_button).performClick();
        // Tapping the button while connected drops the link, and the button goes back to offering
        // connect.
        assertFalse(BluetoothManager2.getInstance().isConnected());
        assertEquals(screen.getString(R.string.connect), text(screen, R.id.conn_button));
    }
}
