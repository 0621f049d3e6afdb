/*
 * Shows a connected device's readings, identity and a level picture on one page, and picks the
 * next polling command each time the activity reports a command outcome. onCommandDone, onNoReply
 * and onErrorReply each return a command number: the usual chain is 0, 1, 2, then 3, 13 or 401,
 * while -1 comes back when the page is paused, exiting or the activity is busy, and -2 after the
 * power-off command 403. The update methods read the shared HartDevice from the menu controller
 * and write it into views that attachActivity looks up, so onCreateView must have run first. A
 * scrolling stripe animation runs while commands go through, and an idle view replaces it after a
 * failed send. The static CommandState.lastResult, together with exitRequested and noReplyCount,
 * carries state between callbacks.
 */
package cn.ixbenix.instrument.hart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import cn.ixbenix.instrument.hart.protocol.HartDevice;
import cn.ixbenix.instrument.hart.protocol.HartUtil;
import cn.ixbenix.instrument.hart.ui.BaseFragment;
import cn.ixbenix.instrument.hart.ui.CommandState;

public class FragmentPage1 extends BaseFragment implements View.OnClickListener {
	View scrollView;
	ImageView pictureView;
	View animatingView;
	protected View idleView;
	protected TextView lowerValue;
	protected TextView upperValue;
	protected TextView middleValue;
	protected TextView primaryValue;
	protected TextView upperLabel;
	protected TextView middleLabel;
	protected TextView lowerLabel;
	protected TextView primaryLabel;
	private TextView currentValue;
	private TextView voltageValue;
	private TextView modelLabel;
	private TextView serialLabel;
	private ImageView statusIcon;
	private ImageView longClickView;
	private TextView pointCountLabel;
	private TextView rsCountLabel;
	private TextView yCountLabel;
	private TextView qCountLabel;
	private TextView extraLabel;
	protected Drawable primaryWarningIcon;
	private Drawable currentWarningIcon;
	/**
	 * Static, so crops survive across page instances; keys are "<column>-0", one per picture
	 * column, and no shown code clears the map.
	 */
	static HashMap<String, Bitmap> bitmapCache = new HashMap<>();

	String logTag = "Page1";
	Animation scrollAnimation;
	Bitmap srcBitmap;

	/**
	 * Starts at -1 so the first updateLevel(false) with a level from 0 to 100 always draws.
	 */
	int lastLvl = -1;
	private View rootView;

	/**
	 * Ratio of the decoded source bitmap to a 484 by 192 reference size, set in onCreateView; the
	 * crop offsets in showLevelImage are given in reference pixels and multiplied by these.
	 */
	double scaleX = 1, scaleY = 1;

	// Cuts the picture for the given level out of the source bitmap
	private void showLevelImage(int level) {
		Drawable drawable = null;
		// A negative level leaves drawable null, which clears the picture. Level 100 maps to
		// column 3, and any other level to level/20 - 1, so 20–39 gives 0, 40–59 gives 1, 60–79
		// gives 2 and 80–99 gives 3, while 0–19 gives -1, replaced by 4. Example: 45/20 = 2, minus
		// 1 = column 1.
		if (level >= 0) {
			int col;
			if (level == 100)
				col = 3;
			else {
				col = level / 20 - 1;
				if (col < 0)
					col = 4;
			}
			String cacheKey = col + "-" + 0;
			Bitmap bmp;
			if (bitmapCache.containsKey(cacheKey))
				bmp = bitmapCache.get(cacheKey);
			else {
				// Columns sit 100 reference pixels apart and each crop is 85 by 127, starting 32
				// down; with scaleX = 2, column 3 starts at x = 600 and is 170 wide. The two
				// checks below trim width and height so the crop stays inside the bitmap, as
				// createBitmap requires.
				int startX = (int) (col * 100 * scaleX);
				int startY = (int) (scaleY * 32f);
				int width = (int) (scaleX * 85f);
				int height = (int) (scaleY * 127f);
				if (startX + width > srcBitmap.getWidth())
					width = srcBitmap.getWidth() - startX;
				if (startY + height > srcBitmap.getHeight())
					height = srcBitmap.getHeight() - startY;
				bmp = Bitmap.createBitmap(srcBitmap, startX, startY, width,
						height);
				bitmapCache.put(cacheKey, bmp);
			}
			drawable = new BitmapDrawable(getResources(), bmp);
		}
		pictureView.setImageDrawable(drawable);
	}

	@Override
	public void onResume() {
		// Each return to the page starts the stripe and hides the idle view; a later onSendFailed
		// switches back.
		setAnimating(true);
		super.onResume();
	}

	@SuppressLint("SetTextI18n")
	protected void updateValueViews() {
		HartDevice dev = getMenuController().getHartData();

		// Only variable counts 2, 3 and 4 are handled; any other count leaves the six
		// extra-variable views as they were.
		if (dev.variableCount == 2) {
			upperLabel.setVisibility(View.VISIBLE);
			// The conditional binds looser than the concatenation, so a manufacturer ending in
			// "e3" gets the bare label "DP" and any other gets "SV: " plus the unit description;
			// the middle and lower labels below follow the same pattern with "P" and "T".
			String one = dev.manufacturer.endsWith("e3")?"DP": "SV: "
							+ HartUtil.describeValue(dev.svUnit,
							dev.deviceType);
			upperLabel.setText(one);
			upperValue.setVisibility(View.VISIBLE);
			upperValue.setText(String.format("%.1f", dev.sv));

			middleLabel.setVisibility(View.GONE);
			middleValue.setVisibility(View.GONE);

			lowerLabel.setVisibility(View.GONE);
			lowerValue.setVisibility(View.GONE);
		}

		if (dev.variableCount == 3) {
			upperLabel.setVisibility(View.VISIBLE);

			String one = dev.manufacturer.endsWith("e3")?"DP": "SV: "
					+ HartUtil.describeValue(dev.svUnit,
					dev.deviceType);
			upperLabel.setText(one);
			upperValue.setVisibility(View.VISIBLE);
			upperValue.setText(String.format("%.1f", dev.sv));

			// The third value is hidden when it equals -999999 or is NaN; the fourth value further
			// down is checked only for NaN.
			if (dev.tv != -999999f && !Float.isNaN(dev.tv)) {
				middleLabel.setVisibility(View.VISIBLE);
				String two = dev.manufacturer.endsWith("e3")?"P":"TV: "
						+ HartUtil.describeValue(dev.tvUnit, dev.deviceType);
				middleLabel.setText(two);
				middleValue.setVisibility(View.VISIBLE);
				middleValue.setText(String.format("%.1f", dev.tv));
			} else {
				middleLabel.setVisibility(View.GONE);
				middleValue.setVisibility(View.GONE);
			}

			lowerLabel.setVisibility(View.GONE);
			lowerValue.setVisibility(View.GONE);

		}

		if (dev.variableCount == 4) {
			upperLabel.setVisibility(View.VISIBLE);

			String one = dev.manufacturer.endsWith("e3")?"DP": "SV: "
					+ HartUtil.describeValue(dev.svUnit,
					dev.deviceType);
			upperLabel.setText(one);
			upperValue.setVisibility(View.VISIBLE);
			upperValue.setText(String.format("%.1f", dev.sv));

			if (dev.tv != -999999f && !Float.isNaN(dev.tv)) {
				middleLabel.setVisibility(View.VISIBLE);
				String two = dev.manufacturer.endsWith("e3")?"P":"TV: "
						+ HartUtil.describeValue(dev.tvUnit, dev.deviceType);
				middleLabel.setText(two);
				middleValue.setVisibility(View.VISIBLE);
				middleValue.setText(String.format("%.1f", dev.tv));
			} else {
				middleLabel.setVisibility(View.GONE);
				middleValue.setVisibility(View.GONE);
			}
			if (!Float.isNaN(dev.qv)) {
				lowerLabel.setVisibility(View.VISIBLE);
				String three = dev.manufacturer.endsWith("e3")?"T":"QV: "
						+ HartUtil.describeValue(dev.qvUnit, dev.deviceType);
				lowerLabel.setText(three);
				lowerValue.setVisibility(View.VISIBLE);
				lowerValue.setText(String.format("%.1f", dev.qv));
			} else {
				lowerLabel.setVisibility(View.GONE);
				lowerValue.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStop() {
		// Detaches the stripe animation; onResume restarts it through setAnimating.
		scrollView.setAnimation(null);
		super.onStop();
	}

	protected void updateLevel(boolean force) {
		int lvl = getMenuController().getBoxInfo().getLevel();
		// Levels above 100 are treated as 0, which showLevelImage draws as column 4. Without
		// force, the picture is rebuilt only when the level differs from the last one drawn.
		if (lvl > 100)
			lvl = 0;
		if (force || lastLvl != lvl) {
			showLevelImage(lvl);
			lastLvl = lvl;
		}
	}

	protected void setAnimating(boolean on) {
		if (on) {
			scrollView.startAnimation(scrollAnimation);
			animatingView.setVisibility(View.VISIBLE);
			idleView.setVisibility(View.GONE);
		} else {
			scrollView.setAnimation(null);
			animatingView.setVisibility(View.GONE);
			idleView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int onErrorReply(int code, int command) {
		dismissProgress();
		// The second argument goes to getString, so it is used as a string resource id; the toast
		// and the log show the error code next to that text.
		String dbgInfo = "Command " + code + ":" + getString(command);
		Toast.makeText(menuActivity, dbgInfo, Toast.LENGTH_LONG).show();
		Log.i(logTag, dbgInfo);

		// Returns 401 as the next command, unless the page is paused, exiting or the activity
		// busy, or the code is 400 or more; then -1 is returned, the same value onCommandDone
		// gives in those states.
		if (paused || exitRequested || menuActivity.isBusy() || code >= 400)
			return -1;
		else
			return 401;
	}

	@Override
	public int onSendFailed(int command, int resultCode) {
		// Switches to the idle view; onCommandDone starts the stripe again once a later command
		// completes while that view is visible.
		setAnimating(false);

		return super.onSendFailed(command, resultCode);
	}

	/**
	 * Nothing in this class resets the count, so the per-miss answers for command 0 hold for the
	 * life of the instance.
	 */
	int noReplyCount = -1;

	@Override
	public int onNoReply(int command) {
		// Reset to -1 first, so every branch that does not set it, including the paused check
		// below and command 400, returns -1.
		CommandState.lastResult = -1;
		dismissProgress();
		HartDevice device = getMenuController().getHartData();
		if(command == 403){
			// A missed reply to the power-off command gives -2, the same value onCommandDone
			// returns when 403 succeeds.
			return CommandState.lastResult = -2;
		}
		// Command 0 runs even while paused, exiting or busy. noReplyCount starts at -1. The first
		// call toggles mode 0/1 and answers 0. The second shows the confirm dialog and answers -1,
		// unless Cancel later sets 401. Every later call answers 401.
		if (command == 0) {
			noReplyCount++;
			if (noReplyCount < 1) {
				// Any address other than 0 becomes 0.
				if (getMenuController().getPollingAddress() == 0)
					getMenuController().setPollingAddress(1);
				else
					getMenuController().setPollingAddress(0);
				getMenuController().savePollingAddress();
				CommandState.lastResult = 0;
			} else if (noReplyCount == 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(cn.ixbenix.instrument.bluetoothcommon.R.string.hint));
				builder.setMessage(getString(R.string.mode_switch_message));
				builder.setCancelable(true);
				builder.setNegativeButton(R.string.mode_switch_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								CommandState.lastResult = 401;
							}
						});
				builder.setPositiveButton(R.string.mode_switch_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								menuActivity.toggleLoopPower();
							}
						});
				// The dialog is skipped when the activity is finishing; lastResult then stays -1.
				if (!getActivity().isFinishing())
					builder.create().show();
			} else
				CommandState.lastResult = 401;
		}
		else if (paused || exitRequested || menuActivity.isBusy())
			return CommandState.lastResult;
		else if (command == 1) {
			// Two steps mark a missed command-1 reply: a valid unit (0 or more) first becomes -2,
			// which updatePrimaryValue shows as "---" without an icon; a second miss turns -2 into
			// -1, which adds the yellow warning icon. Example: unit 7 becomes -2, then -1.
			if (device.pvUnit >= 0)
				device.pvUnit = -2;
			else
				device.pvUnit = -1;
			updatePrimaryValue();

			CommandState.lastResult = 2;
		} else if (command == 2) {
			// loopCurrent is marked the same way. updateSecondaryValue shows its warning icon only for
			// -1.
			if (device.loopCurrent >= 0)
				device.loopCurrent = -2;
			else
				device.loopCurrent = -1;
			updateSecondaryValue();

			// Unlike the success path in onCommandDone, the box response flag is not consulted
			// here: a known tag goes straight to 401, a missing one to 13.
			if (getMenuController().getHartData().tag != null) {
				CommandState.lastResult = 401;
			} else {
				CommandState.lastResult = 13;
			}
		}

		else if (command < 400)
			CommandState.lastResult = 401;
		else if (command > 400)
			CommandState.lastResult = -1;

		if (menuActivity.enabled)
			Log.i(logTag,
					getString(R.string.executeCommand, command)
							+ " nextCommand is" + CommandState.lastResult);
		return CommandState.lastResult;
	}

	@Override
	public int onCommandDone(int command) {
		dismissProgress();
		getMenuController().getHartData();
		// Every case assigns next except one path: the 3 survives only from case 2 when a tag is
		// known and the box response flag is set.
		int next = 3;
		switch (command) {
		case 0:
			// Persists the polling address through both the controller and HartUtil before showing
			// the identity; the chain then reads the primary value.
			getMenuController().savePollingAddress();
			HartUtil.savePollingAddress(getActivity(), getMenuController());
			updateDeviceInfo();
			next = 1;
			break;
		case 1:
			updatePrimaryValue();
			next = 2;
			break;
		case 2:
			updateSecondaryValue();
			if (getMenuController().getHartData().tag != null) {
				if (!getMenuController().isBoxResponseFlag())
					next = 401;
			} else {
				next = 13;
			}
			break;
		case 3:
			updatePrimaryValue();
			updateSecondaryValue();
			updateValueViews();
			// With a tag known, the chain loops back to 1 while the box responds, else goes to
			// 401; without a tag it asks for 13 first.
			if (getMenuController().getHartData().tag != null) {
				if (getMenuController().isBoxResponseFlag())
					next = 1;
				else
					next = 401;
			} else {
				next = 13;
			}
			break;
		case 13:
			updateDeviceInfo();

			if (getMenuController().isBoxResponseFlag())
				next = 1;
			else
				next = 401;
			break;
		case 401:
			// Redraws the level picture only if it changed, then continues at command 1 once
			// command 0 has been answered, otherwise repeats command 0.
			updateLevel(false);
			if (getMenuController().isCommandZeroReceived())
				next = 1;
			else
				next = 0;
			break;
		case 403:
			dismissProgress();
			Toast.makeText(menuActivity, getString(R.string.close_other_apps),
					Toast.LENGTH_SHORT).show();
			next = -2;
			// Cleared here, before the check below, so -2 is returned unless the page is paused or
			// the activity busy.
			exitRequested = false;
			break;
		default:
			next = -1;
		}

		// The idle view is made visible only by setAnimating(false); a completed command brings
		// the stripe back.
		if (idleView.getVisibility() == View.VISIBLE)
			setAnimating(true);

		// Paused, exiting or busy states override the chosen next command with -1.
		if (paused || exitRequested || menuActivity.isBusy())
			return -1;
		else
			return next;
	}

	@Override
	protected void attachActivity() {
		super.attachActivity();
		// Each attachment starts with exit cleared, so the suppression checks in the callbacks let
		// commands through again.
		exitRequested = false;
		primaryValue = (TextView) rootView.findViewById(R.id.pv_value);
		currentValue = (TextView) rootView.findViewById(R.id.dianliu);
		voltageValue = (TextView) rootView.findViewById(R.id.dianya);
		primaryLabel = (TextView) rootView.findViewById(R.id.pv_label);
		upperLabel = (TextView) rootView.findViewById(R.id.upper_label);
		middleLabel = (TextView) rootView.findViewById(R.id.middle_label);
		lowerLabel = (TextView) rootView.findViewById(R.id.lower_label);
		upperValue = (TextView) rootView.findViewById(R.id.upper_value);
		middleValue = (TextView) rootView.findViewById(R.id.middle_value);
		lowerValue = (TextView) rootView.findViewById(R.id.lower_value);
		modelLabel = (TextView) rootView.findViewById(R.id.device_model);
		serialLabel = (TextView) rootView.findViewById(R.id.serial);
		statusIcon = (ImageView) rootView.findViewById(R.id.status_icon);
		longClickView = (ImageView) rootView.findViewById(R.id.qingjie);
		pointCountLabel = (TextView) rootView.findViewById(R.id.point_counts);
		qCountLabel = (TextView) rootView.findViewById(R.id.q_counts);
		rsCountLabel = (TextView) rootView.findViewById(R.id.rs_counts);
		yCountLabel = (TextView) rootView.findViewById(R.id.y_counts);
		extraLabel = (TextView) rootView.findViewById(R.id.extra_info);
		menuActivity.registerFragment("1", this);
		statusIcon.setImageResource(HartApplication.getInstance().getDefaultLogo());
		// Confirming sets exitRequested before sending command 403, so callbacks arriving
		// meanwhile return -1, then finishes the activity with result code 6; the cancel button
		// does nothing. Returning false reports the long press as not consumed.
		longClickView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				FragmentActivity activity = getActivity();
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
				b.setTitle(R.string.exit);
				b.setMessage(R.string.exit_or_off);
				b.setPositiveButton(cn.ixbenix.instrument.bluetoothcommon.R.string.off,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								exitRequested = true;
								menuActivity.sendCommand(403);
								Activity a = getActivity();
								if (a != null) {
									a.setResult(6);
									a.finish();
								}
							}
						});

				b.setNegativeButton(R.string.power_off_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				b.create().show();
				return false;
			}
		});
	}

	@Override
	public void reload() {
		// Saves the polling address, then passes 401 to onResult when the box has not responded;
		// when command 0 has not been answered it restores the saved address and reports a new
		// connection; otherwise it passes 1.
		HartApplication.getInstance().getConfig().savePollingAddress();
		if (!getMenuController().isBoxResponseFlag())
			menuActivity.onResult(401);
		else if (!getMenuController().isCommandZeroReceived()) {
			HartApplication.getInstance().getConfig().restorePollingAddress();
			menuActivity.onConnectionChanged(true);
		} else
			menuActivity.onResult(1);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(logTag, "it is paused.===");
	}

	protected void updateDeviceInfo() {
		HartDevice dev = getMenuController().getHartData();
		String model = "", serial = "", extra = "";
		int icon = dev.logoResId;
		// Without a manufacturer the three text labels are cleared, but the icon from logoResId
		// and the counters below are still written.
		if (dev.manufacturer == null) {
			modelLabel.setText("");
			serialLabel.setText("");
			extraLabel.setText("");
		} else {
			String manufacturer = dev.manufacturer, device = dev.deviceModel;
			if (device == null)
				device = "";
			// A manufacturer starting with "mfrcode:" in any letter case, with no ModelPar, blanks
			// both strings and sets icon to -1, which leaves the status icon as it is.
			if (manufacturer != null && manufacturer.toLowerCase().startsWith("mfrcode:")
					&& (dev.ModelPar == null)) {
				icon = -1;
				manufacturer = "";
				device = "";
			}

			if (manufacturer == null)
				manufacturer = "";

			// The check uses dev.manufacturer, not the possibly blanked copy, so a name ending in
			// "e3" always shows the fixed model text.
			if (dev.manufacturer.endsWith("e3")) {
				modelLabel.setText("Maxonic");
			} else {
				model = String.format("%s:  %s %s", getString(R.string.model),
						dev.manufacturer == null ? "" : manufacturer,
						dev.deviceModel == null ? "" : device);
				modelLabel.setText(model);
			}

			serial = String.format("%s: %s", getString(R.string.tag),
					dev.deviceId);
			serialLabel.setText(serial);

			// extra stays empty when tag is null, which clears the label.
			if (dev.tag != null)
				extra = String.format("%s: %s", getString(R.string.error),
						dev.tag);
			extraLabel.setText(extra);
		}

		if (icon > -1 && statusIcon != null)
			statusIcon.setImageResource(icon);

		// %2d pads each number to two characters, so 7 shows as " 7"; the address uses %3d.
		pointCountLabel.setText(String.format("%s: %2d",
				getString(R.string.point_counts), dev.hartRevision));
		yCountLabel.setText(String.format("%s: %2d",
				getString(R.string.y_counts), dev.requestPreambles));
		qCountLabel
				.setText(String.format("%s: %2d", getString(R.string.q_counts),
						dev.deviceRevision));
		rsCountLabel.setText(String.format("%s: %2d   %s: %3d",
				getString(R.string.rs_counts), dev.softwareRevision,
				getString(R.string.address), dev.hardwareRevisionByte));

	}
	
	@Override
	public void onStart() {
		super.onStart();

	}
	
	protected void updatePrimaryValue() {
		HartDevice dev = getMenuController().getHartData();
		String value = "---";
		// Any negative unit, including the -2 and -1 marks set in onNoReply, shows "---"; a valid
		// one shows three decimals, so 12.5 becomes "12.500".
		if (dev.pvUnit >= 0) {
			value = String.format("%.3f", dev.pv);
		}

		if (primaryValue != null && value != null) {
			primaryValue.setText(value);
			if (primaryLabel != null) {
				String description = HartUtil.describeValue(dev.pvUnit,
						dev.deviceType);
				primaryLabel.setText(getString(R.string.pv) + ": "
						+ description);
			}
		}

		// The icon is loaded once and given bounds of its minimum size, because
		// setCompoundDrawables draws only drawables whose bounds are already set; any other unit
		// removes it.
		if (dev.pvUnit == -1) {
			if (primaryWarningIcon == null) {
				primaryWarningIcon = menuActivity.getResources().getDrawable(
						R.drawable.exclamation_diamond_yellow);
				primaryWarningIcon.setBounds(0, 0,
						primaryWarningIcon.getMinimumWidth(),
						primaryWarningIcon.getMinimumHeight());
			}
			if (menuActivity.enabled)
				Log.i(logTag, "Set exclamation_diamond_yellow to zhubianliang");
			primaryValue.setCompoundDrawables(null, null, primaryWarningIcon,
					null);
		} else
			primaryValue.setCompoundDrawablesRelative(null, null, null, null);
	}

	protected void updateSecondaryValue() {
		HartDevice dev = getMenuController().getHartData();
		String one = "0.000";
		String value4 = "0.000";
		
		// A negative loopCurrent shows "0.000" in both fields.
		if (dev.loopCurrent >= 0) {
			one = String.format("%.3f", dev.loopCurrent);
			value4 = String.format("%.3f", dev.percentOfRange);
		}
		if (dev.loopCurrent == -1) {
			if (currentWarningIcon == null) {
				currentWarningIcon = menuActivity.getResources().getDrawable(
						R.drawable.exclamation_diamond_yellow);
				currentWarningIcon.setBounds(0, 0,
						currentWarningIcon.getMinimumWidth(),
						currentWarningIcon.getMinimumHeight());
			}
			if (menuActivity.enabled)
				Log.i(logTag, "Set exclamation_diamond_yellow to shuchudianliu");
			currentValue.setCompoundDrawables(null, null, currentWarningIcon,
					null);
		} else
			currentValue.setCompoundDrawables(null, null, null, null);
		// loopCurrent goes to currentValue and percentOfRange to voltageValue, each with three
		// decimals, so 4.2 shows as "4.200".
		if (currentValue != null && one != null)
			currentValue.setText(one);//Current
		if (voltageValue != null && value4 != null)
			voltageValue.setText(value4);//Voltage

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.page_1, container, false);
		// attachActivity reads rootView, so the inflate must come first. The views looked up below are
		// not yet set while attachActivity runs.
		this.attachActivity();

		animatingView = rootView.findViewById(R.id.animating);
		idleView = rootView.findViewById(R.id.idle);
		scrollView = rootView.findViewById(R.id.scroll);

		pictureView = (ImageView) rootView.findViewById(R.id.picture);

		srcBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.main_scale);
		int srcHeight = srcBitmap.getHeight();
		int srcWidth = srcBitmap.getWidth();
		// A decoded size of 968 by 384 gives scaleX = scaleY = 2, doubling every crop offset in
		// showLevelImage.
		scaleY = (srcHeight * 1.0) / 192.0;
		scaleX = (srcWidth * 1.0) / 484.0;

		Point size = CommandState.getScreenSize(menuActivity);

		Drawable zebra = getResources().getDrawable(R.drawable.zebra);
		int zebraWidth = zebra.getIntrinsicWidth();

		// The strip width is the smallest multiple of the zebra tile width that reaches the screen
		// width, plus one more tile; a 1080-pixel screen with 100-pixel tiles gives 1100, then
		// 1200.
		int scroolWidth = 0;
		while (scroolWidth < size.x)
			scroolWidth += zebraWidth;

		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) scrollView
				.getLayoutParams();
		param.width = scroolWidth + zebraWidth;
		scrollView.setLayoutParams(param);

		// Moving from -zebraWidth to 0 shifts the strip by exactly one tile, so each linear 2500
		// ms repeat joins the previous one without a visible jump, and the extra tile keeps the
		// screen covered at the left-most position.
		scrollAnimation = new TranslateAnimation(-zebraWidth, 0, 0, 0);
		scrollAnimation.setInterpolator(new LinearInterpolator());
		scrollAnimation.setRepeatCount(Animation.INFINITE);
		scrollAnimation.setDuration(2500);

		View rsCountsRow = rootView.findViewById(R.id.rs_counts_row);
		rsCountsRow.setVisibility(View.GONE);
		View pointCountsRow = rootView.findViewById(R.id.point_counts_row);
		pointCountsRow.setVisibility(View.GONE);
		
		
		return rootView;
	}
	@Override
	public void updateViews() {
		// Refreshes every section and forces the level picture to be rebuilt even when the level
		// is unchanged.
		updateDeviceInfo();
		updatePrimaryValue();
		updateSecondaryValue();
		updateLevel(true);
	}

	// Set once the user chose to exit; further commands are then suppressed
	protected boolean exitRequested = false;
	private Handler handler;

	{
		handler=new Handler();
	}

}
