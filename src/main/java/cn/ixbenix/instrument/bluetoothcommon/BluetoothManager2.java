/*
 * Keeps a single BLE link to the box for the whole application. init binds UartService and
 * registers a local receiver for its GATT broadcasts. connect runs on a worker thread and waits
 * for the receiver to record the next broadcast. The receiver also feeds incoming data into the
 * current BtSerialChannel and marks it disconnected when the link drops. sendBytes writes through
 * the service. The last device's MAC and name are stored in the SYSTEM preference section.
 */
package cn.ixbenix.instrument.bluetoothcommon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.storage.prefs.store.SharedPreferenceStore;
import cn.ixbenix.instrument.hart.protocol.BtSerialChannel;
import com.fenneria.nrfUARTv2.UartService;

/**
 * The Bluetooth LE link to the HART box: the bound UartService carries the bytes, the current
 * BtSerialChannel buffers what the box sends, and the last connected device is kept in the
 * preferences.
 */
public class BluetoothManager2 {
	/**
	 * Every broadcast this class reacts to is this prefix plus an event name. The same prefix also
	 * names the data extra.
	 */
	private static final String ACTION_PREFIX = "com.fenneria.nrfUART.";
	private static final String CONNECTED = ACTION_PREFIX + "ACTION_GATT_CONNECTED";
	private static final String DISCOVERED = ACTION_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
	private static final String DATA = ACTION_PREFIX + "ACTION_DATA_AVAILABLE";
	private static final String DISCONNECTED = ACTION_PREFIX + "ACTION_GATT_DISCONNECTED";
	/**
	 * All of these are registered, so events that are not compared by name below still end
	 * connect's wait, through lastEvent.
	 */
	private static final String[] EVENTS = { "ACTION_GATT_CONNECTED", "ACTION_GATT_SERVICES_DISCOVERED",
			"ACTION_DATA_AVAILABLE", "ACTION_GATT_DISCONNECTED", "DEVICE_DOES_NOT_SUPPORT_UART",
			"GATT_STATUS_133", "RECONNECT_PLS_WAIT" };
	/**
	 * Null until init runs; getInstance returns it as is.
	 */
	private static BluetoothManager2 instance;
	private Context context;
	private UartService uart;
	private BtSerialChannel channel;
	/**
	 * Written by the receiver on the main thread and polled by connect on a worker thread;
	 * volatile makes each new event visible to the poll.
	 */
	private volatile String lastEvent;

	public static BluetoothManager2 getInstance() {
		return instance;
	}

	/**
	 * uart stays null until the bind completes and again after the service goes away; connect and
	 * sendBytes return false meanwhile.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			uart = ((UartService.LocalBinder) binder).getService();
			uart.initialize();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			uart = null;
		}
	};

	/**
	 * Data broadcasts never change lastEvent, so incoming bytes cannot end connect's wait. Data
	 * that arrives before the first connect, while channel is null, is dropped.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DATA.equals(action)) {
				if (channel != null) {
					channel.append2(intent.getByteArrayExtra(ACTION_PREFIX + "EXTRA_DATA"));
				}
				return;
			}
			// A disconnect flips the channel to not connected before it is recorded, so
			// isConnected turns false at once.
			if (DISCONNECTED.equals(action) && channel != null) {
				channel.setConnected(false);
			}
			lastEvent = action;
		}
	};

	/**
	 * Makes the link of this application: binds UartService and listens to its broadcasts. The
	 * application calls this once, before any screen.
	 */
	public static void init(Context context) {
		// A second call would replace the instance and register a second receiver and binding.
		instance = new BluetoothManager2();
		instance.context = context;
		IntentFilter filter = new IntentFilter();
		for (String event : EVENTS) {
			filter.addAction(ACTION_PREFIX + event);
		}
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this process
		// through it arrive here.
		LocalBroadcastManager.getInstance(context).registerReceiver(instance.receiver, filter);
		context.bindService(new Intent(context, UartService.class), instance.serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public BluetoothAdapter getAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	public boolean hasBluetooth() {
		return getAdapter() != null;
	}

	public boolean isBluetoothEnabled() {
		return hasBluetooth() && getAdapter().isEnabled();
	}

	public int getUserLogoResId() {
		return 0;
	}

	public int getLogoResId() {
		return 0;
	}

	/** A Bluetooth LE box needs no bonding. */
	public boolean isPairingSkipped() {
		return true;
	}

	public boolean isPairPromptEnabled() {
		return false;
	}

	public String getLastDeviceAddress() {
		// Returns an empty string when no device has been saved yet.
		return new SharedPreferenceStore(context).getString("SYSTEM", "LAST_CONNECT_MAC");
	}

	public void saveLastDevice(String mac, String name) {
		// Each put commits the one before it. The MAC is committed by the second putString, and
		// the name is committed by save().
		new SharedPreferenceStore(context).putString("SYSTEM", "LAST_CONNECT_MAC", mac)
				.putString("SYSTEM", "LAST_CONNECT_NAME", name).save();
	}

	public void toggleBluetooth(Activity activity, boolean enable) {
		// Only asks the user to turn Bluetooth on, and only when it is off; disabling is never
		// requested.
		if (enable && !isBluetoothEnabled()) {
			activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		}
	}

	/**
	 * Blocks until the box's services are discovered and its notifications are on, or the link
	 * fails or 15 s pass; runs on a worker thread.
	 */
	public boolean connect(String mac) {
		// A new channel replaces the old one on every attempt, even a failed one. Readers holding
		// the previous channel keep an object that no longer receives data.
		channel = new BtSerialChannel(mac);
		// Cleared so that an event left over from an earlier link is not taken as this attempt's
		// result.
		lastEvent = null;
		if (uart == null || !uart.connect(mac, false)) {
			return false;
		}
		// Polls every 100 ms for up to 150 rounds, which is 15 s. It waits while nothing has
		// arrived or only ACTION_GATT_CONNECTED has. Any other event, such as a disconnect or
		// GATT_STATUS_133, stops the wait early.
		for (int i = 0; i < 150 && (lastEvent == null || CONNECTED.equals(lastEvent)); i++) {
			SystemClock.sleep(100);
		}
		// Fails on a timeout and on every event other than service discovery. The half-open GATT
		// link is closed before returning.
		if (!DISCOVERED.equals(lastEvent)) {
			uart.disconnect();
			return false;
		}
		// Notifications must be on for the box's replies to arrive as data broadcasts. The channel
		// is marked connected only after that.
		uart.enableTxNotification();
		channel.setConnected(true);
		return true;
	}

	public void disconnect() {
		// Marks the channel down first, so isConnected is false even if the service is no longer
		// bound.
		if (channel != null) {
			channel.setConnected(false);
		}
		if (uart != null) {
			uart.disconnect();
		}
	}

	public boolean isConnected() {
		return channel != null && channel.isConnected();
	}

	public BtSerialChannel getChannel() {
		return channel;
	}

	public boolean sendBytes(byte[] data) {
		// False when the service is not bound or the write was not started.
		return uart != null && uart.writeRxCharacteristic(data);
	}
}
