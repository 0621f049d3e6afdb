/*
 * Drives the connect screen on top of BaseBluetoothActivity. onCreate binds the screen's views and
 * the shared BluetoothManager2 link into the base class fields, then asks for Bluetooth to be on.
 * The base class calls back into this class: onReconnect opens the box list under request 1.
 * onConnected opens the main menu under request 6. onOptionalAction starts the flavour's launch
 * screen.
 */
package cn.ixbenix.instrument.ble.operator;

import android.content.Intent;
import android.os.Bundle;

import cn.ixbenix.instrument.bluetoothcommon.BaseBluetoothActivity;
import cn.ixbenix.instrument.bluetoothcommon.BluetoothManager2;
import cn.ixbenix.instrument.hart.HartApplication;
import cn.ixbenix.instrument.hart.actDiscoveryBLE;

/**
 * The launcher: picks a HART box (request 1), connects to it and opens the main menu (request 6).
 */
public class ConnectActivity extends BaseBluetoothActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
		// BluetoothManager2.getInstance() is null until HartApplication.onCreate has run init.
		connection = BluetoothManager2.getInstance();
		// The lookups come after setContentView, because before it findViewById finds nothing.
		deviceNameView = findViewById(R.id.device_name);
		statusView = findViewById(R.id.status_text);
		stateImage = findViewById(R.id.state_image);
		progressIcon = findViewById(R.id.progress_icon);
		connButton = findViewById(R.id.conn_button);
		actionView = findViewById(R.id.scan_button);
		cancelView = findViewById(R.id.cancel_button);
		optionalView = findViewById(R.id.about_button);
		actionView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		optionalView.setOnClickListener(this);
		showDeviceName();
		updateConnectButton(false);
		// The status line shows either the prompt to pick a box or the Bluetooth-off message,
		// chosen from the base class flag.
		statusView.setText(bluetoothEnabled ? R.string.select_box : R.string.bluetooth_off);
		toggleBluetooth(true);
	}

	@Override
	public void onConnected(String name, String address) {
		startActivityForResult(new Intent(this, RMainMenuActivity.class), 6);
	}

	@Override
	public void onConnectFailed(String name, String address) {
	}

	/** Opens the box list; a box connected before is taken as soon as it is seen. */
	@Override
	public void onReconnect() {
		Intent intent = new Intent(this, actDiscoveryBLE.class);
		// Passes rescan as false to the box list.
		intent.putExtra("rescan", false);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onOptionalAction() {
		// Uses the intent built by HartApplication.buildLaunchIntent, which targets
		// getMainActivityClass.
		startActivity(HartApplication.getInstance().buildLaunchIntent(this));
	}
}
