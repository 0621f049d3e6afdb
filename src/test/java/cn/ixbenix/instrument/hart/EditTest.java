/*
 * Drives edits against a connected box: text, date and list rows in the main menu, device commands
 * such as loop test, zero, range and trim, and the polling page. Each edit opens a row with
 * openRow, saves, then returns to the menu with HostRun.close. Writes reach the box later, so
 * every check polls with until() on both the instrument's fields and the commands it logged.
 * Instrument fields are changed while holding box.instrument's lock and are put back before later
 * steps need them. The universal revision is set before connect so that the older command set is
 * used from the start.
 */
package cn.ixbenix.instrument.hart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.ixbenix.instrument.BoxTestBase;
import cn.ixbenix.instrument.HostRun;
import cn.ixbenix.instrument.ble.operator.RMainMenuActivity;
import cn.ixbenix.instrument.bluetoothcommon.CommonResultCodes;

/** Editing values, device commands and the polling page. */
public class EditTest extends BoxTestBase {

    /**
     * Fills the text field and taps the save button in the title bar, as a user would.
     */
    private void type(String resIdText, ActivityController<ContentTextEditActivity> edit, String text) {
        ((EditText) edit.get().findViewById(R.id.content_edit_result)).setText(text);
        edit.get().findViewById(cn.ixbenix.instrument.bluetoothcommon.R.id.title_save).performClick();
    }

    /**
     * Opens the row's text editor from the menu, saves the text and returns to the menu.
     */
    private void editText(int resId, String text) {
        ActivityController<ContentTextEditActivity> edit = openRow(resId, ContentTextEditActivity.class);
        type(null, edit, text);
        HostRun.close(menu, edit);
    }

    /**
     * Waits up to 15 seconds, because each condition needs a write to go out and its effect to
     * come back.
     */
    private void until(java.util.function.BooleanSupplier done) {
        HostRun.idleUntil(done, 15000);
    }

    @Test
    public void textAndDateEditsAreWrittenAndReadBack() {
        RMainMenuActivity m = connect();
        showTab(m, 2, 12, 16);
        editText(StringRes.error_message, "tt-202");
        // Lower-case input is stored in upper case, both on the instrument and in the row's shown
        // content.
        until(() -> "TT-202".equals(box.instrument.tag) && "TT-202".equals(item(m, StringRes.error_message).getContent()));
        editText(StringRes.status_text, "Calibrated");
        until(() -> "CALIBRATED".equals(box.instrument.message));
        editText(StringRes.command_status, "654321");
        until(() -> box.instrument.finalAssemblyNumber == 654321);
        // The descriptor already on the box is left untouched by these writes.
        assertEquals("REACTOR INLET", box.instrument.descriptor);

        // an empty entry is refused on the spot
        ActivityController<ContentTextEditActivity> empty = openRow(StringRes.notes, ContentTextEditActivity.class);
        type(null, empty, "");
        assertEquals(m.getString(R.string.content_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // a write the instrument refuses says so and stays open
        synchronized (box.instrument) {
            // With write protection set, the next save fails. It is switched off again before the
            // date edit so that later writes go through.
            box.instrument.writeProtectCode = 1;
        }
        type(null, empty, "new descriptor");
        // The refusal arrives as a toast that names write protection, and the screen stays open so
        // the user can back out of it.
        until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(m.getString(StringRes.errorWriteProtected)));
        assertTrue(!empty.get().isFinishing());
        empty.get().onBack();
        HostRun.close(menu, empty);
        synchronized (box.instrument) {
            box.instrument.writeProtectCode = 0;
        }

        ActivityController<ContentDateEditActivity> date = openRow(StringRes.date, ContentDateEditActivity.class);
        HostRun.idle();
        ((DatePicker) date.get().findViewById(IdRes.datepicker)).updateDate(2025, 0, 31);
        date.get().findViewById(IdRes.edit_right_button).performClick();
        HostRun.close(menu, date);
        until(() -> box.instrument.year == 2025 && box.instrument.month == 1 && box.instrument.day == 31);
        // Writing the date leaves the tag as it was.
        assertEquals("TT-202", box.instrument.tag);
        until(() -> "2025-01-31".equals(item(m, StringRes.date).getContent()));

        showTab(m, 3, 14, 130, 15);
        editText(StringRes.partCodeLabel, "150");
        // The upper range is shown with three decimals: 150 appears as "150.000".
        until(() -> box.instrument.upperRange == 150f && "150.000".equals(item(m, StringRes.partCodeLabel).getContent()));
        editText(StringRes.tagLabel, "2.5");
        until(() -> box.instrument.damping == 2.5f);
    }

    /**
     * Selects the row whose label column matches and saves with the title-bar button. It fails
     * with the label in the message when no row matches.
     */
    private void pick(ActivityController<ContentListEditActivity> list, String label) {
        ListView rows = list.get().findViewById(IdRes.listView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((String[]) rows.getAdapter().getItem(i))[0].equals(label)) {
                rows.getOnItemClickListener().onItemClick(rows, null, i, i);
                list.get().findViewById(cn.ixbenix.instrument.bluetoothcommon.R.id.title_save).performClick();
                return;
            }
        }
        throw new AssertionError(label);
    }

    @Test
    public void listsShowTheValueAndSaveWithTheirCommand() {
        RMainMenuActivity m = connect();
        showTab(m, 3, 14, 130, 15);
        ActivityController<ContentListEditActivity> units = openRow(StringRes.descriptorLabel, ContentListEditActivity.class);
        ListView rows = units.get().findViewById(IdRes.listView);
        // The unit list preselects the instrument's current unit.
        assertEquals("degC", ((String[]) rows.getAdapter().getItem(units.get().selectedIndex))[0]);
        pick(units, "degF");
        HostRun.close(menu, units);
        // Saving a unit sends command 53, and the instrument's unit becomes 33.
        until(() -> box.instrument.pvUnit == 33 && box.commands.contains(53));

        ActivityController<ContentListEditActivity> sensor = openRow(StringRes.vendorInfoLabel, ContentListEditActivity.class);
        pick(sensor, "PT1000 A 385");
        // a sensor type chains to its wiring list before 131 goes out
        ActivityController<ContentListEditActivity> wiring = HostRun.open(sensor, ContentListEditActivity.class);
        pick(wiring, m.getString(StringRes.fourWire));
        HostRun.close(sensor, wiring);
        HostRun.close(menu, sensor);
        // Command 131 goes out only after the wiring is picked, and the row then shows the type
        // and the wiring joined by a comma.
        until(() -> box.commands.contains(131) && "PT1000 A 385,4-wire".equals(item(m, StringRes.vendorInfoLabel).getContent()));
    }

    @Test
    public void deviceCommandsRunAgainstTheInstrument() {
        RMainMenuActivity m = connect();
        showTab(m, 1, 50);
        // loop test: 20 mA chosen in the current list, then leaving fixed output
        ActivityController<ContentCommandActivity> loop = openRow(StringRes.fixed_current_output, ContentCommandActivity.class);
        loop.get().findViewById(IdRes.action_button).performClick();
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the prompt opens the list of currents to hold.
        ActivityController<ContentListContrlActivity> current = HostRun.open(loop, ContentListContrlActivity.class);
        ListView choices = current.get().findViewById(IdRes.listView);
        choices.getOnItemClickListener().onItemClick(choices, null, 1, 1);
        current.get().onSave();
        HostRun.close(loop, current);
        // The current chosen on that list is now held by the instrument.
        until(() -> box.instrument.fixedCurrent == 20f);
        until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("20.000"));
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the second dialog leaves fixed output: a second command 40 brings the current
        // back to 0.
        until(() -> box.instrument.fixedCurrent == 0f && box.commands.stream().filter(c -> c == 40).count() == 2);
        loop.get().onBack();
        HostRun.close(menu, loop);

        // zero and range set from the PV: 52 and 36 for a HART 7 Rosemount
        ActivityController<ContentCommandActivity> zero = openRow(StringRes.set_pv_zero, ContentCommandActivity.class);
        zero.get().findViewById(IdRes.action_button).performClick();
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Zero on this revision goes out as command 52.
        until(() -> box.commands.contains(52));
        zero.get().onBack();
        HostRun.close(menu, zero);
        ActivityController<ContentCommandActivity> upper = openRow(StringRes.set_upper_range, ContentCommandActivity.class);
        upper.get().findViewById(IdRes.action_button).performClick();
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // a reply without error is told as done, not as failed
        String done = m.getString(StringRes.set_upper_range) + " " + m.getString(CommonResultCodes.status_succeeded);
        // The toast joins the command's title and the succeeded status with one space.
        until(() -> box.commands.contains(36) && done.equals(ShadowToast.getTextOfLatestToast()));
        upper.get().onBack();
        HostRun.close(menu, upper);

        // status (48 on this device): of the extended status bits set, the lowest shows its alert
        synchronized (box.instrument) {
            // 8 | 16 gives 24, with two bits set. Only the alert for bit value 8,
            // status_polling_address, is expected.
            box.instrument.extendedStatus = 8 | 16;
        }
        ActivityController<ContentCommandActivity> status = openRow(StringRes.command_prepare, ContentCommandActivity.class);
        status.get().findViewById(IdRes.action_button).performClick();
        until(() -> box.commands.contains(48) && ShadowAlertDialog.getLatestAlertDialog() != null
                && m.getString(StringRes.status_polling_address).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        status.get().onBack();
        HostRun.close(menu, status);
    }

    /**
     * Opens a command row, taps its action and confirms the prompt. The screen is returned still
     * open, for the caller to back out of.
     */
    private ActivityController<ContentCommandActivity> run(int resId) {
        ActivityController<ContentCommandActivity> command = openRow(resId, ContentCommandActivity.class);
        command.get().findViewById(IdRes.action_button).performClick();
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return command;
    }

    /**
     * Counts how many times the box logged the given command.
     */
    private long count(int command) {
        return box.commands.stream().filter(c -> c == command).count();
    }

    @Test
    public void olderDevicesGetTheOlderCommandsAndTrimRunsItsSteps() {
        // This is set before connect, so the menu works with the older revision from the start.
        // Zero then goes out as 43 instead of 52, and a unit change as 44 instead of 53.
        box.instrument.universalRevision = 5;
        RMainMenuActivity m = connect();
        showTab(m, 1);
        ActivityController<ContentCommandActivity> zero = run(StringRes.set_pv_zero);
        until(() -> box.commands.contains(43));
        zero.get().onBack();
        HostRun.close(menu, zero);

        // trim 4 mA: 40 at 0, then at 4 mA, the measured value typed in, then 40 at 0 to leave
        ActivityController<ContentCommandActivity> trim = run(StringRes.trim_current_4ma);
        // The trim first holds 4 mA and shows a dialog, which must be confirmed before the
        // measured value is asked for.
        until(() -> box.instrument.fixedCurrent == 4f && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ActivityController<ContentTextEditActivity> measured = HostRun.open(trim, ContentTextEditActivity.class);
        // The reading taken from a meter is typed in as 4.02.
        type(null, measured, "4.02");
        HostRun.close(trim, measured);
        // A count of 3 covers the hold at 0, the hold at 4 mA and the final hold at 0. The last
        // dialog must end with the transmitter_zero_notsupport text.
        until(() -> count(40) == 3 && box.instrument.fixedCurrent == 0f && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString().endsWith(m.getString(StringRes.transmitter_zero_notsupport)));
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        trim.get().onBack();
        HostRun.close(menu, trim);

        showTab(m, 3, 15);
        ActivityController<ContentListEditActivity> units = openRow(StringRes.descriptorLabel, ContentListEditActivity.class);
        pick(units, "Kelvin");
        HostRun.close(menu, units);
        // On the older revision a unit change goes out as command 44, and the instrument's unit
        // becomes 35.
        until(() -> box.commands.contains(44) && box.instrument.pvUnit == 35);
    }

    @Test
    public void pollingPageFindsTheAddressAndCloses() {
        connect();
        synchronized (box.instrument) {
            // The instrument answers at address 2, which the typed address must match.
            box.instrument.pollingAddress = 2;
        }
        shadowOf(menu.get()).clickMenuItem(IdRes.menuPolling);
        ActivityController<PollingActivity> polling = HostRun.open(menu, PollingActivity.class);
        ListView rows = polling.get().findViewById(IdRes.LIST_VIEW);
        // Row 1 asks for an address to poll.
        rows.getOnItemClickListener().onItemClick(rows, null, 1, 1);
        ActivityController<ContentTextEditActivity> address = HostRun.open(polling, ContentTextEditActivity.class);
        type(null, address, "2");
        HostRun.close(polling, address);
        // Finding the instrument at the typed address closes the polling page and sets the
        // processor's address to 2.
        assertTrue(polling.get().isFinishing());
        assertEquals(2, menu.get().getHart().getPollingAddress());
        HostRun.close(menu, polling);
    }
}
