/*
 * Abstract screen that takes the device chosen in a picker, pairs with it when needed and connects
 * to it through BluetoothManager2, while it drives a status line, a spinner and the connect and
 * pair buttons. A device-selection result starts ConnectTask directly or starts PairTask, and
 * PairTask starts ConnectTask when it succeeds. The chosen device's details live in the static
 * deviceInfo table. connection and the status, name, progress, state, cancel and action views must
 * be assigned before these paths run, and subclasses get outcomes through onConnected,
 * onConnectFailed, onReconnect and onOptionalAction.
 */
package cn.ixbenix.instrument.bluetoothcommon;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bluetooth.helper.bond.util.BondUtil;
import cn.ixbenix.instrument.bluetooth.common.ui.BaseUIActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseBluetoothActivity extends BaseUIActivity implements 
		View.OnClickListener {
	
	/**
	 * The connect, disconnect and adapter calls below use it without a null check.
	 */
	protected BluetoothManager2 connection = null;
	protected BluetoothDevice remoteDevice = null;
	protected TextView deviceNameView = null;
	protected TextView statusView = null;
	/**
	 * Static, so the last selection outlives activity recreation and every subclass sees it; keys
	 * are NAME, MAC, COD, RSSI, DEVICE_TYPE and BOND, and BOND holds a localized label.
	 */
	public static Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
	protected Button pairButton = null;
	protected TextView optionalView;
	protected Button connButton = null;
	/**
	 * Written by bondReceiver on the main thread and polled by PairTask's background loop, hence
	 * volatile.
	 */
	private volatile boolean bonded = false;
	private ArrayList<String> uuids = new ArrayList<String>();
	/**
	 * One-shot gate: opened in onResume and by request 6 result 2, used up by
	 * startActivityForResult.
	 */
	protected boolean canStartActivity = false;
	protected TextView cancelView;
	/**
	 * Set by cancelPairing and onDestroy, cleared by onResume and PairTask.onPreExecute; the
	 * pairing loop reads it from its worker thread.
	 */
	private volatile boolean cancelled = false;
	protected boolean finished = false;
	protected boolean dialogShown = false;
	protected boolean reconnecting = false;
	protected TextView actionView;
	protected String statusMessage;
	protected ImageView progressIcon;
	protected ImageView stateImage;

	protected void connectDevice(String address, int delay){
		new ConnectTask(delay).execute(address);
	}

	public abstract void onConnected(String name, String address);

	public abstract void onConnectFailed(String name, String address);

	protected void disconnect() {
		connection.disconnect();
	}

	public abstract void onReconnect();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// On RESULT_OK the extras are copied into deviceInfo before any decision, because the
		// later branches and ConnectTask read the MAC and name from there.
		if(1 == requestCode){
			//Select device
			if (RESULT_OK == resultCode) {
				deviceInfo.put("NAME", data.getStringExtra("NAME"));
				deviceInfo.put("MAC", data.getStringExtra("MAC"));
				deviceInfo.put("COD", data.getStringExtra("COD"));
				deviceInfo.put("RSSI", data.getStringExtra("RSSI"));
				deviceInfo.put("DEVICE_TYPE", data.getStringExtra("DEVICE_TYPE"));
				deviceInfo.put("BOND", data.getStringExtra("BOND"));
				showDeviceName();
				String preMAC = BluetoothManager2.getInstance().getLastDeviceAddress();
				if (preMAC != null && deviceInfo.get("MAC").equalsIgnoreCase(preMAC)) {
				}
				// Connect at once when pairing is skipped or the BOND label differs from the
				// unpaired text; a device listed as paired goes straight to ConnectTask with no
				// delay, while an unpaired one waits for PairTask.
				if (BluetoothManager2.getInstance().isPairingSkipped() ||
						!deviceInfo.get("BOND").equals(getString(BT.unpaired))) {
					remoteDevice = connection.getAdapter().getRemoteDevice(deviceInfo.get("MAC"));
					showStatus();
					if(pairButton != null){
						pairButton.setText(BT.paired);
						pairButton.setEnabled(false);
					}
					connectDevice(remoteDevice.getAddress(), 0);
				} else {
					statusView.setText(getString(BT.pairing_required));
					// Pairing starts only if the subclass allows it, after an OK confirmation when
					// the pair prompt is enabled, otherwise at once.
					if(canPair()){
						if(BluetoothManager2.getInstance().isPairPromptEnabled()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(BT.confirm_title);
							builder.setMessage(BT.pair_confirm);
							builder.setPositiveButton(BT.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									new PairTask().execute(deviceInfo.get("MAC"));
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							new PairTask().execute(deviceInfo.get("MAC"));
						}
					}
				}
			} else if (RESULT_CANCELED != resultCode) {			
				// Any other result that is not a cancel is ignored, except 1000, which asks the
				// subclass to reconnect.
				if(1000 == resultCode) {
					onReconnect();
				}
			}

		} else if (6 == requestCode){
			// Request 6 results: 2 drops the link and turns Bluetooth on, 3 disconnects only if
			// the link is already down, 4 and 5 disconnect and retry the same device after 1000
			// ms, and 6 shows a notice.
			if(2 == resultCode) {
				// Reopens the launch gate so the next picker launch is not dropped.
				canStartActivity = true;
				connection.disconnect();
				resetState();
				toggleBluetooth(true);
			} else if (3 == resultCode) {
				if (!connection.isConnected()) {
					updateConnectButton(false);
					connection.disconnect();
					statusView.setText(BT.disconnected);
				}
			} else if (4 == resultCode || 5 == resultCode) {
				updateConnectButton(false);
				connection.disconnect();
				statusView.setText(BT.disconnected);
				if(remoteDevice != null && remoteDevice.getAddress() != null){
					Log.i("===Reconnect, address:", remoteDevice.getAddress());
					// The 1000 ms delay runs on ConnectTask's background thread, so the UI stays
					// responsive.
					connectDevice(remoteDevice.getAddress(), 1000);
				}
			} else if (6 == resultCode) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(BT.notice_title);
				builder.setMessage(BT.notice_message);
				builder.setNegativeButton(BT.ok, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
				
				final Timer timer = new Timer();
				// Closes the notice after 30000 ms if the user has not already done so and the
				// screen is still there, then ends the timer's thread.
				timer.schedule(new TimerTask(){
                    @Override
                    public void run() {
                            if (!isDestroyed()) {
                                dialog.dismiss();
                            }
                            timer.cancel();
                    }
				}, 30000);
			}
			
		}
	}

	@Override
	public void onClick(View v){
		// Views are matched by id; cancelView and actionView must be set, while optionalView may
		// be null.
		if(v.getId() == cancelView.getId()){
			cancelPairing();
		} else if (v.getId() == actionView.getId()){
			onReconnect();
		} else if (optionalView != null && v.getId() == optionalView.getId()) {
			onOptionalAction();
		}
	}

	public void onClickBtnConn(View view){
		// Toggles: a live link is dropped, otherwise the last chosen device is connected with no
		// delay.
		if(connection.isConnected()){
			disconnect();
			updateConnectButton(false);
		} else{
			if(remoteDevice != null){
				connectDevice(remoteDevice.getAddress(), 0);
			} else {
				Toast toast=Toast.makeText(this, getString(BT.no_device_selected), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	public void onClickBtnPair(View view){
		if(pairButton == null){
			return;
		}
		AlertDialog.Builder builder = null;
		// The button's mode comes from its label: the unpair text means the device is bonded and
		// confirming removes the bond, and any other label offers pairing.
		if (pairButton.getText().equals(getString(BT.unpair))){
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(BT.confirm_title));
			builder.setMessage(getString(BT.unpair_confirm));
			builder.setCancelable(true);
			builder.setNegativeButton(BT.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.setPositiveButton(BT.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						connection.disconnect();
						if(connButton != null){
							connButton.setText(BT.connect);
						}
						// The connect label is reset before the bond is removed; if removeBond
						// throws, the pair button keeps its unpair label.
						BondUtil.removeBond(remoteDevice);
						pairButton.setText(BT.pair);
					} catch (Exception e) {
						Log.d(getString(BT.log_tag), "removeBond failed!");
						e.printStackTrace();
					}
				}
			});
		} else {
			// With the pair prompt disabled the button does nothing, so builder is never null when
			// the code reaches create below.
			if(!BluetoothManager2.getInstance().isPairPromptEnabled()) {
				return;
			} else {
				builder = new AlertDialog.Builder(this);
				builder.setTitle(BT.confirm_title);
				builder.setMessage(BT.pair_confirm);
				builder.setPositiveButton(BT.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new PairTask().execute(deviceInfo.get("MAC"));
						// Stays disabled until PairTask finishes; on failure onPostExecute enables
						// it again.
						pairButton.setEnabled(false);
					}
				});
			}
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onResume() {
		// Reopens the launch gate and clears any old cancel, so a new pairing wait is not cut
		// short.
		canStartActivity = true;
		cancelled = false;
		super.onResume();
	}

	/**
	 * Ends a pairing wait that is still running, so its receiver is released.
	 */
	@Override
	protected void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Hook for subclasses to refuse pairing; returning false leaves only the pairing-required
	 * status on screen.
	 */
	protected boolean canPair(){
		return true;
	}

	protected void resetState(){
		if(pairButton != null){
			pairButton.setEnabled(false);
		}
		updateConnectButton(false);
	}

	public abstract void onOptionalAction();
	
	protected void toggleBluetooth(boolean enable){
		BluetoothManager2.getInstance().toggleBluetooth(this, enable);
	}
	
	@Override
	public void startActivityForResult (Intent intent, int requestCode) {
		// Drops the launch while the gate is closed; two quick taps on a picker button start only
		// the first activity, until onResume opens the gate again.
		if(canStartActivity){
			canStartActivity = false;
			super.startActivityForResult(intent, requestCode);
		} else {
			Log.i("BaseBlueToothActivity", "Clould not start more activity at one time.");
		}
	}

	public void cancelPairing() {
		// Setting cancelled first makes a running PairTask loop exit within one 150 ms step, after
		// which it reports failure and removes the partial bond.
		cancelled = true;
		connection.disconnect();
		resetState();
		toggleBluetooth(true);
	}

	public void updateConnectButton(boolean connected) {
		// With no device chosen the connect button is hidden and the state icon is left as it is;
		// otherwise the button offers the opposite of the link state, and stateImage, which must
		// be set, shows that state.
		if (remoteDevice == null) {
			if (connButton != null){
				connButton.setVisibility(View.INVISIBLE);
			}
			return;
		}
		if (connected) {
			if (connButton != null){
				connButton.setVisibility(View.VISIBLE);
				connButton.setEnabled(true);
				connButton.setText(getString(BT.disconnect));
			}
			stateImage.setImageResource(DrawableIds.ic_connected);
		} else {
			if (connButton != null){
				connButton.setVisibility(View.VISIBLE);
				connButton.setEnabled(true);
				connButton.setText(BT.connect);
			}
			stateImage.setImageResource(DrawableIds.ic_disconnected);
		}
	}

	public boolean showDeviceName() {
		// Returns whether a name is stored; because deviceInfo is static, this can be a device
		// chosen on an earlier screen.
		if (deviceInfo.containsKey("NAME")) {
			deviceNameView.setText(deviceInfo.get("NAME"));
			if(pairButton != null){
				pairButton.setVisibility(View.VISIBLE);
			}
			if(connButton != null){
				connButton.setVisibility(View.VISIBLE);
			}
			return true;
		}
		return false;
	}

	protected void showStatus() {
		statusView.setVisibility(View.VISIBLE);
		// statusMessage is set only below API 15; on newer releases it keeps whatever value it
		// had.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			statusMessage = getString(BT.legacy_status);
		}
	}

	public void startLoading(int msgRes) {
		progressIcon.setVisibility(View.VISIBLE);

		// Pivots at the view's centre, one full turn every 4000 ms, repeated until stopLoading
		// clears the animation.
		RotateAnimation anim = new RotateAnimation( 0f, 360f,
                Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
		anim.setDuration(4000);
		anim.setRepeatCount(Animation.INFINITE);

		progressIcon.startAnimation(anim);
		statusView.setText(msgRes);
	}

	public void stopLoading(){
		progressIcon.setAnimation(null);
		progressIcon.setVisibility(View.INVISIBLE);
		statusView.setText("");
	}

	private class ConnectTask extends AsyncTask<String, String, Integer> {
		private int delayMs = -1;

		public ConnectTask(int delay){
			this.delayMs = delay;
		}

		@Override
		protected Integer doInBackground(String... address) {
			// The sleep happens off the main thread; a zero or negative delay connects at once.
			if(delayMs > 0){
				SystemClock.sleep(delayMs);
			}
			boolean success = connection.connect(address[0]);
			if(success){
				// 2 means connected and 1 means failed; onPostExecute tests only for 2.
				return 2;
			}
			return 1;
		}

		@Override
		public void onPostExecute(Integer result){
			stopLoading();
			if (2 == result) {
				statusView.setText(BT.connected);
				updateConnectButton(true);
				showDeviceName();
				// The saved and reported device comes from deviceInfo, not from the address the
				// task was given.
				BluetoothManager2.getInstance().saveLastDevice(deviceInfo.get("MAC"), deviceInfo.get("NAME"));
				onConnected(deviceInfo.get("NAME"), deviceInfo.get("MAC"));
			} else {
				updateConnectButton(false);
				statusView.setText(BT.connect_failed);
				onConnectFailed(deviceInfo.get("NAME"), deviceInfo.get("MAC"));
			}
		}

		@Override
		public void onPreExecute(){
			startLoading(BT.connecting);
		}
	}

	/**
	 * Collects service UUID strings from ACTION_UUID broadcasts and appends them to uuids; a null
	 * extra adds nothing.
	 */
	private BroadcastReceiver uuidReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_UUID.equals(intent.getAction())){
                Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                int uuidsNum = 0;
                if (uuidExtra != null) {
                	uuidsNum = uuidExtra.length;
                }
                for (int i=0; i<uuidsNum; i++) {
                    uuids.add(uuidExtra[i].toString());
                }
            }
		}
	};

	private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				int state = ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getBondState();
				// Any state other than BOND_BONDED, BOND_BONDING included, clears the flag, so the
				// wait goes on until the bond completes.
				if (state == BluetoothDevice.BOND_BONDED){
					bonded = true;
				} else {
					bonded = false;
				}
			}
		}
	};

	private class PairTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... address) {
			// Get remote device using filter string(MAC Address)
			try {
				// remoteDevice is written on the worker thread; AsyncTask makes it visible to
				// onPostExecute, which uses it to connect or to remove the bond.
				remoteDevice = connection.getAdapter().getRemoteDevice(address[0]);
				BondUtil.createBond(remoteDevice);
				// Budget of 60000 ms in 150 ms steps, at most 400 polls; the loop ends early when
				// the bond arrives or the wait is cancelled.
				int timer = 60000;
				while (!bonded && timer > 0 && !cancelled) {
					SystemClock.sleep(150);
					timer -= 150;
				}
			} catch (Exception e) {
				Log.d(getString(BT.log_tag), "create Bond failed!");
				e.printStackTrace();
				return 1;
			}
			// Timeout and cancel both come out as failure 1, and 0 means bonded.
			if (!bonded){
				return 1;
			}
			return 0;
		}

		@Override
		public void onPostExecute(Integer result){
			// One unregister call removes both filters registered in onPreExecute.
			getApplicationContext().unregisterReceiver(bondReceiver);
			if(connButton != null){
				connButton.setEnabled(true);
			}
			stopLoading();
			if (result == 0) {
				statusView.setText(BT.pair_succeeded);
				if(pairButton != null){
					pairButton.setText(getString(BT.paired));
					pairButton.setEnabled(false);
				}
				// Records the bond in deviceInfo before connecting.
				deviceInfo.put("BOND", getString(BT.paired));
				connectDevice(remoteDevice.getAddress(), 0);
			} else {
				statusView.setText(BT.pair_failed);
				try {
					// A failed or abandoned wait removes any partial bond and lets the user pair
					// again.
					BondUtil.removeBond(remoteDevice);
				} catch (Exception e) {
					Log.d(getString(BT.log_tag), "removeBond failed!");
					e.printStackTrace();
				}
				if(pairButton != null){
					pairButton.setText(getString(BT.pair));
					pairButton.setEnabled(true);
				}
			}
		}

		@Override
		public void onPreExecute(){
			startLoading(BT.pairing);
			// Reset before registering, so a stale bonded value or an earlier cancel cannot end
			// the wait at once.
			bonded = false;
			cancelled = false;
			// The receiver acts only on BOND_STATE_CHANGED. PAIRING_REQUEST broadcasts reach it
			// but are ignored. It is registered on the application, so that when this screen is
			// destroyed during the wait, onDestroy's cancel ends the wait and onPostExecute still
			// unregisters it.
			getApplicationContext().registerReceiver(bondReceiver, new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST"));
			getApplicationContext().registerReceiver(bondReceiver, new IntentFilter("android.bluetooth.device.action.BOND_STATE_CHANGED"));
		}

	}
}
