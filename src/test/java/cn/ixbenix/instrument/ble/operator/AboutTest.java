/*
 * Drives the about, help, serial-number and share screens through Robolectric, on top of the
 * connected box that BoxTestBase reaches through connect() and menu. The update check serves a
 * temporary JSON list from UpdateServerStandIn and finds it through the version.url system
 * property. Each case then waits for the alert that reports the answer. dialogMessage() reads only
 * the latest alert, so the test resets ShadowAlertDialog between cases; without that, the wait
 * would end at once on the previous case's dialog.
 */
package cn.ixbenix.instrument.ble.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.InputFilter;
import android.text.SpannableString;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.storage.prefs.store.SharedPreferenceStore;
import cn.ixbenix.instrument.BoxTestBase;
import cn.ixbenix.instrument.HostRun;
import cn.ixbenix.instrument.hart.IdRes;
import standin.UpdateServerStandIn;

/** About and help, the update check, the box serial number, sharing. */
public class AboutTest extends BoxTestBase {

    /**
     * Reads the message of the most recent alert, so callers first trigger or wait for the dialog
     * they mean to check.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aboutShowsBothVersionsAndOpensHelp() {
        connect();
        shadowOf(menu.get()).clickMenuItem(IdRes.menuSettings);
        // The settings item on the main menu opens the about screen, and HostRun.open hands back a
        // controller for the activity that the menu started.
        ActivityController<actAbout> about = HostRun.open(menu, actAbout.class);
        actAbout screen = about.get();
        assertEquals("HARTLink version:  1.0", text(screen, R.id.TextViewVersionInfo));
        assertEquals("HARTBox version:  2.1.5", text(screen, R.id.TextView_box));
        assertTrue(text(screen, R.id.actAbout_tv_show).startsWith("HARTLink reads and sets HART field instruments"));
        // The MAC button stays hidden on this path, even though a box is connected.
        assertEquals(android.view.View.INVISIBLE, screen.findViewById(R.id.macBtn).getVisibility());

        screen.findViewById(R.id.helpBtn).performClick();
        ActivityController<actHelp> help = HostRun.open(about, actHelp.class);
        assertTrue(text(help.get(), R.id.actHelp_tv_show).startsWith("Scan finds the HART boxes"));
        // Home leaves the help screen, and HostRun.close hands control back to the about screen.
        // That screen's own help menu item must then start the help screen a second time.
        shadowOf(help.get()).clickMenuItem(android.R.id.home);
        HostRun.close(about, help);
        shadowOf(screen).clickMenuItem(R.id.menu_help);
        assertEquals(actHelp.class.getName(), started(screen).getComponent().getClassName());
    }

    /**
     * Writes the list to a temp JSON file, serves it with UpdateServerStandIn and points
     * version.url at it. It then taps the check button and waits up to 10 seconds for the reply
     * dialog. The server is closed only after the dialog appears, so the fetch has finished by
     * then.
     */
    private void check(actAbout screen, String list) throws Exception {
        Path file = Files.createTempFile("version", ".json");
        Files.write(file, list.getBytes(StandardCharsets.UTF_8));
        try (UpdateServerStandIn server = new UpdateServerStandIn(file)) {
            System.setProperty("version.url", server.url());
            screen.findViewById(R.id.checkVersionBtn).performClick();
            HostRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        }
    }

    @Test
    public void updateCheckAnswersAllThreeWays() throws Exception {
        actAbout screen = Robolectric.buildActivity(actAbout.class).setup().get();
        String entry = "{\"packageName\":\"cn.ixbenix.instrument.ble.operator\",\"version\":\"%s\",\"versionCode\":%d,"
                + "\"url\":\"http://127.0.0.1/hartlink.apk\"}";
        // An entry for this package with versionCode 2 and version 1.1 is offered as an upgrade.
        // The confirm text names 1.1, and its positive button opens the entry's url with
        // ACTION_VIEW.
        check(screen, "[" + String.format(entry, "1.1", 2) + "]");
        assertEquals(screen.getString(R.string.confirmUpgrade, "1.1"), dialogMessage());
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent download = started(screen);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/hartlink.apk"), download.getData());

        ShadowAlertDialog.reset();
        // With versionCode 1 no upgrade is offered, and the check reports the app as current.
        check(screen, "[" + String.format(entry, "1.0", 1) + "]");
        assertEquals(screen.getString(R.string.versionIsLatest), dialogMessage());

        ShadowAlertDialog.reset();
        // A list with no entry for this package gives the same failure message as a server that
        // can't be reached.
        check(screen, "[{\"packageName\":\"another.app\",\"versionCode\":9}]");
        assertEquals(screen.getString(R.string.getVersionInfoFails), dialogMessage());

        ShadowAlertDialog.reset();
        // No UpdateServerStandIn listens on port 1 of the loopback address, so the fetch fails.
        // The property is cleared at the end so that later tests do not read it.
        System.setProperty("version.url", "http://127.0.0.1:1/version.json");
        screen.findViewById(R.id.checkVersionBtn).performClick();
        HostRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals(screen.getString(R.string.getVersionInfoFails), dialogMessage());
        System.clearProperty("version.url");
    }

    @Test
    public void serialNumberIsAppendedForTheLastBox() throws Exception {
        // Stores the last box's MAC and serial under the SYSTEM group. inputType 1 makes the edit
        // screen prefill that serial.
        new SharedPreferenceStore(launcher.get()).putString("SYSTEM", "LAST_CONNECT_MAC", HostRun.MAC)
                .putString("SYSTEM", "LAST_CONNECT_SERIAL_NUMBER", "AB12").save();
        MacAddressEditActivity edit = Robolectric.buildActivity(MacAddressEditActivity.class,
                new Intent().putExtra("inputType", 1)).setup().get();
        EditText serial = edit.findViewById(R.id.content_edit_result);
        assertEquals("AB12", serial.getText().toString());
        InputFilter[] filters = serial.getFilters();
        // The second filter drops an insertion that holds a non-alphanumeric character as a whole:
        // "A-1" yields an empty result, not "A1".
        assertEquals("", filters[1].filter("A-1", 0, 3, new SpannableString(""), 0, 0));
        serial.setText("X12345678");
        // Nine characters set at once are cut to the first seven, which shows a length limit of
        // seven.
        assertEquals("X123456", serial.getText().toString());

        serial.setText("");
        // An empty serial is refused with a dialog, and nothing is written to the info file in
        // external storage.
        edit.onSave();
        assertEquals(edit.getString(R.string.serial_number_is_empty), dialogMessage());
        File info = new File(Environment.getExternalStorageDirectory(), "HARTLink/HARTboxInfo.txt");
        assertTrue(!info.exists() || info.length() == 0);

        serial.setText("BOX0042");
        edit.onSave();
        // A valid save writes one line: the MAC, a comma and the serial. The file holds exactly
        // that line, which also shows that the refused save before it wrote nothing.
        assertEquals(HostRun.MAC + ",BOX0042" + System.lineSeparator(), new String(Files.readAllBytes(info.toPath())));
        assertEquals("BOX0042", new SharedPreferenceStore(edit).getString("SYSTEM", "LAST_CONNECT_SERIAL_NUMBER"));
        assertEquals(edit.getString(R.string.save_success), dialogMessage());
    }

    @Test
    public void shareSendsTheShippedImage() throws Exception {
        connect();
        shadowOf(menu.get()).clickMenuItem(IdRes.menuShare);
        Intent chooser = started(menu.get());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image is handed out as a content URI under the app's FileProvider authority.
        assertEquals("cn.ixbenix.instrument.blue.operator.fileprovider", image.getAuthority());
        try (InputStream in = menu.get().getContentResolver().openInputStream(image)) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            // A PNG file starts with one signature byte followed by the letters PNG, so bytes 1 to
            // 3 show that a real image was shipped.
            assertEquals("PNG", new String(head, 1, 3, StandardCharsets.US_ASCII));
        }
    }
}
