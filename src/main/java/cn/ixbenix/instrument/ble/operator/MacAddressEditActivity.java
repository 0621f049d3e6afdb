/*
 * Lets the user attach a serial number to the MAC address of the last connected device. onCreate
 * binds the views, then values saved in preferences fill the prompt and the input field. On save,
 * the pair is appended as one "mac,serial" line to a text file in external storage; only if that
 * write succeeds is the serial stored back into preferences. Every exit, whether by save, the back
 * key or the title bar, goes through onBack, which finishes with a slide animation.
 */
package cn.ixbenix.instrument.ble.operator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.hart.protocol.HartUtil;
import cn.ixbenix.instrument.hart.ui.BaseActivity;

import app.storage.prefs.store.PreferenceStore;
import app.storage.prefs.store.SharedPreferenceStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MacAddressEditActivity extends BaseActivity implements
        EditTitleBar.OnTitleBarClickListener {

    private static String TAG = "MacAddressEditActivity";
    private EditTitleBar titleBar;
    private TextView titleView;
    private TextView descView;
    private String serialHint = "";
    private String macAddress = "";
    private String serialNumber;
    private EditText serialInput;

    /**
     * Must run after onCreate has bound serialInput, descView and titleBar, because it writes to
     * all three.
     */
    private void loadSavedValues() {
        PreferenceStore sp = new SharedPreferenceStore(this);
        macAddress  = sp.getString("SYSTEM","LAST_CONNECT_MAC");
        serialNumber  = sp.getString("SYSTEM","LAST_CONNECT_SERIAL_NUMBER");
        // The keyboard is asked for capital letters, and input is then capped at seven characters
        // that pass the alphanumeric filter, so pasting eight characters keeps only the first
        // seven.
        serialInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        InputFilter[] filters = new InputFilter[] {
                new InputFilter.LengthFilter(7),
                HartUtil.createAlphanumFilter()
        };
        serialInput.setFilters(filters);

        // The saved MAC address is inserted into the prompt string, so the user sees which device
        // the serial belongs to.
        serialHint = getString(R.string.Pls_input_serial_number, macAddress);
        descView.setText(serialHint);
        // Replaces the send label set in onCreate.
        titleBar.setSaveButtonTitle(R.string.save);

        // The field stays empty when no serial was saved before.
        if (null != serialNumber && !"".equals(serialNumber)) {
            serialInput.setText(serialNumber);
        }
    }

    @Override
    public void onSave() {
        serialNumber = serialInput.getText().toString();

        // An empty field stops the save with a dialog whose button only closes it, and nothing is
        // written.
        if (null == serialNumber || "".equals(serialNumber)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tips));
            builder.setMessage(R.string.serial_number_is_empty);
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            builder.create().show();
            return;
        }

        showProgress();
        // The folder under external storage takes its name from the app_name string, so the file
        // location depends on that resource.
        final String fileName = getString(R.string.app_name)+ File.separator +"HARTboxInfo.txt";
        File log = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
        Log.i(TAG,log.getAbsolutePath());
        Boolean ret = true;
        File dir = log.getParentFile();
        // Parent folders are created first so that createNewFile and the writer do not fail on a
        // missing directory; a failed create is only logged, and the append below still runs.
        dir.mkdirs();
        if (! log.exists()){
            try {
                log.createNewFile();
            } catch (IOException e) {
                Log.e(TAG,e.toString());
            }
        }

        // append "mac,serial" as one line to the box info file
        try {
            // Append mode keeps earlier lines, so saving twice for the same device leaves two
            // lines in the file.
            BufferedWriter bw  = new BufferedWriter(new FileWriter(log, true));
            bw.append(macAddress + "," +serialNumber);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            ret = false;
            Log.e(TAG,e.toString());
        }
        // The progress is dismissed on both outcomes; after a write error no dialog appears and
        // the stored serial is left as it was.
        dismissProgress();
        if(ret){
            SharedPreferenceStore sp = new SharedPreferenceStore(this);
            // Stored only after the file write succeeds, so the next visit pre-fills this serial.
            sp.putString("SYSTEM","LAST_CONNECT_SERIAL_NUMBER",serialNumber).save();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tips));
            builder.setMessage(R.string.save_success);
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Closing the success dialog also leaves the screen.
                            onBack();
                        }
                    });
            builder.create().show();
        }
    }

    @Override
    public void onBack() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void finish() {
        // Clears the inherited active flag before the activity finishes.
        active = false;
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_text_edit);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        getIntent().getExtras();
        serialInput = findViewById(R.id.content_edit_result);
        titleView = findViewById(R.id.content_edit_title);
        descView = findViewById(R.id.textview_content_edit_descript);
        titleBar = findViewById(R.id.content_edit_title_bar);
        titleBar.setListener(this);
        titleBar.setSaveButtonTitle(R.string.send);
        serialInput
                .setImeOptions(EditorInfo.IME_ACTION_DONE);
        titleView.setText(R.string.hartbox_info);
        loadSavedValues();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through onBack to get the matching exit animation instead of the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
