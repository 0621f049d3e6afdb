/*
 * Runs one HART device operation, chosen by the resId extra, from the first prompt through to the
 * final reply. onActionClicked picks a command and a dialog. The handler turns each dialog answer
 * into a sub-screen or a command send, and onCommandDone and onNoReply move the flow on once the
 * screen has registered as a listener with HartApplication in onCreate. The confirmPending flag
 * links each send to its reply: it is set just before sending and cleared by the first callback,
 * so unexpected replies are dropped. The fixed-current and trim operations step
 * requestData.statusCode through several command 40 round trips, and the polling operations try
 * one polling address after another until one answers.
 */
package cn.ixbenix.instrument.hart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.bluetoothcommon.CommonResultCodes;
import cn.ixbenix.instrument.hart.protocol.HartDevice;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;
import cn.ixbenix.instrument.hart.protocol.HartUtil;
import cn.ixbenix.instrument.hart.protocol.UiHelper;
import cn.ixbenix.instrument.hart.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class ContentCommandActivity
extends BaseActivity
implements HartDeviceOps, EditTitleBar.OnTitleBarClickListener, View.OnClickListener
{
	/**
	 * Handler message codes. The dialogs also carry them as nextResId, so a dialog's OK either
	 * opens a sub-screen, sends a command, returns a result or re-enables save.
	 */
	private static int MSG_EDIT_TEXT = 0;
	private static int MSG_EDIT_LIST = 1;
	private static int MSG_SUBMIT_COMMAND = 2;
	private static int MSG_CONTROL_LIST = 6;

	private static int MSG_RETURN_RESULT = 4;
	private static int MSG_ENABLE_SAVE = 5;
	
	private TextView titleView;
	private TextView detailView;
	
	/**
	 * statusText is the success toast shown after a plain command reply. detailText is the hint
	 * for the current operation; showStatus fills both.
	 */
	private String statusText = "";
	private String detailText = "";
	
	private int resId;

	private Button saveButton;
	private Button cancelButton;
	
	private EditTitleBar titleBar;
	
	/**
	 * Set only by onBack. It makes the reply to the exit command return a result and close the
	 * screen instead of re-enabling the save button.
	 */
	private boolean resultPending = false;

	private int pollBase;
	/**
	 * pollCount is the address being tried and grows by one per unanswered poll until it passes
	 * maxPollCount. For example, a scan tries 0 through 15 and gives up when pollCount reaches 16.
	 */
	int pollCount = 0;
	private int maxPollCount;

	private static String TAG = "ContentCommandActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.content_command);
		
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		
		// The resId extra selects the operation, and every later branch in this class compares
		// against it.
		this.resId = bundle.getInt("resId");
		
		String title = getResources().getString(this.resId);
		
		this.titleView =  (TextView) findViewById(IdRes.title_text);
		this.detailView = (TextView) findViewById(IdRes.detail_text);
		
		this.saveButton = (Button) findViewById(IdRes.action_button);
		this.cancelButton = (Button) findViewById(IdRes.cancel_button);
		
		this.saveButton.setOnClickListener(this);
		this.cancelButton.setOnClickListener(this);
		
		this.titleBar = (EditTitleBar) this.findViewById(IdRes.command_title_bar);
		
		this.titleBar.setListener(this);
		this.titleBar.hideSaveButton();
		
		
		this.titleView.setText(title);
		
		// Pre-builds the "<operation> done" text that a later reply without error shows as a toast.
		this.showStatus(this.resId);
		
		HartApplication app = HartApplication.getInstance();
		app.addListener(this);
		
		// The automatic address search needs no confirmation, so it starts polling from address 2
		// as soon as the screen opens.
		if (this.resId == StringRes.poll_address_auto) {
			this.onActionClicked();
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		// Back goes through onBack so that an active fixed-current state is left with command 40
		// before the screen closes. Returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds statusText as the operation name followed by the success word, and fills the hint for
	 * the operation. The range hints format the device's current PV together with its unit name,
	 * and set_pv_zero shows an extra note below its hint. Operations not listed keep an empty
	 * detail.
	 */
	private void showStatus(int resId) 
	{
		this.statusText = this.getString(resId) + " " + this.getString(CommonResultCodes.status_succeeded);
		this.detailText = "";
		HartApplication app = HartApplication.getInstance();
		HartFrameProcessor config = app.getConfig();
		
		if (resId == StringRes.command_prepare) {
			// no detail text for this command
		} else if( resId == StringRes.fixed_current_output) {
			this.detailText = this.getString(StringRes.fixed_current_output_hint);
			this.detailView.setText(this.detailText);
		} else if( resId == StringRes.set_lower_range) {
			this.detailText = this.getString(StringRes.set_lower_range_hint,
					config.getHartData().pv,
					HartUtil.describeValue(config.getHartData().pvUnit, config.getHartData().deviceType)
					);
			this.detailView.setText(this.detailText);
		} else if( resId == StringRes.set_upper_range) {
			this.detailText = this.getString(StringRes.set_upper_range_hint,
					config.getHartData().pv,
					HartUtil.describeValue(config.getHartData().pvUnit, config.getHartData().deviceType)
					);
			this.detailView.setText(this.detailText);
		} else if( resId == StringRes.trim_current_4ma ) {
			this.detailText = this.getString(StringRes.trim_current_4ma_hint);
			this.detailView.setText(this.detailText);
		} else if( resId == StringRes.trim_current_20ma ) {
			this.detailText = this.getString(StringRes.trim_current_20ma_hint);
			this.detailView.setText(this.detailText);
		} else if( resId == StringRes.set_pv_zero ) {
			this.detailText = this.getString(StringRes.set_pv_zero_hint);
			this.detailView.setText(this.detailText + "\n" + this.getString(StringRes.set_pv_zero_note));
		} else if( resId == StringRes.device_reset ) {
			this.detailText = this.getString(StringRes.device_reset_hint);
			this.detailView.setText(this.detailText);
		} else if( resId == StringRes.poll_address_scan ) {
			this.detailText = this.getString(StringRes.poll_address_scan_hint);
			this.detailView.setText(this.detailText);
		} else if( resId == StringRes.poll_address_scan_extended ) {
			this.detailText = this.getString(StringRes.poll_address_scan_extended_hint);
			this.detailView.setText(this.detailText);
		} else if( resId == StringRes.poll_address_auto ) {
			this.detailText = this.getString(StringRes.poll_address_auto_hint);
			this.detailView.setText(this.detailText);
		}
	}
	
	/**
	 * Handles dialog outcomes on the thread that created the activity. Request code 11 (text
	 * editor) and 12 (both list screens) are the codes that onActivityResult checks. Only
	 * MSG_SUBMIT_COMMAND reads msg.obj, which must hold an Integer under commandId.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>) msg.obj;
			
			if (what == MSG_EDIT_TEXT) {
				Intent intent = new Intent(ContentCommandActivity.this,
						ContentTextEditActivity.class);
				intent.putExtra("resId", ContentCommandActivity.this.resId);
				intent.putExtra("inputType", android.text.InputType.TYPE_CLASS_TEXT);
				
				ContentCommandActivity.this.startActivityForResult(intent, 11);
			} else if (what == MSG_EDIT_LIST || what == MSG_CONTROL_LIST) {
				Intent intent = null;
				if (what == MSG_EDIT_LIST) {
					intent = new Intent(ContentCommandActivity.this,
						ContentListEditActivity.class);
				} else if (what == MSG_CONTROL_LIST) {
					intent = new Intent(ContentCommandActivity.this,
							ContentListContrlActivity.class);
				}
				
				intent.putExtra("resId", ContentCommandActivity.this.resId);
				intent.putExtra("inputType", android.text.InputType.TYPE_CLASS_TEXT);
				
				ContentCommandActivity.this.startActivityForResult(intent, 12);
			} else if (what == MSG_RETURN_RESULT) {
				ContentCommandActivity.this.returnResult();
			} else if (what == MSG_SUBMIT_COMMAND) {
				int commandId = ((Integer)params.get("commandId")).intValue();
				
				ContentCommandActivity.this.showProgress();
				// confirmPending must be set before sending. The reply callbacks ignore any reply while confirmPending
				// is false.
				ContentCommandActivity.this.confirmPending = true;
				HartApplication.getInstance().getMainMenu().sendCommand(commandId);
			} else if (what == MSG_ENABLE_SAVE)  {
				ContentCommandActivity.this.saveButton.setEnabled(true);
			}
		}
	};
	
	/**
	 * Returns the default command for an operation. command_prepare maps to 48 when manufacturerId
	 * is 38 and hartRevision is at least 7, and to 41 otherwise. Fixed current and both trims map
	 * to 40, and anything else gives -1. onActionClicked replaces this value for the range, zero
	 * and reset operations.
	 */
	private int commandIdFor(int resId) {
		int result = -1;
		HartApplication app = HartApplication.getInstance();
		HartFrameProcessor config = app.getConfig();
		
		if (resId == StringRes.command_prepare) {
			if (config.manufacturerId == 38 && config.getHartData().hartRevision >= 7) {
				result = 48;
			} else {
				result = 41;
			}
		} else if (resId == StringRes.fixed_current_output 
				|| resId == StringRes.trim_current_20ma
				|| resId == StringRes.trim_current_4ma) {
			result = 40;
		}
		return result;
	}
	
	/**
	 * Hands resId back to the caller with RESULT_OK, once the exit command started by onBack has
	 * been answered.
	 */
	private void returnResult() 
	{
		Intent intent = new Intent();
		intent.putExtra("resId", this.resId);

		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
		overridePendingTransition(AnimRes.backEnter,AnimRes.backExit);
	}
	
	/**
	 * A non-cancelable dialog with only an OK button, so the user must go on. OK posts nextResId
	 * to the handler and wraps commandId in a params map for MSG_SUBMIT_COMMAND, because the
	 * handler reads it from there. For other codes, such as MSG_EDIT_TEXT from onCommandDone, the
	 * commandId of -1 is not used.
	 */
	private void showConfirmDialog(String alertText, int nextResId, int commandId)
	{
		final int _nextResId = nextResId;
		final int _commandId = commandId;
		new AlertDialog.Builder(this)  
	    .setTitle(CommonResultCodes.alert_title)
	    .setMessage(alertText)  
	    .setCancelable(false)
	    .setPositiveButton(CommonResultCodes.ok, new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	        	if (_nextResId == MSG_SUBMIT_COMMAND) {
	        		Map<String, Object> params = new HashMap<String, Object>();
	        		params.put("commandId", _commandId);
	        		
	        		Message message = new Message();
					message.what = _nextResId;
					message.obj = params;
					
	        		ContentCommandActivity.this.handler.sendMessage(message);
	        	} else {
	        		ContentCommandActivity.this.handler.sendEmptyMessage(_nextResId);
	        	}
	        }
	    }).show();	
	}

	private void showChoiceDialog(String alertText, int nextResId, int commandId)
	{
		HartApplication app = HartApplication.getInstance();
		final HartFrameProcessor config = app.getConfig();
		
		final int _nextResId = nextResId;
		final int _commandId = commandId;
		// Unlike showConfirmDialog this one can be dismissed. Cancel, back or a touch outside
		// re-enables the save button that onActionClicked disabled.
		new AlertDialog.Builder(this)  
		.setTitle(CommonResultCodes.alert_title)
		.setMessage(alertText)  
		.setCancelable(true)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ContentCommandActivity.this.saveButton.setEnabled(true);
			}
		})
		.setNegativeButton(CommonResultCodes.cancel, new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
				ContentCommandActivity.this.saveButton.setEnabled(true);
			}
		})
		.setPositiveButton(CommonResultCodes.ok, new DialogInterface.OnClickListener() {  
			@Override  
			public void onClick(DialogInterface dialog, int which) {  
				// Dispatches the same way as showConfirmDialog: only a submit carries the command
				// id.
				if (_nextResId == MSG_SUBMIT_COMMAND) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("commandId", _commandId);
					
					Message message = new Message();
					message.what = _nextResId;
					message.obj = params;
					
					ContentCommandActivity.this.handler.sendMessage(message);
				} else {
					ContentCommandActivity.this.handler.sendEmptyMessage(_nextResId);
				}
			}
		}).show();	
	}
	
	@Override
	public boolean isBusy()
	{
		// Reports busy while a command sent from this screen is waiting for its reply.
		return this.confirmPending;
	}
	
	@Override
	public void onSave()
	{
		
	}
	
	/**
	 * Back while a command state is active (above STATUS_NONE) does not finish at once. It sends
	 * command 40 with value 0 and state WARN first. The reply reaches the WARN branch of
	 * onCommandDone, and resultPending makes that branch return a result and finish.
	 */
	@Override
	public void onBack()
	{
		HartApplication app = HartApplication.getInstance();
		HartFrameProcessor config = app.getConfig();
		
		if (config.getRequestData().statusCode > HartDevice.STATUS_NONE) {
			config.getRequestData().statusCode = HartDevice.STATUS_WARN;
			config.getRequestData().fixedCurrent = 0f;
			this.resultPending = true;
			
    		Map<String, Object> params = new HashMap<String, Object>();
    		params.put("commandId", 40);
    		
    		Message message = new Message();
			message.what = MSG_SUBMIT_COMMAND;
			message.obj = params;
			
    		this.handler.sendMessage(message);
		} else {
			// Nothing is in progress, so the screen closes without setting a result.
			this.finish();
			overridePendingTransition(AnimRes.backEnter,AnimRes.backExit);
		}
	}
	
	@Override
	public boolean isReady()
	{
		return true;
	}
	
	@Override
	public void finish()
	{
		// Clearing confirmPending and unregistering stop any late reply from being handled by a finished
		// screen.
		this.confirmPending = false;
		HartApplication app = HartApplication.getInstance();
		app.removeListener(this);
		super.finish();
	}
	
	/**
	 * A reply is handled only once per sent command, because confirmPending is cleared before anything else.
	 */
	@Override
	public int onNoReply(int cmdDataCode)
	{
		if (this.confirmPending == false) {
			return -1;
		}
		
		this.confirmPending = false;
		
		// Code 0 during a polling operation means the current address did not answer, so the next
		// one is tried. For example, when a scan at pollCount 15 fails, pollCount becomes 16,
		// which is over maxPollCount 15, so "not found" is shown.
		if (cmdDataCode == 0) {
			if (this.resId == StringRes.poll_address_scan 
					|| this.resId == StringRes.poll_address_scan_extended
					|| this.resId == StringRes.poll_address_auto) {
				this.pollCount++;
				
				this.dismissProgress();
				
				if (this.pollCount > this.maxPollCount) {
					UiHelper.showAlertResIds(CommonResultCodes.alert_title, StringRes.poll_address_not_found, this);
				} else {
					Log.i(TAG, "Start polling address:" + this.pollCount);
					this.startPolling();
				}
				return -1;
			}
		} 
		
		// Any other failure, including code 0 outside polling, shows the code in a long toast.
		this.dismissProgress();
		
		Toast.makeText(this,this.getString(StringRes.command_error_code, cmdDataCode), Toast.LENGTH_LONG).show();
		
		return -1;
	}
	
	@Override
	public int onCommandDone(int cmdType)
	{
		if (this.confirmPending == false) {
			return -1;
		}
		
		this.confirmPending = false;
		
		// Command 40 runs a small state machine on requestData.statusCode: NONE, then OK, then
		// WARN, then UNKNOWN.
		if (cmdType == 40) {
			HartApplication app = HartApplication.getInstance();
			HartFrameProcessor config = app.getConfig();
			
			float preCurrent = config.getHartData().fixedCurrent;
			
			// In effect currentText always shows the requested value. The device's reading counts only
			// when the two already match.
			if (preCurrent != config.getRequestData().fixedCurrent) {
				preCurrent = config.getRequestData().fixedCurrent;
			}
			
			// currentText is built before any branch below resets fixedCurrent, so prompts show the value that
			// was in effect.
			String currentText = String.format("%.3f", preCurrent);
			
        	String nextStep = null;
        	int nextResId = -1;
			// This is the first reply to a submit made from status NONE. For trim 4 mA,
			// onActionClicked sent 40 with value 0; here the status becomes OK, the value becomes
			// 4 and 40 is returned with confirmPending set, so the next reply lands in the OK
			// branch below.
			if (config.getRequestData().statusCode == HartDevice.STATUS_NONE) {
				config.getRequestData().statusCode = HartDevice.STATUS_OK;
				
				this.dismissProgress();
				// The trim operations answer the first reply themselves. They set 4 or 20 and mark
				// confirmPending again so the next reply is handled. Only this path returns 40; every other
				// path returns -1.
				if (this.resId == StringRes.trim_current_4ma) {
					config.getRequestData().fixedCurrent = 4;
					this.confirmPending = true;
					return 40;
				} else if (this.resId == StringRes.trim_current_20ma) {
					config.getRequestData().fixedCurrent = 20;
					this.confirmPending = true;
					return 40;
				}
				
				// Fixed current output skips the OK state and goes straight to WARN. The dialog
				// shows the chosen value (12 is shown as "12.000"), and its OK sends 40 again with
				// value 0, whose reply takes the WARN branch.
				if (this.resId == StringRes.fixed_current_output) {
					config.getRequestData().statusCode = HartDevice.STATUS_WARN;
					config.getRequestData().fixedCurrent = 0; //从0开始读数
					
					nextStep = this.getString(StringRes.current_output_value, currentText);
		        	nextResId = MSG_SUBMIT_COMMAND;
		        	
					this.showConfirmDialog(nextStep, nextResId, 40);
					return -1;
				} else {
					nextStep = this.getString(StringRes.current_output_value, currentText);
		        	nextResId = MSG_EDIT_TEXT;
				}
				
				
			} else if ((config.getRequestData().statusCode != HartDevice.STATUS_OK)) {
				if ((config.getRequestData().statusCode == HartDevice.STATUS_WARN)) {
					config.getRequestData().statusCode = HartDevice.STATUS_UNKNOWN;
					
					this.dismissProgress();
					
					if (this.resultPending == true) {
						nextStep = this.getString(StringRes.operation_prefix) + this.getString(this.resId) + this.getString(CommonResultCodes.status_failed) + this.getString(StringRes.transmitter_zero_notsupport);
						nextResId = MSG_RETURN_RESULT;
					}  else {
						nextStep = this.getString(StringRes.operation_prefix) + this.getString(this.resId) + this.getString(CommonResultCodes.status_failed) + this.getString(StringRes.transmitter_zero_notsupport);
						nextResId = MSG_ENABLE_SAVE;
					}
				} else {
					this.dismissProgress();
					
					if (this.resultPending == true) {
						nextStep = this.getString(StringRes.operation_prefix) + this.getString(this.resId) + this.getString(CommonResultCodes.status_failed) + this.getString(StringRes.transmitter_zero_notsupport);
						nextResId = MSG_RETURN_RESULT;
					}  else {
						nextStep = this.getString(StringRes.operation_prefix) + this.getString(this.resId) + this.getString(CommonResultCodes.status_failed) + this.getString(StringRes.transmitter_zero_notsupport);
						nextResId = MSG_ENABLE_SAVE;
					}
					
				}
			} else {
				config.getRequestData().statusCode = HartDevice.STATUS_WARN;
				
				this.dismissProgress();
				
				if (this.resId == StringRes.fixed_current_output) {
					config.getRequestData().fixedCurrent = 0;
					
					nextStep = this.getString(StringRes.current_output_value, currentText);
		        	nextResId = MSG_SUBMIT_COMMAND;
		        	
					this.showConfirmDialog(nextStep, nextResId, 40);
					return -1;
				} else  if (this.resId == StringRes.trim_current_4ma) {
					
				} else  if (this.resId == StringRes.trim_current_20ma) {
					
				} else {
					return -1;
				}
				
				nextStep = this.getString(StringRes.current_output_value, currentText);
	        	nextResId = MSG_EDIT_TEXT;
			} 
			
			// Shared exit for the edit and failure cases. The commandId is -1 because none of
			// these codes is a submit.
			this.showConfirmDialog(nextStep, nextResId, -1);
		} else if (cmdType == 0 
				&& (this.resId == StringRes.poll_address_scan 
				|| this.resId == StringRes.poll_address_scan_extended
				|| this.resId == StringRes.poll_address_auto)) {
			this.dismissProgress();
			
			HartApplication app = HartApplication.getInstance();
			HartFrameProcessor config = app.getConfig();
			
			config.savePollingAddress();
			HartUtil.savePollingAddress(this, config);
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ContentCommandActivity.this); 
		    builder.setTitle(getString(CommonResultCodes.alert_title));
		    builder.setMessage(getString(StringRes.poll_address_found, this.pollCount));

		    builder.setPositiveButton(CommonResultCodes.ok, new DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {  
		        	ContentCommandActivity.this.setResult(Activity.RESULT_OK);
		        	ContentCommandActivity.this.finish();
		    		overridePendingTransition(AnimRes.backEnter,AnimRes.backExit);
		        }
		    });

		    builder.create().show();
		    
		} else {
			// Replies to plain commands, and cmdType 0 outside polling, end the operation. A toast
			// appears, or for command 48 an alert chosen from the status byte, and the save button
			// comes back.
			this.dismissProgress();
			
			if (cmdType == 48)  {
				HartApplication app = HartApplication.getInstance();
				HartFrameProcessor config = app.getConfig();
				
				// Each bit is tested on its own; with several bits set, such as 3, the lowest one
				// picks the alert.
				if ((config.getHartData().statusByte & 1) != 0) {
					UiHelper.showAlertResIds(CommonResultCodes.alert_title, StringRes.status_analog_fixed, this);
				} else if ((config.getHartData().statusByte & 2) != 0) {
					UiHelper.showAlertResIds(CommonResultCodes.alert_title, StringRes.status_analog_saturated, this);
				} else if ((config.getHartData().statusByte & 4) != 0) {
					UiHelper.showAlertResIds(CommonResultCodes.alert_title, StringRes.status_ma_nonprimary, this);
				} else if ((config.getHartData().statusByte & 8) != 0) {
					UiHelper.showAlertResIds(CommonResultCodes.alert_title, StringRes.status_polling_address, this);
				} else if ((config.getHartData().statusByte & 16) != 0) {
					UiHelper.showAlertResIds(CommonResultCodes.alert_title, StringRes.status_loop_fixed, this);
				} else if ((config.getHartData().statusByte & 32) != 0) {
					UiHelper.showAlertResIds(CommonResultCodes.alert_title, StringRes.status_loop_disabled, this);
				} else {
					Toast.makeText(this,this.statusText, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this,this.statusText, Toast.LENGTH_SHORT).show();
			}
			this.saveButton.setEnabled(true);		
		}
		
		return -1;
	}
	
	/**
	 * Continues after a sub-screen. Request 11 is the text editor opened after a command 40 value
	 * prompt, and request 12 is the list screen for choosing a fixed current. Results other than
	 * RESULT_OK are ignored, and each send here is command 40.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		HartApplication app = HartApplication.getInstance();
		HartFrameProcessor config = app.getConfig();
		
		int commandId = 40;
		
		if (resultCode == Activity.RESULT_OK && requestCode == 11) {
			// Trims send 40 with value 0 at once, without using the text entered in the editor.
			if (this.resId == StringRes.trim_current_20ma || this.resId == StringRes.trim_current_4ma) {
				config.getRequestData().fixedCurrent = 0; //从0开始读数
				
				Map<String, Object> params = new HashMap<String, Object>();
        		params.put("commandId", commandId);
        		
        		Message message = new Message();
				message.what = MSG_SUBMIT_COMMAND;
				message.obj = params;
				
        		this.handler.sendMessage(message);
			} else {
				// Other operations show the entered text in a confirmation before sending 40 with
				// value 0. A null result sends nothing.
				Bundle extras = data.getExtras();
				String result = extras.getString("result");
				
				if (result != null) {
					config.getRequestData().fixedCurrent = 0; //从0开始读数
					
					String nextStep = this.getString(StringRes.current_output_value, result);
	        		this.showConfirmDialog(nextStep, MSG_SUBMIT_COMMAND, commandId);
				}
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == 12) {
			Bundle extras = data.getExtras();
			String result = extras.getString("result");
			
			float current = 0f;
			
			try {
				// A null or non-numeric result throws here. current stays 0, so the return below stops
				// after the alert.
				current = Float.valueOf(result);
			} catch (Throwable t) {
				new AlertDialog.Builder(this)  
			    .setTitle(CommonResultCodes.alert_title)
			    .setMessage(StringRes.invalid_number)  
			    .setCancelable(false)
			    .setPositiveButton(CommonResultCodes.ok, new DialogInterface.OnClickListener() {  
			        @Override  
			        public void onClick(DialogInterface dialog, int which) {  
			        	
			        }
			    }).show();
			}
			
			// Input of zero or below, such as 0 or -2.5, stops here without a message. "12.5"
			// carries on.
			if (current <= 0) {
				return;
			}
			
			if (current > 0) {
				// A new value restarts the sequence from NONE, so its reply takes the NONE branch
				// of onCommandDone.
				config.getRequestData().fixedCurrent = current;
				config.getRequestData().statusCode = HartDevice.STATUS_NONE;
				
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("commandId", commandId);
				
				Message message = new Message();
				message.what = MSG_SUBMIT_COMMAND;
				message.obj = params;
				
				this.handler.sendMessage(message);
			}
		}
	}
	
	@Override
	public void onClick(View view)
	{
		if (view.getId() == IdRes.action_button) {
			this.onActionClicked();
		} else if (view.getId() == IdRes.cancel_button){
			this.onBack();
		}
	}
	
	/**
	 * Starts the operation for resId after disabling the save button. Most branches ask first in a
	 * cancellable choice dialog, the polling branches start at once, and any other resId, such as
	 * command_prepare, sends the commandIdFor value directly.
	 */
	public void onActionClicked()
	{
		String nextStep = null;
    	int nextResId = -1;
    	int commandId = -1;
    	
    	this.saveButton.setEnabled(false);
    	
    	commandId = this.commandIdFor(this.resId);
    	if (this.resId == StringRes.fixed_current_output) {
    		nextStep = this.getString(StringRes.fixed_current_prompt);
        	nextResId = MSG_CONTROL_LIST;
    	} else if(this.resId == StringRes.set_lower_range) {
    		nextStep = this.getString(StringRes.set_range_confirm);
        	nextResId = MSG_SUBMIT_COMMAND;
        	commandId = 37;
    	} else if(this.resId == StringRes.set_upper_range) {
    		nextStep = this.getString(StringRes.set_range_confirm);
        	nextResId = MSG_SUBMIT_COMMAND;
        	commandId = 36;
    	} else if (this.resId == StringRes.trim_current_4ma || this.resId == StringRes.trim_current_20ma) {
    		HartApplication app = HartApplication.getInstance();
			HartFrameProcessor config = app.getConfig();
			
    		// A trim begins by sending 40 with value 0 from status NONE. The later steps happen in
    		// onCommandDone.
    		config.getRequestData().fixedCurrent = 0; //从0开始读数
			config.getRequestData().statusCode = HartDevice.STATUS_NONE;
    		
    		showChoiceDialog(this.getString(StringRes.fixed_current_prompt), MSG_SUBMIT_COMMAND, 40);
			return;
    	} else if(this.resId == StringRes.set_pv_zero ) {
    		HartApplication app = HartApplication.getInstance();
			HartFrameProcessor config = app.getConfig();
			
			// Both cases use the same prompt and differ only in the command: 52 for manufacturerId
			// 38 at revision 7 or later, and 43 otherwise.
			if (config.manufacturerId == 38 
					&& config.getHartData().hartRevision >= 7) {
				nextStep = this.getString(StringRes.set_pv_zero_confirm);
				nextResId = MSG_SUBMIT_COMMAND;
				commandId =  52;
			} else {
				nextStep = this.getString(StringRes.set_pv_zero_confirm);
	        	nextResId = MSG_SUBMIT_COMMAND;
	        	commandId =  43;
			}
    	} else if(this.resId == StringRes.device_reset) {
    		nextStep = this.getString(StringRes.device_reset_confirm);
        	nextResId = MSG_SUBMIT_COMMAND;
        	commandId = 42;
    	} else if(this.resId == StringRes.poll_address_scan) {
    		// Polling ranges: scan covers 0 to 15, extended scan 16 to 31 and auto 2 to 15.
    		// pollCount starts at the first address tried.
    		this.pollBase = 0;
    		this.maxPollCount = 15;
    		this.pollCount = 0;
    		
    		this.startPolling();
    		return;
    	} else if(this.resId == StringRes.poll_address_scan_extended) {
    		this.pollBase = 16;
    		this.pollCount = 16;
    		this.maxPollCount = 31;
    		
    		this.startPolling();
    		return;
    	} else if(this.resId == StringRes.poll_address_auto) {
    		this.pollBase = 2;
    		this.pollCount = 2;
    		this.maxPollCount = 15;
    		
    		this.startPolling();
    		return;
    	} else {
    		this.showProgress();
    		
        	this.confirmPending = true;
        	HartApplication.getInstance().getMainMenu().sendCommand(commandId);
    		
    		return;
    	}
    	
    	this.showChoiceDialog(nextStep, nextResId, commandId);
	}
	
	/**
	 * Shows the address being tried, marks a reply as expected before anything is triggered,
	 * stores pollCount as the polling address and calls onConnectionChanged(true) on the main
	 * menu. onCommandDone handles the outcome as cmdType 0, and onNoReply handles it as code 0.
	 */
	public void startPolling() {
		this.showProgressMessage(this.getString(StringRes.polling_address,
				this.pollCount));
		
		HartApplication app =  HartApplication.getInstance();
		HartFrameProcessor config = app.getConfig();
		
		this.confirmPending = true;
		
		config.setPollingAddress(this.pollCount);
		HartApplication.getInstance().getMainMenu().onConnectionChanged(true);
	}
	
}
