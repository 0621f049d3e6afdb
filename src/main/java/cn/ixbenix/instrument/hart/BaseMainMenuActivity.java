/*
 * Hosts a tabbed main menu whose fragments sit in a FragmentTabHost, and routes HART device status
 * messages from a Handler to the application's registered device listeners. Subclasses supply the
 * fragment classes, tab title ids and tab indicators, which initTabs pairs by index during
 * onCreate. Negative message codes carry an Integer[] of arguments and go to the send-failed,
 * error-reply or no-reply dispatchers. Other codes may show a status toast or refresh the menu
 * before going to dispatchCommandDone. Child screens start through a guarded
 * startActivityForResult that allows one launch per resume.
 */
package cn.ixbenix.instrument.hart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import cn.ixbenix.instrument.bluetooth.common.util.BaseUIUtil;
import cn.ixbenix.instrument.bluetoothcommon.CommonResultCodes;
import cn.ixbenix.instrument.hart.ui.CommandState;
import cn.ixbenix.instrument.hart.protocol.UiHelper;
import app.storage.prefs.store.PreferenceStore;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseMainMenuActivity extends FragmentActivity implements View.OnClickListener {
	protected FragmentTabHost tabHost;
	protected LayoutInflater inflater;
	private ImageView okButton;
	private TextView cancelButton, pollingButton, settingsButton;;
	private static boolean created;
	/**
	 * Keyed by tag; registerFragment casts every value to CommandState, so a fragment that does
	 * not implement it throws ClassCastException.
	 */
	private Map<String, CommandState> fragments = new HashMap<String, CommandState>();
	protected boolean destroyed = false;
	protected HartFrameProcessor session = null;
	protected PreferenceStore channel = null;
	private String logTag="BaseMainMenuActivity";
	/**
	 * Set true in onResume and cleared by each accepted launch, so only one child activity can
	 * start until this activity resumes again.
	 */
	protected boolean canStartActivity=false;
	private int resId;
	/**
	 * Assigned in onCreate; the dialog buttons and the handler call through it.
	 */
	BaseMainMenuActivity activity;
	protected  boolean menuHidden=false;
	/**
	 * Cleared when dispatchCommandDone sees code 404; together with destroyed it drives isBusy.
	 */
	protected boolean waiting=false;
	public boolean enabled = false;
	
	/**
	 * Fragment classes and title ids are read by the same index, so the title array must be at
	 * least as long as the class array. Each tab is tagged with its title string, and its fragment
	 * gets an "index" argument, e.g. three classes give arguments 0, 1 and 2.
	 */
	private void initTabs() {
		
		inflater = LayoutInflater.from(this);
		tabHost = findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), IdRes.realTabContent);
		getSupportFragmentManager();

		/* Generate Tab Items */
		int fragmentCount = this.getFragmentClasses().length;
		for (int i = 0; i < fragmentCount; i++) {
			String title =getString(this.getTabTitleIds()[i]);

			// create new TabSpec Object
			TabHost.TabSpec tabSpec = tabHost.newTabSpec(title)
					.setIndicator(this.createTabIndicator(i));

			Bundle bundle = new Bundle();
			bundle.putInt("index", i);

			tabHost.addTab(tabSpec,
					this.getFragmentClasses()[i], bundle);
		}

	}

	protected abstract View createTabIndicator(int index);
	/**
	 * Confirming sets result code 3 and finishes, which lets the caller tell exit apart from
	 * reconnect (4); cancelling only closes the dialog.
	 */
	private void showExitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(activity.getString(CommonResultCodes.confirmTitle));
		builder.setMessage(activity.getString(StringRes.exitMessage));
		builder.setCancelable(true);
		builder.setNegativeButton(CommonResultCodes.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
		builder.setPositiveButton(CommonResultCodes.ok, new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(3);
				activity.finish();
			}});	
		
		Dialog dialog = builder.create();
		dialog.show();
	} 

	public abstract Class[] getFragmentClasses();


	/**
	 * Uses the same result code 4 as a confirmed reconnect, without asking the user.
	 */
	public void finishWithResult() {
		setResult(4);		
		activity.finish();
	}
	public void showReconnectDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(activity.getString(CommonResultCodes.confirmTitle));
		builder.setMessage(activity.getString(StringRes.finishMessage));
		builder.setCancelable(true);
		builder.setNegativeButton(CommonResultCodes.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
		builder.setPositiveButton(CommonResultCodes.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(4);
				activity.finish();
			}});	
		
		Dialog dialog = builder.create();
		dialog.show();
	} 
	public void saveRecord() {

	}
	
	/**
	 * Negative codes are routed by their argument array, and non-negative codes are treated as
	 * command completions. Only paths that do not return early reach onResult.
	 */
	protected Handler handler = new Handler() {


		@Override
		public void handleMessage(Message msg) {
			int ret = -1;
			int what = msg.what;
			String desc = null;
			if (what < 0) {
				// negative codes carry an Integer[] of arguments for the device
				switch (what) {
				// objs[0] is the command and objs[1] the message id; with fewer than two elements
				// the message is dropped and onResult is not called.
				case -3:
					Integer[] objs = (Integer[]) msg.obj;
					if (objs.length <= 1)
						return;
					int command = objs[0];
					int msgId = objs[1];
					ret = activity.dispatchErrorReply(command, msgId);
					break;
				// The dispatcher's return value is discarded and onResult is not called for send
				// failures.
				case -1:
					Integer[] flags = (Integer[]) msg.obj;
					if (flags.length <= 1)
						return;
					activity.dispatchSendFailed(flags[0], flags[1]);
					return;
				case -2:
					Integer[] values = (Integer[]) msg.obj;
					if (values.length <= 1)
						return;
					ret = activity.dispatchNoReply(values[0]);
					break;
				// Any other negative code is handled the same way as -1.
				default:
					Integer[] commands = (Integer[]) msg.obj;
					if (commands.length <= 1)
						return;
					activity.dispatchSendFailed(commands[0], commands[1]);
					return;
				}
			} else {
				boolean invalidate = false;
				Object obj = msg.obj;
				if (obj != null) {
					// A positive obj is taken as a string resource id and shown as "prefix:text";
					// a non-Integer obj would throw ClassCastException on the cast.
					if ((int) obj > 0) {
						desc = getString((int) obj);
						if (desc != null) {
							Toast.makeText(activity, getString(StringRes.statusPrefix)+":"+desc, Toast.LENGTH_LONG).show();
						}
					}
				}
				// Codes 0, 401 and 404 rebuild the options menu, so onCreateOptionsMenu runs
				// again.
				if (msg.what == 0
						|| msg.what == 401) {
					invalidate = true;
				}
				if (msg.what == 404) {
					invalidate = true;
				}
				if (invalidate) {
					activity.invalidateOptionsMenu();
				}
				ret = activity.dispatchCommandDone(msg.what);
			}
			// ret stays -1 if no listener handled the message.
			BaseMainMenuActivity.this.onResult(ret);
		}
	};

	/**
	 * Two passes: a listener that is both busy and ready wins, otherwise the first busy one. E.g.
	 * with A busy and not ready and B busy and ready, B handles it; with only A busy, A does. The
	 * method returns -1 if no listener is busy.
	 */
	public int dispatchSendFailed(int command, int msgId) {
		for (HartDeviceOps dev : HartApplication.getInstance().getListeners()) {
			if (dev.isBusy()) {
				if (dev.isReady()) {
					return dev.onSendFailed(command, msgId);
				}
			}
		}		
		for (HartDeviceOps dev : HartApplication.getInstance().getListeners()) {
			if (dev.isBusy()) {
				return dev.onSendFailed(command, msgId);
			}
		}
		return -1;
	}

	public abstract void onResult(int ret);
	public abstract void sendCommand(int command);
	public Handler getHandler() {
		return handler;
	}
	public void registerFragment(String tag, androidx.fragment.app.Fragment fragment) {
		fragments.put(tag, (CommandState) fragment);
	}
	public void onConnectionChanged(boolean connected) { 
	}
	 /**
	  * Both request codes refresh only the first visible fragment, and HashMap iteration order
	  * decides which one that is when several are visible.
	  */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 switch (requestCode) {
			case 11:
			case 13:
				if (resultCode== Activity.RESULT_OK) {						
					// refresh the first visible fragment
					for (CommandState fragment : fragments.values()) {
						if (fragment.isVisible()) {
							fragment.reload();
							fragment.updateViews();
							break;							
						}
					}								
				}
				break;

			default:
				break;
			}
	 }
	 public void openRecords() {
		 
	 }
	 
	 public void toggleLoopPower() {

	}
	 /**
	  * Goes through the guarded startActivityForResult, so the launch is dropped while another is
	  * pending; the transition is still applied.
	  */
	 public void openSettings(){
		 	Intent intent = HartApplication.getInstance().buildLaunchIntent(this);
			intent.putExtra("resId", resId);
			startActivityForResult(intent, 11);
			overridePendingTransition(AnimRes.forwardEnter, AnimRes.forwardExit);			
	}
	 /**
	  * Sends a fixed "resId" extra instead of the field, and sets no transition animation.
	  */
	 public void openContentCommand(){
			Intent intent = new Intent(this, ContentCommandActivity.class);
			intent.putExtra("resId",StringRes.poll_address_auto);
			startActivityForResult(intent, 13);
	}
	 public void openPolling(){
			Intent intent = new Intent(this, PollingActivity.class);
			intent.putExtra("resId", resId);
			startActivityForResult(intent, 13);
			overridePendingTransition(AnimRes.forwardEnter, AnimRes.forwardExit);			
	 
	 }
	
	/**
	 * setContentView must come before initTabs because initTabs looks up the tab host in that
	 * layout. The activity then registers itself with the application as the main menu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		created = false;
		setContentView(LayoutRes.mainMenu);
		
		this.initTabs();
		BaseUIUtil.enabledBack(this);
		activity = this;
		HartApplication.getInstance().setMainMenu(activity);
		this.enabled = HartApplication.getInstance().isEnabled();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(!this.menuHidden){
			getMenuInflater().inflate(MenuRes.mainMenu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showExitDialog();
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
		if (id == IdRes.menuReconnect) {
			showReconnectDialog();
			return true;
		} else if (id == IdRes.menuExit) {
			showExitDialog();
			return true;
		} else if (id == IdRes.menuSettings) {
			openSettings();
			return true;
		} else if (id == IdRes.menuPolling) {
			openPolling();
			return true;
		} else if (id == IdRes.menuShare) {
			UiHelper.shareQrCode(this);
			return true;
		} else if (id == IdRes.menuData) {
			saveRecord();
			return true;
		} else if (id == IdRes.menuRecords) {
			openRecords();
			return true;
		} else if (id == android.R.id.home) {
			showExitDialog();
			return true;
		} else if (id == IdRes.menuLoopPower) {
			toggleLoopPower();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onResume() {
		canStartActivity = true;
		super.onResume();
	}
	@Override
	public void onClick(View view) {
		// The ok and cancel buttons both finish with RESULT_OK.
		if (view == okButton) {
			setResult(Activity.RESULT_OK);
			finish();
		} else if (view == cancelButton) {
			setResult(Activity.RESULT_OK);
			finish();
		} else if (view == pollingButton) {
	        openPolling();
		} else if (view == settingsButton) {
			// Same launch as openSettings, including the single-launch guard.
			Intent  intent = HartApplication.getInstance().buildLaunchIntent(this);
			intent.putExtra("resId", resId);
			startActivityForResult(intent, 11);
			overridePendingTransition(AnimRes.forwardEnter, AnimRes.forwardExit);
		}
	}	
	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	public abstract int[] getTabTitleIds();

	/**
	 * Code 404 skips the listeners entirely: it clears waiting and returns getDefaultResult, which
	 * is -1 unless a subclass overrides it. Other codes use the same busy-and-ready-first search
	 * as dispatchSendFailed.
	 */
	public int dispatchCommandDone(int what) {
		if(what==404){
			waiting=false;
			return this.getDefaultResult();
		}
		for (HartDeviceOps dev : HartApplication
				.getInstance().getListeners()) {
			if (dev.isBusy()) {
				if (dev.isReady()) {
					return dev.onCommandDone(what);
				}
			}
		}
		for (HartDeviceOps dev : HartApplication
				.getInstance().getListeners()) {
			if (dev.isBusy()) {
				return dev.onCommandDone(what);
			}
		}
		return -1;
	 }
	public int getDefaultResult(){
		return -1;
	}
	
	/**
	 * Same two-pass listener search as dispatchSendFailed, keyed only by command.
	 */
	public int dispatchNoReply(int command) {
		for (HartDeviceOps dev : HartApplication
				.getInstance().getListeners()) {
			if (dev.isBusy()) {
				if (dev.isReady()) {
					return dev.onNoReply(command);
				}
			}
		}
		for (HartDeviceOps dev : HartApplication
				.getInstance().getListeners()) {
			if (dev.isBusy()) {
				return dev.onNoReply(command);
			}
		}
		return -1;
	 }
	
	/**
	 * A second call before the next onResume is logged and the intent is dropped, which guards
	 * against double taps opening two screens.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if(this.canStartActivity){
			canStartActivity=false;
			super.startActivityForResult(intent, requestCode);
		}else{
			Log.i(logTag, "Clould not start more activity at one time.");
		}
	}
	/**
	 * Same two-pass listener search; -1 means no listener was busy.
	 */
	public int dispatchErrorReply(int command, int msgId) {
		for (HartDeviceOps dev : HartApplication
				.getInstance().getListeners()) {
			if (dev.isBusy()) {
				if (dev.isReady()) {
					return dev.onErrorReply(command, msgId);
				}
			}
		}		
		for (HartDeviceOps dev : HartApplication
				.getInstance().getListeners()) {
			if (dev.isBusy()) {
				return dev.onErrorReply(command, msgId);
			}
		}
		return -1;
	}

	/**
	 * True once the activity is destroyed or while a command is still awaited.
	 */
	public boolean isBusy() {
		return destroyed||waiting;
	}
}
