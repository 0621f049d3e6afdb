/*
 * Shows a read-only list of parameters for one stored HART device record. onCreate flattens four
 * static row groups into items through loadItems and hands that list to a ParamItemAdapter. It
 * then starts LoadRecordTask, which fetches the record chosen by the intent's recordId through
 * HartDeviceDao off the UI thread. When the task finishes, bindDeviceData writes each row's value
 * or switch state from the record and asks the adapter to redraw. The row objects are static, so
 * every instance of this screen fills and shows the same HartParamItem objects.
 */
package cn.ixbenix.instrument.hart;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.hart.db.HartDeviceDao;
import cn.ixbenix.instrument.hart.db.HartDeviceData;
import cn.ixbenix.instrument.hart.param.HartParamItem;
import cn.ixbenix.instrument.hart.param.ParamItemAdapter;
import cn.ixbenix.instrument.hart.ui.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class HartDeviceParamActivity extends BaseActivity implements EditTitleBar.OnTitleBarClickListener, AdapterView.OnItemClickListener {
    /**
     * Rows in display order: this header group, then configItems and measureItems, each led by a
     * separator, then footerItems. bindDeviceData finds a row by its string resource id, not by
     * its position, so reordering these arrays changes only the layout.
     */
    static HartParamItem headerItems[] = {
                    HartParamItem.createTitleItem(R.drawable.ic_hart_error,R.string.hartDevice, true),
                    HartParamItem.createTitleItem(R.drawable.ic_hart_tag,R.string.hartTag, true),
                    HartParamItem.createTitleItem(R.drawable.ic_hart_pv,R.string.hartFrame, true),
                    HartParamItem.createTitleItem(R.drawable.ic_hart_basic,R.string.hartDescriptor, true),
                    HartParamItem.createTitleItem(R.drawable.ic_hart_frame,R.string.hartPVName, true),
                    HartParamItem.createSwitchItem(R.drawable.ic_hart_status, R.string.hartStatus, false),
                    HartParamItem.createTitleItem(R.drawable.ic_hart_journal,R.string.hartStatusContent, true),
                    HartParamItem.createTitleItem(R.drawable.ic_hart_comment,R.string.hartJournalContent, true),
            };
    static HartParamItem configItems[]={
            HartParamItem.createSeparator(R.string.hartDevItem1),
                HartParamItem.createTitleItem(R.drawable.ic_hart_display, R.string.hartPVDisplay, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_unit, R.string.hartPVUnit, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_qv, R.string.hartPVUpper, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_upper, R.string.hartPVLower, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_damp, R.string.hartPVDamp, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_error, R.string.hartFactor, true)
    };
    static HartParamItem measureItems[]={
            HartParamItem.createSeparator(R.string.hartDevItem2),
                HartParamItem.createTitleItem(R.drawable.ic_hart_pv, R.string.hartQVUpper, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_sensor, R.string.hartSensorType, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_sv, R.string.hartPV, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_tv, R.string.hartSV, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_measure, R.string.hartTV, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_value, R.string.hartQV, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_diag, R.string.hartTemperature, true)
        };
    static HartParamItem footerItems[]={
                HartParamItem.createTitleItem(R.drawable.ic_hart_current, R.string.hartCurrentCurrentMetricOut, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_basic, R.string.hartJournal, true),
                HartParamItem.createTitleItem(R.drawable.ic_hart_frame,R.string.hartDate, true)
    };
    private EditTitleBar titleBar;
    private ListView listView;
    /**
     * The same list object is passed to the adapter, so values set on its items appear after
     * notifyDataSetChanged without rebuilding the adapter.
     */
    private List<HartParamItem> items = new ArrayList<>();
    /**
     * Set from the intent in onCreate and read by LoadRecordTask on its worker thread; it holds -1
     * only until onCreate runs.
     */
    private int recordId = -1;
    ParamItemAdapter adapter;
    /**
     * Appends the four groups in order only when the list is empty, so a second call adds no
     * duplicate rows. It must run before the adapter is created in onCreate.
     */
    private void loadItems() {
        if (items.isEmpty()) {
            for (int i = 0; i < headerItems.length; i++) {
                items.add(headerItems[i]);
            }
            for (int i = 0; i < configItems.length; i++) {
                items.add(configItems[i]);
            }
            for (int i = 0; i < measureItems.length; i++) {
                items.add(measureItems[i]);
            }
            for (int i = 0; i < footerItems.length; i++) {
                items.add(footerItems[i]);
            }
        }
    }

    @Override
    public void onSave(){
    }

    @Override
    public void onBack() {
        finish();
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Runs on the UI thread from LoadRecordTask.onPostExecute. Each row's resource id picks the
     * record field to show. Numeric fields are formatted with three decimals in the default
     * locale, so 12.34567 becomes "12.346". Rows whose id matches no case keep whatever value they
     * had. A null record fails with a NullPointerException at the first matched row.
     */
    public void bindDeviceData(HartDeviceData data) {
        String value = null;
        for (HartParamItem item : items) {
            if (item.getResId() == R.string.hartPVDisplay) {
                value = data.getPvDisplay();
            } else if (item.getResId() == R.string.hartPVUnit) {
                value = data.getPvUnit();
            } else if (item.getResId() == R.string.hartPVUpper) {
                value = String.format("%.3f", data.getPvUpper());
            } else if (item.getResId() == R.string.hartPVLower) {
                value = String.format("%.3f", data.getPvLower());
            } else if (item.getResId() == R.string.hartPVDamp) {
                value = String.format("%.3f", data.getPvDamp());
            } else if (item.getResId() == R.string.hartSensorType) {
                value = data.getSensorType();
            } else if (item.getResId() == R.string.hartPV) {
                value = String.format("%.3f", data.getPv());
            } else if (item.getResId() == R.string.hartSV) {
                value = String.format("%.3f", data.getSv());
            } else if (item.getResId() == R.string.hartTV) {
                value = String.format("%.3f", data.getTv());
            } else if (item.getResId() == R.string.hartQV) {
                value = data.getQv();
            } else if (item.getResId() == R.string.hartTemperature) {
                value = data.getTemperature();
            } else if (item.getResId() == R.string.hartCurrentCurrentMetricOut) {
                value = data.getCurrentOut();
            } else if (item.getResId() == R.string.hartFactor) {
                value = data.getFactor();
            } else if (item.getResId() == R.string.hartFrame) {
                value = data.getFrame();
            } else if (item.getResId() == R.string.hartDevice) {
                value = data.getDevice();
            } else if (item.getResId() == R.string.hartTag) {
                value = data.getTag();
            } else if (item.getResId() == R.string.hartPVName) {
                value = data.getPvName();
            } else if (item.getResId() == R.string.hartDescriptor) {
                value = data.getDescriptor();
            } else if (item.getResId() == R.string.hartStatus) {
                // the status row shows a switch instead of a text value
                item.setChecked(data.getStatus() > 0);
                // Skipping setValue keeps the status row from receiving the text left in value by
                // the previous row.
                continue;
            } else if (item.getResId() == R.string.hartStatusContent) {
                value = data.getStatusContent();
            } else if (item.getResId() == R.string.hartJournalContent) {
                value = data.getJournalContent();
            } else if (item.getResId() == R.string.hartQVUpper) {
                value = String.format("%.3f", data.getQvUpper());
            } else if (item.getResId() == R.string.hartJournal) {
                // Builds five "label:value;" pairs from the diagnostic flags and codes, for
                // example "<fault flag label>:3;<fault code label>:0;" and so on, with labels
                // taken from string resources.
                StringBuffer comment = new StringBuffer();
                comment.append(getString(R.string.hartHDiagFaultFlag)+":").append(data.getFaultFlag()).append(";");
                comment.append(getString(R.string.hartHDiagFaultCode)+":").append(data.getFaultCode()).append(";");
                comment.append(getString(R.string.hartHDiagStatusFlag)+":").append(data.getStatusFlag()).append(";");
                comment.append(getString(R.string.hartHDiagStatusCode)+":").append(data.getStatusCode()).append(";");
                comment.append(getString(R.string.hartHDiagSensorFlag)+":").append(data.getSensorFlag()).append(";");
                value = comment.toString();
            } else if (item.getResId() == R.string.hartDate) {
                // Formats the record's date as year-month-day and hours:minutes:seconds on a
                // 24-hour clock, in the default time zone.
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(data.getDate());
            } else {
                // Without this continue, setValue would receive the value left from the previous
                // row.
                continue;
            }
            item.setValue(value);
        }
        // A single refresh after every row has been updated.
        adapter.notifyDataSetChanged();
    }

    /**
     * Called from LoadRecordTask.doInBackground, so the database lookup stays off the UI thread.
     */
    public HartDeviceData loadRecord(int recordId) {
        return HartDeviceDao.getInstance(this).getRecord(recordId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hart_param);
        titleBar = (EditTitleBar) findViewById(R.id.titlebar);
        titleBar.setListener(this);
        titleBar.hideSaveButton();
        Bundle bundle = this.getIntent().getExtras();
        // Expects the starting intent to carry extras; getInt yields 0 when the recordId key is
        // absent.
        recordId = bundle.getInt("recordId");
        listView = (ListView) findViewById(R.id.list);
        // Must come before the adapter is built, because the adapter is given this list.
        loadItems();
        adapter=new ParamItemAdapter(HartDeviceParamActivity.this, 0, 0, items);
        listView.setAdapter(adapter);
        // Started last, so the adapter already exists when onPostExecute calls bindDeviceData.
        new LoadRecordTask(this).execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key exits the same way as onBack, with the zoom transition; returning true
        // stops the default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Non-static inner task: reads the activity's current recordId in the background and binds the
     * result on the UI thread.
     */
    private class LoadRecordTask extends AsyncTask<Void, Void, HartDeviceData> {
        private Activity activity;

        private LoadRecordTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected HartDeviceData doInBackground(Void... params) {
            return loadRecord(recordId);
        }

        @Override
        protected void onPostExecute(HartDeviceData data) {
            bindDeviceData(data);
            super.onPostExecute(data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
