/*
 * Pairs the platform LeScanCallback with a way to stop the scan and a per-device handler whose
 * return value asks the scan to stop.
 */
package cn.ixbenix.instrument.hart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Receives the devices a BleScanner finds.
 */
public interface LeScanListener {
	BluetoothAdapter.LeScanCallback getScanCallback();

	void stopScan();

	/** Returns true when the scan should be asked to stop. */
	boolean onDeviceFound(BluetoothDevice device, int rssi);
}
