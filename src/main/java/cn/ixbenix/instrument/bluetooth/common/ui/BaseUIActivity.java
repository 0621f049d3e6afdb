/*
 * Base activity that checks once, when it is built, whether Bluetooth is on, gives subclasses
 * action-bar back navigation, and reads raw resources as text.
 */
package cn.ixbenix.instrument.bluetooth.common.ui;

import android.app.Activity;

import cn.ixbenix.instrument.bluetooth.common.util.BaseUIUtil;
import cn.ixbenix.instrument.bluetoothcommon.BluetoothManager2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BaseUIActivity extends Activity {
	
	protected boolean bluetoothEnabled;
	
	public BaseUIActivity() {
		super();
	    bluetoothEnabled = BluetoothManager2.getInstance().isBluetoothEnabled();
	}

	protected void enableBackNavigation() {
		BaseUIUtil.enabledBack(this);
	}
 
	public String readRawResource (int res_id) {
		InputStream is = getResources().openRawResource (res_id);
		ByteArrayOutputStream btstream = new ByteArrayOutputStream();
		int i;
		try {
			// Copies the resource one byte at a time until read returns -1, then decodes it with
			// the platform default charset and trims it; an IOException yields null.
			i = is.read();
			while (i != -1) {
				btstream.write(i);
				i = is.read();
			}
			is.close();
		} catch (IOException e) {
			return null;
		}
		return btstream.toString().trim();
	}
	
}
