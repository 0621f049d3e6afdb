/*
 * Edits one text value on screen and writes it to the HART device. onCreate reads resId, inputType
 * and content from the intent, limits the input length and registers this screen as a command
 * listener. onSave calls storeValue, which copies the text into the decoder's request record and
 * picks a command. The main menu then sends that command, and onCommandDone closes the screen once
 * the reply is in. A value no command carries, or a confirmed write, is returned through
 * finishWithResult. finish always unregisters the listener.
 */
package cn.ixbenix.instrument.hart;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.bluetoothcommon.CommonResultCodes;
import cn.ixbenix.instrument.hart.protocol.HartDevice;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;
import cn.ixbenix.instrument.hart.protocol.HartUtil;
import cn.ixbenix.instrument.hart.protocol.UiHelper;
import cn.ixbenix.instrument.hart.ui.BaseActivity;

/**
 * Edits one text value. The value named by "resId" is written to the device with the command
 * that carries it, and the screen closes with OK once the device has answered. Values no
 * command carries (the loop test's current) are handed back as "result".
 */
public class ContentTextEditActivity extends BaseActivity implements HartDeviceOps, EditTitleBar.OnTitleBarClickListener {
	/**
	 * The string id of the title; it also selects which field and command storeValue uses.
	 */
	private int resId;
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_text_edit);
		Bundle extras = getIntent().getExtras();
		// getInt gives 0 when the extra is missing, and 0 matches no branch of storeValue.
		resId = extras.getInt("resId");
		input = findViewById(R.id.content_edit_result);
		((TextView) findViewById(R.id.content_edit_title)).setText(resId);
		EditTitleBar titleBar = findViewById(R.id.content_edit_title_bar);
		titleBar.setListener(this);
		titleBar.setSaveButtonTitle(StringRes.save);
		input.setInputType(extras.getInt("inputType", InputType.TYPE_CLASS_TEXT));
		// The length limit follows the field: 8 characters for error_message, which becomes the
		// tag, 16 for notes, which becomes the descriptor, and 32 for everything else.
		int length = resId == StringRes.error_message ? 8 : resId == StringRes.notes ? 16 : 32;
		// Besides the length limit, HartUtil's ASCII filter is applied to the input.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length), HartUtil.createAsciiFilter() });
		// The content extra may be a number or text; String.valueOf turns a number such as 2.5f
		// into "2.5".
		Object content = extras.get("content");
		input.setText(content == null ? "" : String.valueOf(content));
		// Must be matched by removeListener, which finish does on every way out.
		HartApplication.getInstance().addListener(this);
	}

	/**
	 * Puts the text where the write command for resId takes it from and returns that command,
	 * or -1 when no command carries the value. Throws NumberFormatException for a number that
	 * does not parse.
	 */
	int storeValue(String text) {
		HartFrameProcessor config = HartApplication.getInstance().getConfig();
		HartDevice device = config.getHartData();
		HartDevice request = config.getRequestData();
		if (resId == StringRes.error_message || resId == StringRes.notes) {
			// Command 18 writes tag, descriptor and date together. Only the field being edited
			// takes the new upper-cased text; the others are copied from the device's current
			// values so they are written back unchanged.
			request.tag = resId == StringRes.error_message ? text.toUpperCase(Locale.US) : device.tag;
			request.descriptor = resId == StringRes.notes ? text.toUpperCase(Locale.US) : device.descriptor;
			request.day = device.day;
			request.month = device.month;
			request.year = device.year;
			return 18;
		} else if (resId == StringRes.status_text) {
			request.statusText = text.toUpperCase(Locale.US);
			return 17;
		} else if (resId == StringRes.command_status) {
			// Parsing and reprinting keeps only the plain integer; "007" is sent as "7", and "7a"
			// throws.
			request.finalAssemblyNumber = String.valueOf(Integer.parseInt(text));
			return 19;
		} else if (resId == StringRes.partCodeLabel || resId == StringRes.messageLabel) {
			// Command 35 sends the units with both range ends. partCodeLabel sets the upper value
			// and messageLabel sets the lower one, and the other end keeps the device's value.
			request.rangeUnitsCode = device.rangeUnitsCode;
			request.upperRangeValue = resId == StringRes.partCodeLabel ? Float.parseFloat(text) : device.upperRangeValue;
			request.lowerRangeValue = resId == StringRes.messageLabel ? Float.parseFloat(text) : device.lowerRangeValue;
			return 35;
		} else if (resId == StringRes.tagLabel) {
			request.damping = Float.parseFloat(text);
			return 34;
		} else if (resId == StringRes.titleCustomUnitText) {
			request.viewOid = device.viewOid;
			// The text goes into customTag unchanged, without upper-casing, together with the
			// device's viewOid.
			request.customTag = text;
			return 202;
		} else if (resId == StringRes.titleSensorNote || resId == StringRes.titleConfigNote || resId == StringRes.titleOffsetNote) {
			// Only the value being edited is set. The other two are marked -1.
			float value = Float.parseFloat(text);
			request.sensorValue = resId == StringRes.titleSensorNote ? value : -1;
			request.configValue = resId == StringRes.titleConfigNote ? value : -1;
			request.configOffsetValue = resId == StringRes.titleOffsetNote ? value : -1;
			return 99998;
		} else if (resId == StringRes.ITEM_LABEL_TEXT) {
			// The polling address is changed on the decoder directly, not sent as a write.
			// Returning 0 makes onSave trigger a fresh connection poll instead.
			config.setPollingAddress(Integer.parseInt(text));
			return 0;
		}
		return -1;
	}

	@Override
	public void onSave() {
		// The value is checked and stored trimmed. Empty input shows an alert and leaves the
		// screen open.
		String text = input.getText().toString().trim();
		if (text.isEmpty()) {
			UiHelper.showAlertResIds(CommonResultCodes.alertTitle, R.string.content_empty, this);
			return;
		}
		int command;
		try {
			command = storeValue(text);
		} catch (NumberFormatException e) {
			UiHelper.showAlertResIds(CommonResultCodes.alertTitle, StringRes.invalid_number, this);
			return;
		}
		// No command carries this value, so it goes straight back to the caller.
		if (command < 0) {
			finishWithResult(text);
			return;
		}
		// Set before sending so that isBusy reports true and the main menu delivers the reply
		// here.
		confirmPending = true;
		showProgress();
		if (command == 0) {
			HartApplication.getInstance().getMainMenu().onConnectionChanged(true);
		} else {
			HartApplication.getInstance().getMainMenu().sendCommand(command);
		}
	}

	private void finishWithResult(String text) {
		Intent data = new Intent();
		data.putExtra("result", text);
		data.putExtra("resId", resId);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean isBusy() {
		return confirmPending;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	/** The device took the value; 202 is followed by the custom unit text of 205. */
	@Override
	public int onCommandDone(int code) {
		// Replies that arrive when no write is pending are ignored, and -1 ends the chain.
		if (!confirmPending) {
			return -1;
		}
		// After 202 the screen stays pending and asks for 205 next, so it closes only after the
		// second reply.
		if (code == 202) {
			return 205;
		}
		confirmPending = false;
		dismissProgress();
		// A confirmed poll stores the new polling address in the decoder and in the preferences.
		if (code == 0) {
			HartFrameProcessor config = HartApplication.getInstance().getConfig();
			config.savePollingAddress();
			HartUtil.savePollingAddress(this, config);
		}
		// The caller gets the field's text as it stands, untrimmed.
		finishWithResult(input.getText().toString());
		return -1;
	}

	@Override
	public void onBack() {
		finish();
		overridePendingTransition(AnimRes.backEnter, AnimRes.backExit);
	}

	@Override
	public void finish() {
		// Clears the pending flag and leaves the listener list, so late replies cannot reach a
		// closed screen.
		confirmPending = false;
		HartApplication.getInstance().removeListener(this);
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same path as the title bar's back button, including the
		// back animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
