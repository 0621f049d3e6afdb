/*
 * Scans for Bluetooth LE devices and returns the one the user or the target MAC selects. onCreate
 * reads the "rescan" and "findMac" extras and starts a ScanTask. On API 21 and above, the task's
 * onPreExecute starts the scan through BleScanner; below that, it uses startLeScan. The background
 * part only waits about ten seconds or until cancelled, then resets the status. Each sighting goes
 * through onDeviceFound, which stores matching devices by address in foundDevices. A new address
 * returns true, so stopScan runs; it refreshes the list and finishes with the target's details
 * when the target is found and rescan is off. Tapping a row and confirming returns that device
 * instead.
 */
package cn.ixbenix.instrument.hart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixbenix.instrument.bluetooth.common.ui.BaseUIActivity;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * 蓝牙扫描界面
 *
 */
public class actDiscoveryBLE extends BaseUIActivity implements LeScanListener {
	/**
	 * onPreExecute starts discovery on the UI thread, and doInBackground is only a timer that
	 * doesn't itself end the LE scan.
	 */
	private class ScanTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			if (!bluetoothAdapter.isEnabled()) {
				return 1;
			}
			// The timer counts 10000 ms down in 150 ms steps. It runs 67 sleeps (about 10.05 s),
			// because after 66 steps 100 ms remain and the loop still runs. Setting cancelled in
			// onDestroy ends it sooner.
			int tOutMs = 10000; // 10s超时停止
			int stepMs = 150;
			while (tOutMs > 0 && !cancelled) {
				tOutMs -= stepMs;
				SystemClock.sleep(stepMs);
			}
			// Both a timeout and a cancel return 2, which onPostExecute treats as a silent finish.
			return 2;
		}

		@Override
		public void onPostExecute(Integer result) {
			statusText.setText("");
			progressBar.setVisibility(View.INVISIBLE);
			// This cancels classic discovery only. The LE scan started in onPreExecute is stopped
			// elsewhere.
			if (bluetoothAdapter.isDiscovering())
				bluetoothAdapter.cancelDiscovery();
			if (2==result) {
			}else if(1==result) {
				Toast.makeText(actDiscoveryBLE.this, getString(StringRes.BLUETOOTH_OFF_MESSAGE),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			statusText.setText(StringRes.SCANNING_STATUS);
			// On rescan the UI thread sleeps one second before the new scan starts.
			if (rescan) {
				SystemClock.sleep(1000); //休眠1000ms
			}
			startDiscovery();
		}

		@Override
		public void onProgressUpdate(String... msg) {
		}
	}

	/**
	 * Comes from the "rescan" extra. When true, finding the target only shows a hint instead of
	 * returning it.
	 */
	boolean rescan = false;
	/**
	 * When set, onDeviceFound accepts any name and refreshDeviceList also lists otherDevices.
	 */
	boolean showAllDevices = false;
	boolean showFiltered = false;
	private boolean cancelled;		
	private ProgressBar        progressBar;		// 进度条组件
	private BluetoothAdapter   bluetoothAdapter = null;		
	private ListView           deviceList = null;		
	private TextView           statusText;		

	/**
	 * Keyed by device address. Each value map holds RSSI, COD, NAME, BOND and DEVICE_TYPE, and the
	 * map is cleared at the start of every discovery.
	 */
	private Hashtable<String,Hashtable<String,String>> foundDevices = null;
	/**
	 * Has the same shape as foundDevices and is listed only while showAllDevices is set.
	 */
	private Hashtable<String,Hashtable<String,String>> otherDevices = null;
	private ArrayList<HashMap<String, Object>> listData = null;
	private SimpleAdapter listAdapter = null;
	/**
	 * Taken from the "findMac" extra. getTargetMac falls back to the saved MAC when it is null or
	 * empty.
	 */
	private String targetMac = null;

	BleScanner scanner;


	/**
	 * Legacy scan callbacks may arrive off the main thread, so each one is moved to the UI thread,
	 * where foundDevices and the views are changed. BleScanner's fallback path uses this same
	 * callback.
	 */
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte [] scanRecord) {
			actDiscoveryBLE.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean stop = onDeviceFound(device, rssi);
					if (stop) {
						stopScan();
					}
				}
			});
		}
	};

	private void startLegacyScan() {
		Log.i("actDiscoveryBLE", "Build.VERSION.SDK_INT < 21 || mLEScanner==null, use mBT.startLeScan .");
		bluetoothAdapter.startLeScan(leScanCallback);	
	}

	private void startBleScan() {

		// The scanner is created once and reused for rescans. Once it exists, every stop path goes
		// through it.
		if (scanner==null) {
			scanner = new BleScanner(this,bluetoothAdapter);
		}
		scanner.startScan();
	}

	@SuppressLint("NewApi")
	private void startDiscovery() {
		// Resetting the flag lets the new task's wait loop run its full time.
		cancelled = false;
		try {
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
		} catch (Throwable e) {			
		}

		// Clearing keeps a rescan from showing devices from the previous run.
		if (foundDevices == null) {
			foundDevices = new Hashtable<String, Hashtable<String, String>>();
			otherDevices = new Hashtable<String, Hashtable<String, String>>();
		} else {
			foundDevices.clear();
			otherDevices.clear();
		}
		int sdkInt = android.os.Build.VERSION.SDK_INT;
		Log.i("actDiscoveryBLE", "======Build.VERSION:"+sdkInt);
		if (sdkInt>=Build.VERSION_CODES.LOLLIPOP /*21*/ ) {
			startBleScan();
		} else {
			startLegacyScan();	
		}
		// Shows the now-empty list at once, before any result arrives.
		refreshDeviceList();
	}
	/**
	 * Errors are logged and swallowed so the confirm dialog can still return its result.
	 */
	private void stopBluetoothScan() {
		try {
			if (scanner!=null) {
				scanner.stopScan();
			} else 
				bluetoothAdapter.stopLeScan(leScanCallback);
		}catch(Exception e) {
			Log.e("actDiscoveryBLE", "stopBluetoothScan error ", e);
		}catch(Throwable e) {
			Log.e("actDiscoveryBLE", "stopBluetoothScan error ", e);
		}
	}

	/**
	 * Strings that aren't whole integers are returned unchanged, and integers map to labels by
	 * BluetoothDevice type. Classic and any unlisted value share the unknown label. Example: "abc"
	 * stays "abc", while "-1" (the value onDeviceFound stores) gives the unknown label.
	 */
	private String deviceTypeName(String strDeviceType)
	{
		String strReturn = strDeviceType;
		int nDeviceType = 0;
		if (Pattern.compile("^[-\\+]?[\\d]+$").matcher(strDeviceType).matches())
		{
			nDeviceType = Integer.valueOf(strDeviceType);
		}
		else
		{
			return strReturn;
		}
		switch (nDeviceType)
		{
			case BluetoothDevice.DEVICE_TYPE_CLASSIC:
				strReturn = getString(StringRes.DEVICE_TYPE_UNKNOWN);
				break;
			case BluetoothDevice.DEVICE_TYPE_LE:
				strReturn = getString(StringRes.DEVICE_TYPE_SECOND);
				break;
			case BluetoothDevice.DEVICE_TYPE_DUAL:
				strReturn = getString(StringRes.DEVICE_TYPE_THIRD);
				break;
			default:
				strReturn = getString(StringRes.DEVICE_TYPE_UNKNOWN);
				break;
		}
		return strReturn;
	}

	@Override
	public BluetoothAdapter.LeScanCallback getScanCallback() {
		return leScanCallback;
	}

	@Override
	public void stopScan() {
		// This runs after every new device is reported, so the list is rebuilt each time.
		refreshDeviceList();
		String foundMac = getTargetMac();
		if (foundMac!=null && foundDevices.containsKey(foundMac)) {
			Intent data = new Intent();
			Hashtable<String, String> selected = foundDevices.get(foundMac);

			data.putExtra("MAC", foundMac);
			data.putExtra("RSSI", selected.get("RSSI"));
			data.putExtra("NAME", selected.get("NAME"));
			data.putExtra("COD",  selected.get("COD") );
			data.putExtra("BOND", selected.get("BOND"));
			data.putExtra("DEVICE_TYPE", this.deviceTypeName(selected.get("DEVICE_TYPE")));

			// Without rescan the target is returned at once. With rescan the page stays open and
			// shows the completion hint.
			if (!rescan) {
				if (bluetoothAdapter.isDiscovering())
					bluetoothAdapter.cancelDiscovery();
				setResult(Activity.RESULT_OK, data);
				finish();				
			} else {
				statusText.setText(StringRes.SCAN_COMPLETE_HINT);
			}

		}else if (foundDevices.size()>0) {
			//update statusText
			String status = String.format("%s%s" , getString(StringRes.SCANNING_STATUS),
					getString(StringRes.SCAN_FOUND_SUFFIX));
			// Without a target match, any found device only appends the found suffix to the
			// scanning status.
			statusText.setText(status);
		}
	}

	@Override
	public boolean onDeviceFound(BluetoothDevice device, int rssi){
		boolean stop = false;
		Hashtable<String, String> devMap = new Hashtable<String, String>();
		String devName =  null;
		if (device!=null && device.getName()!=null)
			devName = device.getName();
		// Devices that report no name are matched and shown by their address.
		if (devName==null) {
			devName = device.getAddress();
		}
		// Matching is done on the lowercase name. In simulated mode only names starting with "ivs"
		// or "ny-" are accepted.
		String lowerName = devName.toLowerCase();
		boolean bFound = false;
		if (HartApplication.getInstance().isSimulated()) {
			bFound = lowerName.startsWith("ivs") ||
					lowerName.startsWith("ny-") ||
					showAllDevices;
		} else {
			bFound = HartApplication.getInstance().isSupportedDevice(lowerName)|| showAllDevices;
		}
		if (bFound) {
			devMap.put("RSSI", "" + rssi);
			// The COD key holds the device address.
			devMap.put("COD", device.getAddress());
			devMap.put("NAME",devName);

			String foundMac = this.getTargetMac();
			// BOND marks whether this device is the target, not its pairing state.
			// equalsIgnoreCase returns false when no target MAC is known.
			boolean bonded = device.getAddress().equalsIgnoreCase(foundMac);
			
			devMap.put("BOND", bonded?getString(StringRes.BONDED_LABEL):"");
			// Every entry gets "-1", so deviceTypeName always gives these entries the unknown
			// label.
			devMap.put("DEVICE_TYPE", "-1");

			String key = device.getAddress();
			// Only the first sighting of an address returns true and is stored. Later sightings
			// return false and keep the first RSSI. Example: two advertisements from one device
			// trigger stopScan once.
			stop = !foundDevices.containsKey(key);
			if (stop) {
				foundDevices.put(key, devMap);
			}
		}
		return stop;
	}


	/**
	 * A non-empty "findMac" extra takes precedence over the MAC saved in the application.
	 */
	public String getTargetMac() {
		if (targetMac!=null && !targetMac.equals("")) {
			return targetMac;
		}
		return HartApplication.getInstance().getSavedMac();
	}
	//刷新列表
	protected void refreshDeviceList() {
		if (listData == null)
			listData = new ArrayList<HashMap<String, Object>>();
		// The adapter is created once over listData. Later calls rebuild listData in place so the
		// same adapter picks up the change.
		if (listAdapter == null) {
			listAdapter = new SimpleAdapter(this,
					listData, LayoutRes.LAYOUT_DEVICE_ITEM,new String[] { "NAME",
					"MAC", "BOND" }, new int[] {IdRes.NAME_TEXT, IdRes.MAC_TEXT,
					IdRes.BOND_TEXT});
			deviceList.setAdapter(listAdapter);
		}
		listData.clear();
		
		// Hashtable enumeration has no defined order, so rows are not in discovery order.
		Enumeration<String> keys = foundDevices.keys();
		while (keys.hasMoreElements()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String mac = keys.nextElement();
			map.put("MAC", mac);
			map.put("NAME", foundDevices.get(mac).get("NAME"));
			map.put("RSSI", foundDevices.get(mac).get("RSSI"));
			map.put("COD", foundDevices.get(mac).get("COD"));
			map.put("BOND", foundDevices.get(mac).get("BOND"));
			String strDeviceTypeTemp = foundDevices.get(mac).get("DEVICE_TYPE");
					map.put("DEVICE_TYPE", this.deviceTypeName(strDeviceTypeTemp));
			listData.add(map);
		}
		if (showAllDevices) {
			keys = otherDevices.keys();
			while (keys.hasMoreElements()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				String mac = keys.nextElement();
				map.put("MAC", mac);
				map.put("NAME", otherDevices.get(mac).get("NAME"));
				map.put("RSSI", otherDevices.get(mac).get("RSSI"));
				map.put("COD", otherDevices.get(mac).get("COD"));
				map.put("BOND", otherDevices.get(mac).get("BOND"));
				String strDeviceTypeTemp = otherDevices.get(mac).get("DEVICE_TYPE");
						map.put("DEVICE_TYPE", this.deviceTypeName(strDeviceTypeTemp));
				listData.add(map);
			}
		}
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.LAYOUT_DISCOVERY);
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry extras, since getExtras is used without a null check.
		rescan = bundle.getBoolean("rescan", false);
		targetMac = bundle.getString("findMac");
		super.enableBackNavigation();
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = manager.getAdapter();
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "BLE not supported", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		this.deviceList = (ListView) this.findViewById(IdRes.DEVICE_LIST); 
		// The tapped row's own text views supply the name, bond and MAC. The header spacer shifts
		// positions by one, so this doesn't depend on the row position.
		this.deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
			{
				TextView textName = (TextView) v.findViewById(IdRes.NAME_TEXT);                        
				String name = textName.getText().toString();
				TextView textBind = (TextView) v.findViewById(IdRes.BOND_TEXT);                        
				String bonded = textBind.getText().toString();
				TextView textMac = (TextView) v.findViewById(IdRes.MAC_TEXT);                        
				final String mac = textMac.getText().toString();
				final String fName = name; 
				final String fBonded = bonded;
				AlertDialog.Builder builder = new AlertDialog.Builder(actDiscoveryBLE.this);
				builder.setTitle(StringRes.DIALOG_TITLE_CONFIRM);
				builder.setMessage(actDiscoveryBLE.this.getString(StringRes.DIALOG_MESSAGE_CONFIRM, name));
				builder.setCancelable(true);
				builder.setNegativeButton(StringRes.DIALOG_CANCEL,  new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.setPositiveButton(StringRes.DIALOG_OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						actDiscoveryBLE.this.stopBluetoothScan();
						Intent data = new Intent();
						data.putExtra("MAC", mac);
						data.putExtra("NAME", fName);
						data.putExtra("BOND", fBonded);

						// The result stays canceled when the MAC is in neither map.
						int resultCode = Activity.RESULT_CANCELED;
						String strMac = mac;
						// The MAC text shown in the row is the exact key used for lookups in both
						// maps.
						if (actDiscoveryBLE.this.foundDevices.containsKey(strMac)) {
							data.putExtra("RSSI", actDiscoveryBLE.this.foundDevices.get(strMac).get("RSSI"));
							data.putExtra("COD", actDiscoveryBLE.this.foundDevices.get(strMac).get("COD"));
							String strDeviceTypeTemp = actDiscoveryBLE.this.foundDevices.get(strMac).get("DEVICE_TYPE");
							strDeviceTypeTemp = actDiscoveryBLE.this.deviceTypeName(strDeviceTypeTemp);
							data.putExtra("DEVICE_TYPE", strDeviceTypeTemp);
							resultCode = Activity.RESULT_OK; 
						} else {
							if (actDiscoveryBLE.this.otherDevices.containsKey(strMac)) {
								data.putExtra("RSSI", actDiscoveryBLE.this.otherDevices.get(strMac).get("RSSI"));
								data.putExtra("COD", actDiscoveryBLE.this.otherDevices.get(strMac).get("COD"));
								String strDeviceTypeTemp = actDiscoveryBLE.this.otherDevices.get(strMac).get("DEVICE_TYPE");
								strDeviceTypeTemp = actDiscoveryBLE.this.deviceTypeName(strDeviceTypeTemp);
								data.putExtra("DEVICE_TYPE", strDeviceTypeTemp);
								resultCode = Activity.RESULT_OK; 
							} else {
								Log.e("actDiscoveryBLE", "Unable found  mac in the mhtFDS or other_mhtFDS.");
							}
						}
						actDiscoveryBLE.this.setResult(resultCode, data);
						actDiscoveryBLE.this.finish();
					}
				});
				builder.show();
			}
		});
		LayoutInflater inflater = LayoutInflater.from(this); 
		// Header and footer are inflated separately because a view can be attached to the list
		// only once.
		View header_footer = inflater.inflate(LayoutRes.LAYOUT_LIST_SPACER, null);
		// Header and footer are spacers, not rows, so they take no taps.
		this.deviceList.addHeaderView(header_footer, null, false);
		inflater = LayoutInflater.from(this);
		header_footer = inflater.inflate(LayoutRes.LAYOUT_LIST_SPACER, null);
		this.deviceList.addFooterView(header_footer, null, false);

		statusText = (TextView) findViewById(IdRes.STATUS_TEXT);

		this.progressBar = (ProgressBar) findViewById(IdRes.PROGRESS_BAR);
		progressBar.setVisibility(View.INVISIBLE);
		// The first scan starts automatically when the page opens.
		new ScanTask().execute(new String[]{""});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.discoveryMenu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting the flag ends the running task's wait loop. The scan is then stopped through
		// whichever path started it.
		cancelled = true;
		if (scanner!=null) {
			scanner.stopScan();
		} else if (bluetoothAdapter != null)
			bluetoothAdapter.stopLeScan(leScanCallback);
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret=false;
		int id = item.getItemId();
		if (id==IdRes.MENU_RESCAN) {
			// Each rescan runs a new task, and startDiscovery clears the earlier results.
			new ScanTask().execute(new String[]{""});
			ret=true;
		}else if (id==android.R.id.home) {
			//back
			setResult(Activity.RESULT_CANCELED);
			finish();
			ret=true;
		}else if (id == IdRes.MENU_SHOW_ALL) {
			boolean checked = item.isChecked();
			item.setChecked(!checked);
			// The toggle only affects devices seen from now on, since devices rejected earlier
			// were never stored.
			showAllDevices = !checked;
			refreshDeviceList();
			ret = true;
		} else if (id == IdRes.MENU_SHOW_FILTERED) {
			boolean checked = item.isChecked();
			item.setChecked(!checked);
			showFiltered = !checked;
			refreshDeviceList();
			ret = true;
		}else {
			ret =super.onMenuItemSelected(featureId, item);
		}
		return ret;
	}
}
