/*
 * Shows a fixed settings page of two separators followed by a text entry and a command entry, and
 * opens an editor for a tapped entry. onCreate copies the static items array into itemList and
 * binds it to the list through ParamItemAdapter. onItemClick ignores entries that are null,
 * disabled or read-only. It starts either ContentCommandActivity or ContentTextEditActivity with
 * request code 13. When such a child returns RESULT_OK, this page also returns RESULT_OK and
 * closes with the back animation. The title bar's save button is hidden, and back closes the page
 * without setting a result.
 */
package cn.ixbenix.instrument.hart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.hart.param.HartParamItem;
import cn.ixbenix.instrument.hart.param.ParamItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class PollingActivity extends Activity implements EditTitleBar.OnTitleBarClickListener, View.OnClickListener,
		AdapterView.OnItemClickListener {
	String pageName="pollingPage";
	protected BaseMainMenuActivity mainMenu = null;
	List<HartParamItem> itemList = new ArrayList<HartParamItem>();
	/**
	 * The array order is the display order, and onItemClick uses the list position as the index
	 * into itemList.
	 */
	static HartParamItem[] items= {
		HartParamItem.createSeparator(StringRes.ITEM_LABEL_A),
		HartParamItem.createItem(DrawableRes.ICON_TEXT_ITEM, StringRes.ITEM_LABEL_TEXT),

		HartParamItem.createSeparator(StringRes.ITEM_LABEL_A),
		HartParamItem.createItem(DrawableRes.ICON_COMMAND_ITEM, StringRes.ITEM_LABEL_COMMAND),
	}; 

	private EditTitleBar titleBar;
	private ListView listView;
	private ParamItemAdapter adapter;

	private void fillItems() {
		// Clearing first keeps repeated calls from duplicating rows.
		itemList.clear();
		for (int i = 0; i < items.length; i++) {
			itemList.add(items[i]);
		}
	}

	@Override
	public void onSave() {

	}

	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBack() {
		this.finish();
		overridePendingTransition(AnimRes.backEnter,AnimRes.backExit);
	}

	@Override
	protected void onActivityResult(int requestCode, 
			int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 13 is the only request code this page starts children with, so any successful child
			// result also ends this page.
			case 13:
				this.setResult(Activity.RESULT_OK);
				this.finish();
				overridePendingTransition(AnimRes.backEnter,AnimRes.backExit);
				return;
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.LAYOUT_POLLING);
		titleBar = (EditTitleBar) findViewById(IdRes.TITLE_BAR);
		titleBar.setListener(this);
		titleBar.hideSaveButton();
		titleBar.setBackgroundResId(DrawableRes.TITLE_BAR_BACKGROUND);
		listView = (ListView) this.findViewById(IdRes.LIST_VIEW);
		mainMenu = HartApplication.getInstance().getMainMenu();
		fillItems();
		// The adapter wraps itemList itself, so refreshList only has to notify it after itemList
		// changes.
		adapter = new ParamItemAdapter(this, 0, 0, itemList);
		listView.setAdapter(adapter);
		this.refreshList();
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// onCreate adds no header views to this list, so the tap position maps straight onto
		// itemList.
		HartParamItem item = itemList.get(position);
		if (null == item) {
			return;
		}
		if (!item.isEnabled()) {
			return;
		}
		if (item.isReadOnly()) {
			return;
		}
		Intent intent = null;
		if (item.isCommand()) {
			int resId = item.getResId();
			// Both command labels open the same screen, and resId is passed along so the child can
			// tell which label was chosen.
			if (StringRes.ITEM_LABEL_COMMAND==resId ||
					StringRes.ITEM_LABEL_COMMAND_ALT==resId) {
				intent = new Intent(this, ContentCommandActivity.class);
				intent.putExtra("resId", resId);
				this.startActivityForResult(intent, 13);
			} else if (StringRes.ITEM_LABEL_TEXT==resId) {
				intent = new Intent(this, ContentTextEditActivity.class);
				intent.putExtra("resId", resId);
				intent.putExtra("content", item.getContent());
				intent.putExtra("inputType",
						InputType.TYPE_CLASS_TEXT);
				this.startActivityForResult(intent, 13);
			}
		} else {
			// Non-command entries always open the text editor, prefilled with the entry's current
			// content and with plain text input.
			intent = new Intent(this, ContentTextEditActivity.class);
			intent.putExtra("resId", item.getResId());
			intent.putExtra("content", item.getContent());
			intent.putExtra("inputType",
					InputType.TYPE_CLASS_TEXT);
			this.startActivityForResult(intent, 13);
		}
		overridePendingTransition(AnimRes.forwardEnter,AnimRes.forwardExit);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
