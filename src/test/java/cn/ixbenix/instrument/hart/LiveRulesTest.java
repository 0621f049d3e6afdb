/*
 * Checks the rules the live HART pages rely on, under Robolectric and with no box answering.
 * Before each test the menu is opened through HostRun, and its frame processor is kept in hart.
 * Tests call the menu's dispatch methods or a tab's CommandState handlers directly and assert the
 * number each returns; for a page, that number is the next command it sends, or -1 for none.
 * Screen stands in for a registered listener, so a test can see which one the menu picked. The
 * last test walks HartUtil's vendor command lookup over a table of manufacturer, type and revision
 * cases.
 */
package cn.ixbenix.instrument.hart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.ixbenix.instrument.HostRun;
import cn.ixbenix.instrument.ble.operator.RMainMenuActivity;
import cn.ixbenix.instrument.hart.protocol.HartDevice;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;
import cn.ixbenix.instrument.hart.protocol.HartUtil;
import cn.ixbenix.instrument.hart.ui.CommandState;

/** The rules the live pages rest on: who takes a result, what each tab sends next, 404, HartUtil. */
@RunWith(RobolectricTestRunner.class)
public class LiveRulesTest {
    RMainMenuActivity menu;
    HartFrameProcessor hart;

    /**
     * Stub listener: each callback appends its name and argument to got and returns its own number
     * (5, 6, 7 or 8), so the value a dispatch returns shows which Screen took the result.
     */
    static class Screen implements HartDeviceOps {
        final boolean busy, ready;
        String got = "";

        Screen(boolean busy, boolean ready) {
            this.busy = busy;
            this.ready = ready;
        }

        public boolean isBusy() { return busy; }
        public boolean isReady() { return ready; }
        public int onSendFailed(int command, int msgId) { got += "send" + command; return 5; }
        public int onErrorReply(int command, int msgId) { got += "error" + command; return 6; }
        public int onNoReply(int command) { got += "none" + command; return 7; }
        public int onCommandDone(int code) { got += "done" + code; return 8; }
    }

    @After
    public void drain() throws Exception {
        HostRun.drain();
    }

    @Before
    public void openMenu() {
        menu = HostRun.openMenu();
        hart = menu.getHart();
        HostRun.idle();
    }

    /**
     * executePendingTransactions commits the tab's fragment change at once, so findFragmentByTag,
     * keyed by the tab's title string, finds the page in the same call instead of returning null.
     */
    private CommandState tab(int index, int title) {
        menu.tabHost.setCurrentTab(index);
        menu.getSupportFragmentManager().executePendingTransactions();
        CommandState page = (CommandState) menu.getSupportFragmentManager().findFragmentByTag(menu.getString(title));
        assertNotNull(page);
        return page;
    }

    @Test
    public void aResultGoesToTheBusyAndReadyScreenFirst() {
        HartApplication app = HartApplication.getInstance();
        // Clearing the list first leaves only the three Screens below to compete for results.
        app.getListeners().clear();
        Screen idle = new Screen(false, true), tab = new Screen(true, false), editor = new Screen(true, true);
        app.addListener(idle);
        app.addListener(tab);
        app.addListener(editor);
        // With all three registered, the busy and ready editor takes both results (8, then 6),
        // ahead of the tab, which is busy but not ready.
        assertEquals(8, menu.dispatchCommandDone(12));
        assertEquals(6, menu.dispatchErrorReply(12, StringRes.errorUndefined));
        assertEquals("done12error12", editor.got);
        app.removeListener(editor);
        // Once the editor is removed, the busy tab takes the results even though it is not ready.
        assertEquals(7, menu.dispatchNoReply(2));
        assertEquals(5, menu.dispatchSendFailed(0, StringRes.noTransport));
        assertEquals("none2send0", tab.got);
        app.removeListener(tab);
        // Only the idle Screen is left, and a screen that is not busy receives nothing: the
        // dispatch returns -1 and idle.got stays empty.
        assertEquals(-1, menu.dispatchCommandDone(12));
        assertEquals("", idle.got);

        // 404 ends the wait for the box; the menu restarts when the 24 V output is on
        menu.waiting = true;
        hart.getBoxInfo().setPowerOn(true);
        // With waiting set and the box output on, 404 returns -3 and shows message4 as a toast.
        assertEquals(-3, menu.dispatchCommandDone(404));
        assertEquals(menu.getString(R.string.hart_main_message4), ShadowToast.getTextOfLatestToast());
        hart.getBoxInfo().setPowerOn(false);
        // With the output off, the default result is -1 and the menu reports itself not busy.
        assertEquals(-1, menu.getDefaultResult());
        assertEquals(false, menu.isBusy());
    }

    @Test
    public void tabOneChainsIdentifyThenTheValueCycle() {
        CommandState page1 = tab(0, R.string.hart_main_1_title);
        HartDevice device = hart.getHartData();
        HartApplication.getInstance().getListeners().clear();
        // Each value is the next command page 1 sends: 401 leads to 0 and 0 leads to 1; 2 leads to
        // 13 only while the device tag is unknown, and once it is set, both 2 and 13 lead back to
        // 401.
        assertEquals(0, page1.onCommandDone(401));
        assertEquals(1, page1.onCommandDone(0));
        assertEquals(13, page1.onCommandDone(2));
        device.tag = "TT-101";
        assertEquals(401, page1.onCommandDone(2));
        assertEquals(401, page1.onCommandDone(13));

        // no reply to the poll: the other polling address, then the loop power question, then 401
        hart.setPollingAddress(0);
        // The first miss returns 0, a repeat of the poll, after moving to address 1; the second
        // returns -1 and raises the mode_switch_message dialog.
        assertEquals(0, page1.onNoReply(0));
        assertEquals(1, hart.getPollingAddress());
        assertEquals(-1, page1.onNoReply(0));
        assertEquals(menu.getString(R.string.mode_switch_message),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(401, page1.onNoReply(0));
        // A missed command 1 moves on to command 2 and leaves pvUnit at -2.
        assertEquals(2, page1.onNoReply(1));
        assertEquals(-2, device.pvUnit);
    }

    @Test
    public void tabsTwoToFourReadWhatIsMissingAndRetry() {
        HartDevice device = hart.getHartData();
        CommandState page2 = tab(1, R.string.hart_main_2_title);
        // Status byte 0x3 has its two low bits set, and command 48's dialog shows two messages
        // joined by a newline.
        device.statusByte = 0x3;
        page2.onCommandDone(48);
        assertEquals("Maintainance required\nDevice Variable Alert.",
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        CommandState page3 = tab(2, R.string.hart_main_3_title);
        HartApplication.getInstance().getListeners().clear();
        // Page 3 reads whichever of status text, final assembly number and tag is still empty: 13
        // leads to 12, each field set moves the chain on, and 16 leads to -1 once all three are
        // known.
        assertEquals(12, page3.onCommandDone(13));
        device.statusText = "SET";
        assertEquals(16, page3.onCommandDone(12));
        device.finalAssemblyNumber = "1";
        assertEquals(13, page3.onCommandDone(16));
        device.tag = "TAG";
        assertEquals(-1, page3.onCommandDone(16));

        CommandState page4 = tab(3, R.string.hart_main_4_title);
        HartApplication.getInstance().getListeners().clear();
        // A reply to 14 is followed by 15.
        assertEquals(15, page4.onCommandDone(14));
        // a silent device: switching to the other read and repeating share two retries
        assertEquals(15, page4.onNoReply(14));
        assertEquals(14, page4.onNoReply(15));
        assertEquals(-1, page4.onNoReply(14));
        // both codes known: after a reply, a lost one is read again
        device.sensorUnitCode = 32;
        device.rangeUnitsCode = 32;
        page4.onCommandDone(14);
        assertEquals(14, page4.onNoReply(14));

        // a HART 7 Rosemount with no vendor read gets its variable codes with 50
        Screen screen = new Screen(true, true);
        HartApplication.getInstance().getListeners().clear();
        HartApplication.getInstance().addListener(screen);
        // After the manufacturer id, identity and revision 7 are set, reload restarts page 4, and
        // the test waits up to 8 s for the Screen's record to contain 50.
        hart.manufacturerId = 0x26;
        device.identify(0x26, 0x06);
        device.hartRevision = 7;
        page4.reload();
        HostRun.idleUntil(() -> screen.got.contains("50"), 8000);
    }

    @Test
    public void vendorCommandsFollowManufacturerAndType() {
        HartFrameProcessor p = new HartFrameProcessor();
        int[][] cases = {
                // manufacturer, type, device revision, status code, alarm code, temp code, temp alarm code
                {0x2A, 0x0B, 0, 150, 151, -1, -1},
                {0x17, 0x21, 4, 64768, 64769, -1, -1},
                {0x17, 0x21, 3, 206, 202, -1, -1},
                {0x17, 0x20, 0, 206, 202, -1, -1},
                {0x17, 0x22, 0, 99993, -1, 99997, -1},
                {0x17, 0x07, 0, -1, -1, 99999, -1},
                {0x26, 0x0A, 0, -1, -1, 130, 131},
                {0x26, 0x0B, 0, -1, -1, 140, 141},
                {0x26, 0x06, 0, -1, -1, -1, -1},
        };
        // Each row sets the manufacturer and type on the processor and on its device data, plus
        // the device revision, which alone separates the first two 0x17/0x21 rows; -1 means
        // HartUtil has no command for that case.
        for (int[] c : cases) {
            p.manufacturerId = (byte) c[0];
            p.deviceType = (byte) c[1];
            p.getHartData().identify(c[0], c[1]);
            p.getHartData().deviceRevision = c[2];
            // The failure message names the row: the manufacturer in hex and the type in decimal.
            String at = Integer.toHexString(c[0]) + "/" + c[1];
            assertEquals(at, c[3], HartUtil.getStatusCode(p));
            assertEquals(at, c[4], HartUtil.getAlarmCode(p));
            assertEquals(at, c[5], HartUtil.getTempCode(p));
            assertEquals(at, c[6], HartUtil.getTempAlarmCode(p));
        }
    }
}
