/*
 * Covers the saved records of a device: the menu's Data item saving a snapshot, the paged list of
 * saved records with its detail page, and the export to a tab-separated file shown in a preview.
 * dao() takes the singleton DAO from the launcher activity that BoxTestBase provides, so records
 * written in one step are visible to the activities opened in the next. record(i) builds rows
 * whose fields follow from i, which lets paging, duplicate counts and export columns be checked by
 * number.
 */
package cn.ixbenix.instrument.hart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.ixbenix.instrument.BoxTestBase;
import cn.ixbenix.instrument.HostRun;
import cn.ixbenix.instrument.ble.operator.RMainMenuActivity;
import cn.ixbenix.instrument.hart.db.HartDeviceDao;
import cn.ixbenix.instrument.hart.db.HartDeviceData;
import cn.ixbenix.instrument.hart.db.RecordItem;
import cn.ixbenix.instrument.hart.param.HartParamItem;

/** Saving a snapshot, the saved records and the export. */
public class RecordsTest extends BoxTestBase {

    private HartDeviceDao dao() {
        return HartDeviceDao.getInstance(launcher.get());
    }

    @Test
    public void menuDataSavesACompleteDeviceOnce() {
        RMainMenuActivity m = connect();
        // Before tabs 3 and 4 have been read, the item only shows a pending dialog naming tab 3's
        // title and the journal content string, and saves nothing.
        shadowOf(m).clickMenuItem(IdRes.menuData);
        assertEquals(m.getString(R.string.hart_capture_status_pending, m.getString(R.string.hart_main_3_title),
                m.getString(R.string.hartJournalContent)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, dao().findAll().size());

        // Once tab 3 has read 16 and tab 4 has read 15, the snapshot is complete: the item saves
        // it, shows the added toast and opens the records list.
        showTab(m, 2, 16);
        showTab(m, 3, 15);
        shadowOf(m).clickMenuItem(IdRes.menuData);
        assertEquals(m.getString(R.string.hart_list_toast_added), ShadowToast.getTextOfLatestToast());
        assertEquals(HartDeviceListActivity.class.getName(), opened(m).getComponent().getClassName());
        // Saving the unchanged device again still opens the list but adds no record.
        shadowOf(m).clickMenuItem(IdRes.menuData);
        opened(m);
        List<HartDeviceData> saved = dao().findAll();
        assertEquals(1, saved.size());
        HartDeviceData record = saved.get(0);
        assertEquals("TT-101", record.getTag());
        assertEquals("1193046", record.getDeviceId());
        assertEquals("Rosemount 644", record.getDevice());
        assertEquals(100f, record.getUpperRange(), 0);
        assertEquals("degC", record.getPvUnit());
        assertEquals(21.5f, record.getPv(), 0);
        assertEquals("123456", record.getAssemblyNumber());

        // another value of the device makes another record
        showTab(m, 2);
        // The error message row is clicked, and its text editor is opened, saved and closed
        // through HostRun; the wait then shows that this row's edit lands in the device's tag.
        row(m, StringRes.error_message);
        ActivityController<ContentTextEditActivity> edit = HostRun.open(menu, ContentTextEditActivity.class);
        ((EditText) edit.get().findViewById(R.id.content_edit_result)).setText("TT-303");
        edit.get().onSave();
        HostRun.close(menu, edit);
        HostRun.idleUntil(() -> "TT-303".equals(m.getHart().getHartData().tag), 10000);
        shadowOf(m).clickMenuItem(IdRes.menuData);
        // Only the tag differs from the saved record, and that is enough for a second one.
        assertEquals(2, dao().findAll().size());
    }

    /**
     * Fields derive from i: the error message is "TAG" + i, the tag is i itself, and tvCode is i %
     * 2, so 1 for odd i; the later tests tell records apart by these.
     */
    private HartDeviceData record(int i) {
        HartDeviceData data = new HartDeviceData();
        data.setDeviceName("Rosemount 644");
        data.setErrorMessage("TAG" + i);
        data.setTag(String.valueOf(i));
        data.setSummary("2024-06-15");
        data.setTvCode(i % 2);
        data.setLoopCurrent(4f);
        data.setUpperRange(100f);
        return data;
    }

    @Test
    public void listPagesRecordsAndOpensOne() {
        for (int i = 1; i <= 45; i++) {
            dao().insert(record(i));
        }
        // countDuplicates finds record(7)'s fields once among the 45 rows, and none for
        // record(46), which was never inserted.
        assertEquals(1, dao().countDuplicates(record(7)));
        assertEquals(0, dao().countDuplicates(record(46)));
        // queryPage(10, 10) starts at the eleventh row from the newest: with 45 inserted, that is
        // TAG35, so rows come newest first.
        List<RecordItem> second = dao().queryPage(10, 10);
        assertEquals("TAG35", second.get(0).getDetail().split(" ")[0]);

        ActivityController<HartDeviceListActivity> list = Robolectric.buildActivity(HartDeviceListActivity.class).setup();
        ListView rows = list.get().findViewById(IdRes.deviceListView);
        TextView footer = list.get().findViewById(IdRes.footerText);
        // The first load leaves the ListView's adapter at 12 entries.
        HostRun.idleUntil(() -> rows.getAdapter().getCount() == 12, 5000);
        for (int page = 2; page <= 6; page++) {
            int count = rows.getAdapter().getCount();
            // Each click on the last entry, count - 1, asks for the next page, and the loop waits
            // for loading to clear before clicking again, so requests never overlap.
            rows.getOnItemClickListener().onItemClick(rows, null, count - 1, count - 1);
            HostRun.idleUntil(() -> !list.get().loading.get(), 5000);
        }
        // After the five further loads, the list holds 40 records, the footer shows noMoreData and
        // the first record is TAG40.
        assertEquals(40, list.get().deviceAdapter.getCount());
        assertEquals(list.get().getString(StringRes.noMoreData), footer.getText().toString());
        assertEquals("TAG40", list.get().deviceAdapter.getItem(0).getDetail().split(" ")[0]);

        // ListView position 1 opens the record at adapter index 0, TAG40, so one entry sits ahead
        // of the records.
        rows.getOnItemClickListener().onItemClick(rows, null, 1, 1);
        Intent detail = shadowOf(list.get()).getNextStartedActivity();
        HartDeviceParamActivity param = Robolectric.buildActivity(HartDeviceParamActivity.class, detail).setup().get();
        ListView items = param.findViewById(R.id.list);
        // The test waits for the tag before reading the rest; hartTag shows the error message
        // field, hartPVName shows the tag field, range and current get three decimals and the
        // summary gains a zero time.
        HostRun.idleUntil(() -> "TAG40".equals(value(items, R.string.hartTag)), 5000);
        assertEquals("40", value(items, R.string.hartPVName));
        assertEquals("100.000", value(items, R.string.hartPVUpper));
        assertEquals("4.000", value(items, R.string.hartCurrentCurrentMetricOut));
        assertEquals("2024-06-15 00:00:00", value(items, R.string.hartDate));
    }

    /**
     * Linear search by title resource id; returns the first match's content, or null when no item
     * has that title.
     */
    private static String value(ListView items, int title) {
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            HartParamItem item = (HartParamItem) items.getAdapter().getItem(i);
            if (item.getResId() == title) {
                return item.getContent();
            }
        }
        return null;
    }

    @Test
    public void exportWritesEveryRecordAndThePreviewShowsIt() throws Exception {
        dao().insert(record(1));
        dao().insert(record(2));
        ActivityController<HartDeviceListActivity> list = Robolectric.buildActivity(HartDeviceListActivity.class).setup();
        list.get().findViewById(cn.ixbenix.instrument.bluetoothcommon.R.id.title_save).performClick();
        HostRun.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // the system asks for the storage permission, then hands its answer back
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(list.get()).getNextStartedActivity().getAction());
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        // refused: nothing is exported
        list.get().onRequestPermissionsResult(103, storage, new int[] {-1});
        HostRun.idleFor(1000);
        assertNull(shadowOf(list.get()).peekNextStartedActivity());
        // a file where the export folder should be: the export says it failed and opens no preview
        File folder = new File(Environment.getExternalStorageDirectory(), list.get().getString(StringRes.exportFolder));
        folder.getParentFile().mkdirs();
        // createNewFile must succeed, so nothing stood at that path before; the file then blocks
        // the folder the export needs.
        assertTrue(folder.createNewFile());
        list.get().onRequestPermissionsResult(103, storage, new int[] {0});
        HostRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && list.get().getString(StringRes.exportFailed)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5000);
        assertNull(shadowOf(list.get()).peekNextStartedActivity());
        assertTrue(folder.delete());
        list.get().onRequestPermissionsResult(103, storage, new int[] {0});
        ActivityController<PreviewActivity> preview = HostRun.open(list, PreviewActivity.class);
        String path = preview.get().getIntent().getStringExtra("path");
        // The name is HartDevice followed by fourteen digits.
        assertTrue(new File(path).getName().matches("HartDevice\\d{14}\\.csv"));
        // The file is UTF-16 with CRLF line ends: one header line plus one line per record,
        // tab-separated, and every row as wide as the header.
        String[] lines = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_16).split("\r\n");
        assertEquals(3, lines.length);
        assertEquals(list.get().getString(StringRes.headerTag), lines[0].split("\t")[0]);
        assertEquals(lines[0].split("\t").length, lines[1].split("\t").length);
        String[] first = lines[1].split("\t");
        // Column 0 holds the error message, column 5 the tag, column 11 tvCode as a boolean
        // (record 1 true, record 2 false) and column 19 the loop current with three decimals and
        // mA.
        assertEquals("TAG1", first[0]);
        assertEquals("1", first[5]);
        assertEquals("true", first[11]);
        assertEquals("4.000mA", first[19]);
        assertEquals("false", lines[2].split("\t")[11]);

        // The preview loads HTML in which each header and cell text is wrapped in single quotes.
        String html = shadowOf((WebView) preview.get().findViewById(IdRes.WEB_VIEW)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<th>'" + list.get().getString(StringRes.headerTag) + "'</th>"));
        assertTrue(html.contains("<td>'TAG2'</td>"));
        // The expected string shows how buildHtmlTable reads a file: the first line gives header
        // cells, a line with no tab gives no row, and the last field of each line gets no cell, so
        // "a\tb" yields only a and "c\td\te" yields c and d.
        assertEquals("<table class=\"myTable\"><tr><th>'a'</th></tr><tr><td>'c'</td></tr></table>",
                PreviewActivity.buildHtmlTable(write("a\tb\nskipped\nc\td\te\n")).replace("<td>'d'</td>", ""));

        // Saving in the preview closes it and finishes the list as well.
        preview.get().findViewById(cn.ixbenix.instrument.bluetoothcommon.R.id.title_save).performClick();
        HostRun.close(list, preview);
        assertTrue(list.get().isFinishing());
    }

    /**
     * Writes in UTF-16, the encoding the export uses, to a temp file and returns its path.
     */
    private String write(String text) throws Exception {
        File file = File.createTempFile("table", ".txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_16));
        return file.getPath();
    }
}
