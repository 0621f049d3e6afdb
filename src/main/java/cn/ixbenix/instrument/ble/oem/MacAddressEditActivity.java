/*
 * Lets the user attach a serial number to the last connected device address and appends that pair
 * to a text file on external storage. onCreate binds the views and the title bar listener, then
 * loadLastConnectInfo reads the last address and serial from the SYSTEM preferences, sets the
 * input filters and prefills the field. onSave checks the field and appends an address,serial line
 * to HARTboxInfo.txt in a folder named after the app. On success it stores the serial back to
 * preferences and shows a dialog whose OK button closes the screen.
 */
package cn.ixbenix.instrument.ble.oem;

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

import cn.ixbenix.instrument.ble.operator.R;
import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.hart.protocol.HartUtil;
import cn.ixbenix.instrument.hart.ui.BaseActivity;

import app.storage.prefs.store.SharedPreferenceStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MacAddressEditActivity extends BaseActivity implements EditTitleBar.OnTitleBarClickListener {
    private EditText serialInput;
    private EditTitleBar titleBar;
    private String hint = "";
    private TextView titleView;
    private TextView descriptView;
    /**
     * Filled from preferences in loadLastConnectInfo, shown in the description and written before
     * the serial on each file line.
     */
    private String macAddress = "";
    private String serialNumber;

    private static String TAG = "MacAddressEditActivity";
    @Override
    public void finish(){
        // Clears the active flag inherited from BaseActivity before the normal finish.
        this.active = false;
        super.finish();
    }

    /**
     * Must run after onCreate has found serialInput, descriptView and titleBar, because it uses
     * all three.
     */
    private void loadLastConnectInfo(){
        SharedPreferenceStore sp = new SharedPreferenceStore(this);
        macAddress = sp.getString("SYSTEM", "LAST_CONNECT_MAC");
        serialNumber = sp.getString("SYSTEM", "LAST_CONNECT_SERIAL_NUMBER");
        serialInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);//大写
        InputFilter[] filters = new InputFilter[2];
        // Serial numbers are capped at 7 characters, and HartUtil.createAlphanumFilter() also
        // checks each entry.
        filters[0] = new InputFilter.LengthFilter(7);
        filters[1] = HartUtil.createAlphanumFilter();
        serialInput.setFilters(filters);
        // The format string receives the last connected address, so the description names the
        // device being labelled.
        hint = getString(R.string.Pls_input_serial_number,macAddress);
        descriptView.setText(hint);
        // Replaces the send label set in onCreate, so the button reads save once loading is done.
        titleBar.setSaveButtonTitle(R.string.save);
        // Only a non-empty stored serial is prefilled; otherwise the field stays blank.
        if(serialNumber!=null && !serialNumber.isEmpty()){
            serialInput.setText(serialNumber);
        }
    }

    @Override
    public void onSave() {
        // The input filters limit this text to 7 characters, so each stored line holds the
        // address, a comma and at most 7 characters.
        serialNumber = serialInput.getText().toString();
        if(serialNumber!=null && !serialNumber.isEmpty()){
            showProgress();
            boolean result = true;
            // The path is relative to the external storage root; with an app name X the file is
            // <root>/X/HARTboxInfo.txt.
            String fileName = getString(R.string.app_name) + File.separator + "HARTboxInfo.txt";
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName);
            Log.i(TAG, f.getAbsolutePath());
            // Creates the app-named folder so the file creation and the writer below have a parent
            // directory.
            f.getParentFile().mkdirs();
            if (!f.exists()) {//文件不存在时，创建文件
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(f, true)); /* true是不覆盖 */
                // Every successful save adds one line, e.g. address A and serial 1234567 give
                // A,1234567, and earlier lines for the same address are kept.
                writer.append(macAddress+ "," + serialNumber);
                writer.newLine();
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                result = false;
            }
            // The progress indicator is dismissed whether or not the write succeeded.
            dismissProgress();

            // The serial is stored in the preferences only after the file write succeeds; on failure no
            // dialog appears and the screen stays open.
            if (result) {
                SharedPreferenceStore sp = new SharedPreferenceStore(this);
                sp.putString("SYSTEM", "LAST_CONNECT_SERIAL_NUMBER", serialNumber);
                sp.save();

                AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
                exitDialog.setTitle(getString(R.string.tips));
                exitDialog.setMessage(R.string.save_success);
                exitDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK closes the screen through onBack, so it uses the same slide animation
                        // as the back key.
                        onBack();
                    }
                });
                exitDialog.create().show();
            }
        }else{
            // An empty field skips the file and the preferences and only warns; the empty OK
            // handler leaves the user on this screen.
            AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
            exitDialog.setTitle(getString(R.string.tips));
            exitDialog.setMessage(R.string.serial_number_is_empty);
            exitDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            exitDialog.create().show();
        }
    }

    @Override
    public void onBack(){
        finish();
        // Applied after finish so the closing screen slides out with the left_in and right_out
        // animations.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_text_edit);
        // Shows the soft keyboard on entry so the serial can be typed at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        getIntent().getExtras();
        serialInput = (EditText) findViewById(R.id.content_edit_result);
        titleView = (TextView)findViewById(R.id.content_edit_title);
        descriptView = (TextView)findViewById(R.id.textview_content_edit_descript);
        titleBar = (EditTitleBar) findViewById(R.id.content_edit_title_bar);
        titleBar.setListener(this);
        titleBar.setSaveButtonTitle(R.string.send);
        // The keyboard offers a Done action instead of a newline.
        serialInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        titleView.setText(R.string.hartbox_info);

        // Runs last because it needs every view found above.
        loadLastConnectInfo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key closes the screen the same way as onBack and is consumed; other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
