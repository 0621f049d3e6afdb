/*
 * Tests the rules behind the edit screens without traffic to a box. These are six-bit packed text
 * and the input filters in HartUtil, the automatic polling address scan in ContentCommandActivity,
 * and how ContentListEditActivity shows a value, saves it and chains to the next screen. Each test
 * opens the main menu through HostRun and works on its HartFrameProcessor. It sets identity and
 * connection fields directly and reads back the request data that a save fills in. Screens started
 * by a save are read from Robolectric's started-activity queue instead of being run.
 */
package cn.ixbenix.instrument.hart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.SpannableString;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.ixbenix.instrument.HostRun;
import cn.ixbenix.instrument.ble.operator.RMainMenuActivity;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;
import cn.ixbenix.instrument.hart.protocol.HartUtil;

/** The rules the edit pages rest on: packed ASCII, input filters, the scan range, list chains. */
@RunWith(RobolectricTestRunner.class)
public class EditRulesTest {
    /**
     * The main menu opened for each test. Its frame processor is the shared state that the edit
     * screens read and write.
     */
    RMainMenuActivity menu;
    HartFrameProcessor hart;

    @After
    public void drain() throws Exception {
        HostRun.drain();
    }

    @Before
    public void openMenu() {
        menu = HostRun.openMenu();
        hart = menu.getHart();
        // Clears the application's listeners so that none left over from an earlier menu answer
        // the calls made here.
        HartApplication.getInstance().getListeners().clear();
    }

    @Test
    public void packedAsciiRoundTripsAndFiltersRejectWholeInsertions() {
        // Each character takes six bits, so eight characters fill 48 bits, which is six bytes. The
        // two characters beyond "TT-101" come back as spaces.
        byte[] packed = HartUtil.packSixBit("TT-101", 8);
        assertEquals(6, packed.length);
        assertEquals("TT-101  ", HartUtil.unpackSixBit(packed));
        assertArrayEquals(new byte[] {0x04, 0x20, (byte) 0xC4}, HartUtil.packSixBit("ABCD", 4));
        // The packer does not turn lower case into upper case, so "a" comes back as "!".
        assertEquals("!", HartUtil.unpackSixBit(HartUtil.packSixBit("a", 4)).substring(0, 1));

        SpannableString empty = new SpannableString("");
        // Under the InputFilter contract, null keeps the insertion and an empty string drops it.
        // Both filters drop the whole insertion when any one character fails, not just that
        // character.
        assertNull(HartUtil.createAsciiFilter().filter("Tag 1", 0, 5, empty, 0, 0));
        assertEquals("", HartUtil.createAsciiFilter().filter("T\u00e9", 0, 2, empty, 0, 0));
        assertNull(HartUtil.createAlphanumFilter().filter("AB12c", 0, 5, empty, 0, 0));
        assertEquals("", HartUtil.createAlphanumFilter().filter("A-1", 0, 3, empty, 0, 0));
    }

    @Test
    public void automaticScanTriesTwoToFifteenThenSaysNotFound() {
        Intent intent = new Intent().putExtra("resId", StringRes.poll_address_auto);
        ContentCommandActivity scan = Robolectric.buildActivity(ContentCommandActivity.class, intent).setup().get();
        // The automatic scan starts at address 2, and each no-reply moves it up by one, through
        // 15.
        assertEquals(2, hart.getPollingAddress());
        for (int address = 3; address <= 15; address++) {
            scan.onNoReply(0);
            assertEquals(address, hart.getPollingAddress());
        }
        // A no-reply at 15 ends the scan with a not-found dialog and leaves the address at 15
        // instead of wrapping.
        scan.onNoReply(0);
        assertEquals(menu.getString(StringRes.poll_address_not_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(15, hart.getPollingAddress());

        // the stored address follows each save, back to the first one too
        hart.setPollingAddress(1);
        HartUtil.savePollingAddress(menu, hart);
        hart.setPollingAddress(0);
        HartUtil.savePollingAddress(menu, hart);
        // Saving 0 after 1 must overwrite the stored address, so the later save wins even when its
        // value is lower.
        assertEquals(0, HartUtil.loadLastPollingAddress(menu));
    }

    private ContentListEditActivity list(int resId) {
        return Robolectric.buildActivity(ContentListEditActivity.class, new Intent().putExtra("resId", resId)).setup().get();
    }

    private static String current(ContentListEditActivity list) {
        // Column 1 of the selected row holds the value text shown for it.
        return list.items.get(list.selectedIndex)[1];
    }

    @Test
    public void listsShowTheCurrentRowAndTakeOnlyWhatTheyCan() {
        // sensor config 7 is group 5 with offset 2
        hart.getHartData().connectionType = 7;
        // Each list preselects its own part of the same stored connectionType.
        assertEquals("5", current(list(StringRes.titleSensorConfig)));
        assertEquals("2", current(list(StringRes.titleConfigOffset)));

        // primary mode not read yet: no row is chosen, and save waits for one
        ContentListEditActivity mode = list(StringRes.titlePrimaryMode);
        mode.onSave();
        assertEquals(false, mode.isFinishing());
        // the manual row asks for its value, and a field left empty is refused
        ListView rows = mode.findViewById(IdRes.listView);
        // Position 2 is that manual row.
        rows.getOnItemClickListener().onItemClick(rows, null, 2, 2);
        assertEquals(menu.getString(StringRes.titlePvModeValue), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((android.widget.EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("");
        HostRun.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(menu.getString(StringRes.invalid_number),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private Intent pickAndSave(ContentListEditActivity list, String label) {
        // Empties the started-activity queue first, so the intent returned afterwards is the one
        // this save started.
        while (shadowOf(list).getNextStartedActivity() != null) {
            // what earlier lists started
        }
        ListView rows = list.findViewById(IdRes.listView);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((String[]) rows.getAdapter().getItem(i))[0].equals(label)) {
                rows.getOnItemClickListener().onItemClick(rows, null, i, i);
                list.onSave();
                return shadowOf(list).getNextStartedActivity();
            }
        }
        // Fails with the label in the message when no row carries it.
        throw new AssertionError(label);
    }

    @Test
    public void listSavesStoreTheValueAndChainToTheNextScreen() {
        hart.manufacturerId = 0x17;
        hart.deviceType = 0x07;
        hart.getHartData().identify(0x17, 0x07);
        // a resistance sensor asks for its wiring, a thermocouple for its group
        assertEquals(StringRes.titleSensorCode, pickAndSave(list(StringRes.titleSensorCategory), "Ohms").getIntExtra("resId", 0));
        assertEquals(0, hart.getRequestData().sensorType);
        assertEquals(StringRes.titleSensorConfig, pickAndSave(list(StringRes.titleSensorCategory), "T/C K").getIntExtra("resId", 0));
        assertEquals(-124, hart.getRequestData().sensorType);
        // group 5 needs a value typed in; group 9 picks an offset that adds to it
        Intent note = pickAndSave(list(StringRes.titleSensorConfig), menu.getString(StringRes.modeGroup5));
        assertEquals(StringRes.titleConfigNote, note.getIntExtra("resId", 0));
        assertEquals(ContentTextEditActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(StringRes.titleConfigOffset,
                pickAndSave(list(StringRes.titleSensorConfig), menu.getString(StringRes.modeGroup9)).getIntExtra("resId", 0));
        pickAndSave(list(StringRes.titleConfigOffset), menu.getString(StringRes.subMode2));
        // The offset adds to the group: group 9 plus offset 2 stores connectionType 11.
        assertEquals(11, hart.getRequestData().connectionType);

        // a Honeywell display of revision 3 keeps a custom unit: unit, decimals, then its text
        hart.deviceType = 0x21;
        hart.getHartData().deviceRevision = 3;
        assertEquals(StringRes.titleCustomUnit, pickAndSave(list(StringRes.titleVariableUnit), "Custom unit").getIntExtra("resId", 0));
        // Each step of the custom unit chain stores its own field before it starts the next
        // screen: displayFlag1, then displayUnit, then displayFlag4.
        assertEquals(1, hart.getRequestData().displayFlag1);
        assertEquals(StringRes.titleDecimalFormat, pickAndSave(list(StringRes.titleCustomUnit), "bar").getIntExtra("resId", 0));
        assertEquals(7, hart.getRequestData().displayUnit);
        assertEquals(StringRes.titleCustomUnitText, pickAndSave(list(StringRes.titleDecimalFormat), "#.##").getIntExtra("resId", 0));
        assertEquals(2, hart.getRequestData().displayFlag4);
        // Runs what the saves left pending before the test ends.
        HostRun.idle();
    }
}
