/*
 * Runs a Bluetooth LE scan on behalf of a LeScanListener and reports each device and RSSI to its
 * onDeviceFound. startScan builds one service-UUID filter per ServiceUuid value and scans in
 * balanced mode on the adapter's BluetoothLeScanner. If the adapter gives no LE scanner, it falls
 * back to adapter.startLeScan with the listener's own callback, and that path has no filters.
 * Whenever onDeviceFound returns true, the listener's stopScan is called. stopScan picks its stop
 * call from the leScanner field that startScan set.
 */
package cn.ixbenix.instrument.hart;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.Log;

import ble.uuid.ServiceUuid;

import java.util.ArrayList;
import java.util.List;

public class BleScanner {

	private static String TAG = "BLEScanner21";
	/**
	 * Receives every found device, decides whether stopScan is triggered, and supplies the
	 * callback used on the fallback path.
	 */
	LeScanListener listener;
	/**
	 * Stays null until startScan runs, and also when the adapter has no LE scanner; stopScan then
	 * takes the legacy stop path.
	 */
	BluetoothLeScanner leScanner = null;
	BluetoothAdapter adapter;

	public BleScanner(LeScanListener listenerObj, BluetoothAdapter adapter) {
		this.listener = listenerObj;
		this.adapter = adapter;
	}

	/**
	 * One instance is shared by startScan and stopScan, because the scanner stops only the scan
	 * registered with that same callback.
	 */
	private ScanCallback callback = new ScanCallback() {
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			// Every result in a batch is still reported after one of them asks to stop, and
			// stopScan is called at most once, after the loop.
			boolean stop = false;
			for (ScanResult result : results) {
				BluetoothDevice device = result.getDevice();
				if (listener.onDeviceFound(device, result.getRssi()))
					stop = true;
			}
			if (stop)
				listener.stopScan();
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e("Scan Failed", "Error Code: " + errorCode);
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			boolean ret = listener.onDeviceFound(device, result.getRssi());
			if (ret)
				listener.stopScan();
		}
	};

	@SuppressLint("NewApi")
	public void startScan() {

		List<ScanFilter> filters = null;
		filters = new ArrayList<ScanFilter>();
		ServiceUuid[] uuids = ServiceUuid.values();
		for (ServiceUuid uuid : uuids) {
			Log.i(TAG,"Build.VERSION.SDK_INT > 21 filter: ."+uuid.getPrimaryUuid());
			ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid.getPrimaryUuid())).build();
			filters.add(filter);
		}

		leScanner =  adapter.getBluetoothLeScanner();
		ScanSettings settings = new ScanSettings.Builder()
		.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
		.build();

		// Without an LE scanner the service-UUID filters built above are not applied.
		if (leScanner==null) {
			Log.i(TAG,"Build.VERSION.SDK_INT < 21 || mLEScanner==null, use mBT.startLeScan .");
			adapter.startLeScan(listener.getScanCallback());

		} else {
			leScanner.startScan(filters, settings, callback);
		}
	}

	public void stopScan() {
		if (leScanner==null) {
			Log.i(TAG,"Build.VERSION.SDK_INT < 21 || mLEScanner==null, use mBT.stopLeScan .");
			adapter.stopLeScan(listener.getScanCallback());
		} else {
			leScanner.stopScan(callback);
		}	
	}

}
