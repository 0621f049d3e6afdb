/*
 * Lets the user change the date stored in the device. onCreate reads resId, registers with
 * HartApplication and posts a task that loads the picker from the device's year, month and day.
 * onSave copies the picked date into the request data and sends command 18, and the first reply
 * after that closes the screen with RESULT_OK and the resId. The saved flag links the send to the
 * reply and is cleared in finish.
 */
package cn.ixbenix.instrument.hart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;
import cn.ixbenix.instrument.hart.ui.BaseActivity;

public class ContentDateEditActivity extends BaseActivity
implements HartDeviceOps, EditTitleBar.OnTitleBarClickListener
{
	private TextView titleView;
	private TextView hintView;
	private Button saveButton = null;
	private DatePicker datePicker = null;
	
	private EditTitleBar titleBar;
	
	private int resId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.content_date_edit);
		
		this.saveButton = (Button) findViewById(IdRes.edit_right_button);  
		this.saveButton.setVisibility(View.VISIBLE);  
		this.saveButton.setText(StringRes.save);  
		this.datePicker = (DatePicker) findViewById(IdRes.datepicker);  
		this.datePicker.setVisibility(View.VISIBLE);
		
		saveButton.setOnClickListener(new View.OnClickListener()  
        {  
            @Override  
            public void onClick(View v)  
            {  
                onSave();  
            }  
        });  
		
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		
		this.resId = bundle.getInt("resId");
		
		String title = getResources().getString(this.resId);
		
		this.titleView =  (TextView) findViewById(IdRes.title_text);
		this.hintView = (TextView) findViewById(IdRes.hint_text);
		
		this.titleBar = (EditTitleBar) this.findViewById(IdRes.edit_title_bar);
		this.titleBar.setListener(this);
		this.titleBar.setSaveButtonTitle(StringRes.save);
		
		this.titleView.setText(title);
		
		HartApplication app = HartApplication.getInstance();
		app.addListener(this);
		
		// The picker is filled by a task posted to the main thread's handler, so it runs after
		// onCreate returns.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override  
	        public void run() {  
				ContentDateEditActivity.this.updateDatePicker(ContentDateEditActivity.this.resId);
	        }
		});
	}
	
	private void updateDatePicker(int resId)
	{
		HartApplication app = HartApplication.getInstance();
		HartFrameProcessor config = app.getConfig();
		
		// Device months count from 1 and DatePicker months count from 0, so March (3) is shown as
		// index 2, and storeSelectedDate adds the 1 back. With a null listener there is no change
		// callback, so the values are read when saving.
		this.datePicker.init(
				config.getHartData().year, 
				config.getHartData().month - 1, 
				config.getHartData().day,
				null);
	}
	
	/**
	 * True from the send until finish; both isBusy and onCommandDone depend on it.
	 */
	private boolean saved = false;
	/**
	 * Fills requestData for resId and returns the command to send: 18 for device_date, or -1 with
	 * nothing filled for any other resId. The tag and descriptor are copied from the device data,
	 * so the request holds the device's current values next to the new date.
	 */
	private int storeSelectedDate(int resId)
	{
		int commandId = -1;
		
		HartApplication app = HartApplication.getInstance();
		HartFrameProcessor config = app.getConfig();
		
		if (resId == StringRes.device_date) {
			commandId = 18;
			
			config.getRequestData().tag = config.getHartData().tag;
			config.getRequestData().descriptor = config.getHartData().descriptor;
			
			config.getRequestData().year = this.datePicker.getYear();
			config.getRequestData().month = this.datePicker.getMonth() + 1;
			config.getRequestData().day = this.datePicker.getDayOfMonth();
		}
		
		return commandId;
	}
	
	@Override
	public void onSave()
	{
		this.showProgress();
		
		int commandId = this.storeSelectedDate(this.resId);
		
		// Set before sending. isBusy and onCommandDone both depend on it.
		this.saved = true;
		HartApplication.getInstance().getMainMenu().sendCommand(commandId);
	}
	
	@Override
	public boolean isBusy()
	{
		return this.saved;
	}
	
	@Override
	public void onBack()
	{
		this.finish();
		overridePendingTransition(AnimRes.backEnter,AnimRes.backExit);
	}
	
	@Override
	public boolean isReady()
	{
		return true;
	}
	
	@Override
	public void finish()
	{
		this.saved = false;
		HartApplication app = HartApplication.getInstance();
		app.removeListener(this);
		super.finish();
	}

	@Override
	protected void onDestroy()
	{
		// A screen destroyed without finish() stops listening here.
		HartApplication.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public int onCommandDone(int cmdType)
	{
		// Any reply while saved is set ends the screen, whatever its cmdType.
		if (this.saved == false) {
			return -1;
		}
		
		this.dismissProgress();
		
		Intent intent = new Intent();
		intent.putExtra("resId", this.resId);
		
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
		overridePendingTransition(AnimRes.backEnter,AnimRes.backExit);
		
		return -1;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		// Back closes the screen without saving and without setting a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(AnimRes.backEnter,AnimRes.backExit);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
