/*
 * Shows a list of choices for one HART setting, picked by the resId extra, and returns the result
 * to the calling screen. For the current-loop setting, the choice becomes a milliamp string that
 * is returned at once. For other settings, onSave writes the selection into the shared request
 * data and sends a device command. confirmPending then marks the wait until onCommandDone sets the
 * result and closes the screen. The screen registers as an application listener in onCreate and
 * unregisters in finish or onDestroy.
 */
package cn.ixbenix.instrument.hart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.bluetoothcommon.CommonResultCodes;
import cn.ixbenix.instrument.hart.option.OptionAdapter;
import cn.ixbenix.instrument.hart.option.OptionItem;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;
import cn.ixbenix.instrument.hart.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ContentListContrlActivity extends BaseActivity implements HartDeviceOps,
		EditTitleBar.OnTitleBarClickListener, AdapterView.OnItemClickListener {
	/**
	 * Rows shown by the list; buildItems fills them only for the current-loop setting and leaves
	 * them empty otherwise.
	 */
	List<OptionItem> items = new ArrayList<OptionItem>();
	OptionAdapter optionAdapter; 
	private ListView listView;
	private EditTitleBar titleBar;
	/**
	 * Row the user picked; it stays -1 unless initMode or a click sets it.
	 */
	int selectedIndex = -1;
	private int resId;

	// 建立数据源
	private void buildItems() {
		items.clear();
		// Current loop gets four rows: fixed 4mA and 20mA, then two rows with the same "other"
		// text that differ only in display type.
		if (resId == StringRes.CURRENT_LOOP) {
			items.add(new OptionItem("4mA", OptionItem.TYPE_PLAIN));
			items.add(new OptionItem("20mA", OptionItem.TYPE_PLAIN));

			items.add(new OptionItem(this.getString(StringRes.STRING_OTHER), OptionItem.TYPE_PLAIN));
			items.add(new OptionItem(this.getString(StringRes.STRING_OTHER), OptionItem.TYPE_HIGHLIGHT));
		}
	}

	// 初始化视图
	private void initMode(int resId) {
		HartFrameProcessor client = HartApplication.getInstance().getConfig();
		client.getHartData();
		if (resId == StringRes.CURRENT_LOOP) {
			selectedIndex = 0;
			titleBar.setSaveButtonTitle(CommonResultCodes.SAVE_TITLE);
		}
	}
	
	
	// 写服务
	private int applyValue(int resId, int selectedIndex) {
		HartFrameProcessor client = HartApplication.getInstance().getConfig();
		int command = -1;
		if (resId == StringRes.titleUnit) {
			// The stored unit code is the list position plus one, so row 2 stores code 3.
			client.getRequestData().rangeUnitsCode = selectedIndex + 1;
			// Manufacturer 38 at HART revision 7 or later gets command 53; every other device gets
			// 44.
			if ((client.manufacturerId == 38) && (client.getHartData().hartRevision >= 7)) {
				command = 53;
			} else {
				command = 44;
			}
		}
		else if (resId == StringRes.titleSecondaryStatus) {
			client.getRequestData().transferFunction = selectedIndex;
			command = 47;
		}

		// Returns -1 when resId matches neither branch.
		return command;
	}

	// 保存数据
	@Override
	public void onSave() {
		// 电流模式
		if (resId == StringRes.CURRENT_LOOP) {
			Intent data = new Intent();
			String value = "";
			// Row 0 maps to "4" and row 1 to "20". Any later row takes the value of row 3, the
			// highlighted row.
			if (selectedIndex == 1)
				value = "20";
			else if (selectedIndex >= 2)
				value = this.optionAdapter.getItem(3).getValue(); // 固定取第4项
			else
				value = "4";
			
			data.putExtra("result", value);
			data.putExtra("resId", resId);
			this.setResult(Activity.RESULT_OK, data);

			finish();
			overridePendingTransition(AnimRes.backEnter, AnimRes.backExit);
		} else {
			showProgress();
			int command = applyValue(resId, selectedIndex);
			// Set before sending, so that onCommandDone treats the next completion as the reply to
			// this save.
			confirmPending = true;
			HartApplication.getInstance().getMainMenu().sendCommand(command);
		}
	}

	@Override
	public boolean isBusy() {
		return confirmPending;
	}

	@Override
	public void onBack() {
		finish();
		overridePendingTransition(AnimRes.backEnter, AnimRes.backExit);
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void finish() {
		// Clearing the flag here means a completion that arrives later cannot set the result or
		// call finish again.
		confirmPending = false;
		HartApplication.getInstance().removeListener(this);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// A screen destroyed without finish() stops listening here.
		HartApplication.getInstance().removeListener(this);
		super.onDestroy();
	}

	
	// 处理仪表回传数据
	@Override
	public int onCommandDone(int commandId) {
		// Completions that arrive with no save pending are ignored; both paths return -1.
		if (confirmPending == true) {
			confirmPending = false;
			Intent data = new Intent();
			data.putExtra("resId", resId);
			setResult(Activity.RESULT_OK, data);
			// 保存成功后重置回传状态
			if (resId == StringRes.titleUnit) {
				HartFrameProcessor client = HartApplication.getInstance().getConfig();
				// After a unit change, the cached unit codes are reset to -1 and the counter to 0.
				client.getHartData().rangeUnitsCode = -1;
				client.getHartData().updateCounters = 0;
				client.getHartData().sensorUnitCode = -1;
			}
			dismissProgress();
			finish();
			overridePendingTransition(AnimRes.backEnter, AnimRes.backExit);
			return -1;
		}
		return -1;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.contentListContrl);

		// getExtras() must not be null here; a missing resId key reads as 0.
		resId = getIntent().getExtras().getInt("resId");

		listView = (ListView) findViewById(IdRes.listView);
		LayoutInflater inflater = LayoutInflater.from(this);
		View footerView = inflater.inflate(LayoutRes.layoutFooter, null);
		listView.addFooterView(footerView);
		titleBar = (EditTitleBar) findViewById(IdRes.titleBar);
		titleBar.setListener(this);
		titleBar.setSaveButtonTitle(StringRes.STRING_SAVE);
		buildItems();

		initMode(resId);

		optionAdapter = new OptionAdapter(this, 0, 0, items);
		optionAdapter.setSelected(selectedIndex);
		listView.setAdapter(optionAdapter);
		listView.setOnItemClickListener(this);
		// Paired with removeListener in finish and onDestroy.
		HartApplication.getInstance().addListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedIndex = position;
		// The first two rows are fixed values and hide the keyboard; later rows show it.
		if (position == 0 || position == 1)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		else
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		optionAdapter.setSelected(selectedIndex);
		optionAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen like onBack, without sending a command or setting a
		// result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(AnimRes.backEnter, AnimRes.backExit);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
