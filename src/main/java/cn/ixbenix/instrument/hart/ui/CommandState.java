/*
 * Fragment base that implements HartDeviceOps so each screen can receive command callbacks. On
 * failure it dismisses the shared progress dialog and shows a toast on the host activity.
 * attachActivity must run before any callback that uses menuActivity. It stores the host and
 * registers the fragment with the application as a listener, and onDestroy unregisters it. The
 * lifecycle overrides track the paused flag, close the dialog on stop, and call the updateViews
 * and reload hooks on every start.
 */
package cn.ixbenix.instrument.hart.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.ixbenix.instrument.bluetoothcommon.BluetoothManager2;
import cn.ixbenix.instrument.hart.BaseMainMenuActivity;
import cn.ixbenix.instrument.hart.HartApplication;
import cn.ixbenix.instrument.hart.HartDeviceOps;
import cn.ixbenix.instrument.hart.StringRes;
import cn.ixbenix.instrument.hart.protocol.UiHelper;

public class CommandState extends Fragment implements HartDeviceOps {
	/**
	 * Static, so every instance shares it. onNoReply sets it to -1 and returns it.
	 */
	protected static int lastResult = -1;
	protected BaseMainMenuActivity menuActivity;
	protected ProgressDialog progressDialog;
	protected boolean paused;

	protected boolean hasBluetooth;

	@Override
	public int onErrorReply(final int command, final int msgId) {
		this.dismissProgress();
		// Shown on menuActivity, which only attachActivity sets; the constructor leaves it null.
		Toast.makeText(this.menuActivity, "Command " + command + ":" + this.getString(msgId), Toast.LENGTH_LONG).show();
		return -1;
	}

	@Override
	public boolean isBusy() {
		// Reports busy whenever the fragment is visible, whether or not a command is pending.
		return this.isVisible();
	}

	@Override
	public int onSendFailed(final int command, final int msgId) {
		this.dismissProgress();
		Toast toast;
		if (msgId > 0) {
			toast = Toast.makeText(this.menuActivity, this.getString(msgId, new Object[] { command }), Toast.LENGTH_LONG);
		}
		else {
			toast = Toast.makeText(this.menuActivity, this.getString(StringRes.errorWithCode, new Object[] { command }), Toast.LENGTH_LONG);
		}
		toast.show();
		// Returns 0 here, while onErrorReply and onNoReply return -1.
		return 0;
	}

	@Override
	public void onStart() {
		// Both hooks run before super.onStart, with updateViews first.
		this.updateViews();
		this.reload();
		super.onStart();
	}

	@Override
	public boolean isReady() {
		// Subclasses override this; the base fragment never reports ready.
		return false;
	}

	@Override
	public int onNoReply(final int command) {
		CommandState.lastResult = -1;
		this.dismissProgress();
		Toast.makeText(this.menuActivity, this.getString(StringRes.statusCodeMessage, new Object[] { command }), Toast.LENGTH_LONG).show();
		return CommandState.lastResult;
	}

	public void updateViews() {
	}

	@Override
	public int onCommandDone(final int code) {
		return -1;
	}

	protected void dismissProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

	protected void attachActivity() {
		this.paused = false;
		this.menuActivity = (BaseMainMenuActivity)this.getActivity();
		// Paired with removeListener in onDestroy.
		HartApplication.getInstance().addListener(this);
	}

	protected void showProgress() {
		if (this.progressDialog == null) {
			this.progressDialog = UiHelper.showBusyDialog(this.menuActivity);
		}
		else {
			this.progressDialog.show();
		}
	}

	public void reload() {
	}

	@Override
	public void onStop() {
		this.dismissProgress();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		HartApplication.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		this.paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		this.paused = false;
		super.onResume();
	}
	
	/**
	 * Returns the display size in pixels from the context's DisplayMetrics and uses no fragment
	 * state.
	 */
	public static Point getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenW = dm.widthPixels;
		int screenH = dm.heightPixels;
		
		return new Point(screenW, screenH);
	}

	public CommandState() {
		this.menuActivity = null;
		this.progressDialog = null;
		this.paused = false;
		// Read once at construction, so later changes in Bluetooth availability are not reflected
		// here.
		this.hasBluetooth = BluetoothManager2.getInstance().hasBluetooth();
	}
}
