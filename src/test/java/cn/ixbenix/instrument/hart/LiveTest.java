/*
 * Runs the main menu end to end against the box that BoxTestBase simulates. connect() returns a
 * connected RMainMenuActivity; text, showTab, row, opened and started read views, switch tabs,
 * click parameter rows and take the intents those clicks launch. Box state is changed while
 * holding box.instrument's lock, and every wait on the background exchange goes through
 * HostRun.idleUntil with a timeout in milliseconds. The tests cover tab 1's live values, the rows
 * and editors of tabs 2 to 4, and each options menu item.
 */
package cn.ixbenix.instrument.hart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.ixbenix.instrument.BoxTestBase;
import cn.ixbenix.instrument.HostRun;
import cn.ixbenix.instrument.ble.operator.RMainMenuActivity;
import cn.ixbenix.instrument.ble.operator.actAbout;
import cn.ixbenix.instrument.hart.param.HartParamItem;

/** Live values, the device data tabs and the main menu. */
public class LiveTest extends BoxTestBase {

    @Test
    public void tabOneShowsTheInstrumentAndItsValues() {
        RMainMenuActivity m = connect();
        // Waiting until the lower value reads 16.2 means a full round of readings has reached the
        // screen, so the fields below are checked without further waits.
        HostRun.idleUntil(() -> text(m, R.id.lower_value).equals("16.2"), 10000);
        assertEquals("Model:  Rosemount 644", text(m, R.id.device_model));
        assertEquals("Tag: TT-101", text(m, R.id.extra_info));
        assertEquals("PV: degC", text(m, R.id.pv_label));
        assertEquals("21.500", text(m, R.id.pv_value));
        assertEquals("7.440", text(m, R.id.dianliu));
        assertEquals("21.500", text(m, R.id.dianya));
        assertEquals("24.3", text(m, R.id.upper_value));
        assertEquals("108.4", text(m, R.id.middle_value));
        assertNotNull(((ImageView) m.findViewById(R.id.picture)).getDrawable());

        // the loop goes quiet: the values read nothing and show "---"
        synchronized (box.instrument) {
            box.power24V = false;
        }
        HostRun.idleUntil(() -> text(m, R.id.pv_value).equals("---"), 15000);

        // a long press switches the box off and ends the menu with result 6
        m.findViewById(R.id.qingjie).performLongClick();
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, shadowOf(m).getResultCode());
        assertTrue(m.isFinishing());
        // Within 5 s of the confirmation, the box has been sent command 403.
        HostRun.idleUntil(() -> box.commands.contains(403), 5000);
    }

    @Test
    public void tabsTwoToFourReadTheirRowsAndOpenTheirEditors() {
        RMainMenuActivity m = connect();
        // showTab takes the tab index followed by the command numbers that tab reads; tab 2 is
        // read with 50.
        showTab(m, 1, 50);
        assertEquals(0, m.getHart().getHartData().pvVariableCode);
        row(m, StringRes.set_upper_range);
        // The editor learns which row it serves from the resId extra, which is the row's own
        // string id.
        Intent command = opened(m);
        assertEquals(ContentCommandActivity.class.getName(), command.getComponent().getClassName());
        assertEquals(StringRes.set_upper_range, command.getIntExtra("resId", 0));

        showTab(m, 2, 12, 16);
        assertEquals("REACTOR INLET", row(m, StringRes.notes).getContent());
        assertEquals(ContentTextEditActivity.class.getName(), opened(m).getComponent().getClassName());
        assertEquals("2024-06-15", row(m, StringRes.date).getContent());
        assertEquals(ContentDateEditActivity.class.getName(), opened(m).getComponent().getClassName());
        assertEquals("123456", row(m, StringRes.command_status).getContent());
        assertEquals("STAND-IN TRANSMITTER", row(m, StringRes.status_text).getContent());
        opened(m);

        // Tab 4 is read with commands 14, 130 and 15.
        showTab(m, 3, 14, 130, 15);
        assertEquals("PT100 A 385,3-wire", row(m, StringRes.vendorInfoLabel).getContent());
        assertEquals(StringRes.titleSensorType, opened(m).getIntExtra("resId", 0));
        assertEquals("100.000", row(m, StringRes.partCodeLabel).getContent());
        Intent edit = opened(m);
        assertEquals(ContentTextEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("100.000", edit.getStringExtra("content"));
        assertEquals("1.000 s", row(m, StringRes.tagLabel).getContent());
        // The row shows the unit suffix "s", but the editor's content extra holds only the number.
        assertEquals("1.000", opened(m).getStringExtra("content"));
        assertEquals("Linear", row(m, StringRes.sensorNumberLabel).getContent());
        assertEquals(ContentListEditActivity.class.getName(), opened(m).getComponent().getClassName());
        assertEquals("High", row(m, StringRes.sensorFeatureLabel).getContent());
        // The last row opens nothing, so no started activity is pending after its click.
        assertTrue(shadowOf(m).peekNextStartedActivity() == null);
    }

    @Test
    public void menuItemsDoWhatTheySay() {
        RMainMenuActivity m = connect();
        Menu options = shadowOf(m).getOptionsMenu();
        assertTrue(options.findItem(R.id.action_set).isVisible());
        assertTrue(options.findItem(R.id.action_polling).isVisible());
        assertTrue(options.findItem(R.id.action_reconnect).isVisible());

        // the 24 V loop power: confirmed, 404 switches it off and the menu says so
        shadowOf(m).clickMenuItem(IdRes.menuLoopPower);
        assertEquals(m.getString(R.string.hart_main_message3),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The dialog shows message3; after the positive button, the test waits up to 10 s each for
        // the box's 24 V flag to drop and for the toast to show message2.
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        HostRun.idleUntil(() -> !box.power24V, 10000);
        HostRun.idleUntil(() -> m.getString(R.string.hart_main_message2).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(m.getHart().getBoxInfo().isPowerOn());

        shadowOf(m).clickMenuItem(IdRes.menuSettings);
        assertEquals(actAbout.class.getName(), opened(m).getComponent().getClassName());
        shadowOf(m).clickMenuItem(IdRes.menuPolling);
        assertEquals(PollingActivity.class.getName(), opened(m).getComponent().getClassName());
        shadowOf(m).clickMenuItem(IdRes.menuRecords);
        // The records list is taken with started rather than opened.
        assertEquals(HartDeviceListActivity.class.getName(), started(m).getComponent().getClassName());

        // Reconnect only asks: its dialog shows finishMessage and is left unanswered.
        shadowOf(m).clickMenuItem(IdRes.menuReconnect);
        assertEquals(m.getString(StringRes.finishMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(m).clickMenuItem(IdRes.menuExit);
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A confirmed exit finishes the menu with result 3, distinct from the 6 that a long press
        // gives.
        assertEquals(3, shadowOf(m).getResultCode());
        assertTrue(m.isFinishing());
    }
}
