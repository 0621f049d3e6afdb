/*
 * Serves as the single application object that the screens reach through getInstance. onCreate
 * sets the instance, creates the preference store, starts the Bluetooth link and copies the share
 * picture into app storage. Screens then register the decoder through setConfig, the open main
 * menu through setMainMenu, and themselves as command listeners. Link calls are passed on to
 * BluetoothManager2.
 */
package cn.ixbenix.instrument.hart;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.storage.prefs.store.SharedPreferenceStore;
import cn.ixbenix.instrument.bluetoothcommon.BluetoothManager2;
import cn.ixbenix.instrument.hart.protocol.BtSerialChannel;
import cn.ixbenix.instrument.hart.protocol.HartDevice;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;

/**
 * The application: it opens the Bluetooth link, holds the decoder of the open main menu and the
 * screens that take command results. Flavours override the hooks at the end.
 */
public class HartApplication extends Application {
	/**
	 * Set in onCreate, which runs before any activity, so screens can count on it.
	 */
	private static HartApplication instance;
	/**
	 * A public preference store shared by the whole application.
	 */
	public SharedPreferenceStore config;
	/**
	 * Null until a screen calls setConfig. getConfig returns whatever was last set.
	 */
	private HartFrameProcessor frameProcessor;
	/**
	 * Null until the main menu registers itself. Screens that send commands through it must run
	 * while it is set.
	 */
	private BaseMainMenuActivity mainMenu;
	/**
	 * Iterating a CopyOnWriteArrayList uses a snapshot, so a listener that removes itself while
	 * results are being handed out causes no ConcurrentModificationException.
	 */
	private final List<HartDeviceOps> listeners = new CopyOnWriteArrayList<HartDeviceOps>();

	public static HartApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before BluetoothManager2.init, so anything the link starts can already call
		// getInstance.
		instance = this;
		config = new SharedPreferenceStore(this);
		BluetoothManager2.init(this);
		copyShareImage();
	}

	/** Puts the picture the share menu sends where UiHelper.shareQrCode reads it. */
	private void copyShareImage() {
		File file = new File(getFilesDir(), "images/HARTLinkQRCode.png");
		// The copy is made only once; later launches keep the existing file.
		if (file.exists()) {
			return;
		}
		// Creates the images folder, because FileOutputStream fails when the parent folder is
		// missing.
		file.getParentFile().mkdirs();
		try (InputStream in = getResources().openRawResource(R.raw.hartlink_qrcode);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[4096];
			// Copies 4096-byte blocks until read returns -1 at the end of the resource.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// A failed copy is logged and start-up goes on.
			Log.e("HartApplication", "share image", e);
		}
	}

	public HartFrameProcessor getConfig() {
		return frameProcessor;
	}

	public void setConfig(HartFrameProcessor frameProcessor) {
		this.frameProcessor = frameProcessor;
	}

	public BaseMainMenuActivity getMainMenu() {
		return mainMenu;
	}

	public void setMainMenu(BaseMainMenuActivity mainMenu) {
		this.mainMenu = mainMenu;
	}

	public List<HartDeviceOps> getListeners() {
		return listeners;
	}

	public void addListener(HartDeviceOps listener) {
		listeners.add(listener);
	}

	public void removeListener(HartDeviceOps listener) {
		listeners.remove(listener);
	}

	public BtSerialChannel getConnection() {
		// The channel is replaced on every connect attempt and is null before the first, so
		// callers should fetch it again rather than keep it.
		return BluetoothManager2.getInstance().getChannel();
	}

	public boolean sendBytes(byte[] data) {
		return BluetoothManager2.getInstance().sendBytes(data);
	}

	public String getSavedMac() {
		// Empty string when no box has been connected yet.
		return BluetoothManager2.getInstance().getLastDeviceAddress();
	}

	/** Boxes advertise names starting with "hart". */
	public boolean isSupportedDevice(String lowerCaseName) {
		// The name must already be lower case. "HART-01" matches only after it is lower-cased to
		// "hart-01".
		return lowerCaseName.startsWith("hart");
	}

	/** The picture shown before a device is identified. */
	public int getDefaultLogo() {
		return DrawableRes.logoDefault;
	}

	public void onStatusUpdate(HartDevice device) {
	}

	public boolean supportsReconnect() {
		return true;
	}

	/** Verbose logging and longer reply waits. */
	public boolean isEnabled() {
		return false;
	}

	/** Demo boxes: accepts the names of test boxes and logs every byte. */
	public boolean isSimulated() {
		return false;
	}

	public Class<?> getMainActivityClass() {
		return null;
	}

	public Intent buildLaunchIntent(Activity activity) {
		// Targets whatever getMainActivityClass returns, so a flavour sets the launch screen by
		// overriding that method.
		return new Intent(activity, getMainActivityClass());
	}

	public boolean isDebugMode() {
		return false;
	}

	public boolean isMockEnabled() {
		return false;
	}
}
