/*
 * Lists device values in rows: tag, notes, date, write-protect switch, status text and command
 * status. Tapping a row opens a date or text editor. updateViews fills every row from the shared
 * device data held by the menu controller and shows "..." while a field is still "Pending". reload
 * starts the first missing read. onNoReply and onCommandDone look at the same fields to pick a
 * follow-up request. The item array and its list are static, so all instances share them.
 */
package cn.ixbenix.instrument.hart;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.ixbenix.instrument.hart.param.HartParamItem;
import cn.ixbenix.instrument.hart.param.ParamItemAdapter;
import cn.ixbenix.instrument.hart.protocol.HartDevice;
import cn.ixbenix.instrument.hart.ui.BaseFragment;
import cn.ixbenix.instrument.hart.ui.CommandState;

/**
 * List page registered as "3". Its results and statuses chain requests 12, 13 and 16 until the
 * "Pending" fields and tag are filled.
 */
public class FragmentPage3 extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private View rootView;
	private ListView listView;
	String tag = "Page3";
	private ParamItemAdapter adapter;


	/**
	 * Notes and status text each have a title row and an edit row with the same resource id, so
	 * updateViews writes the same value into both rows of a pair.
	 */
	static HartParamItem[] entries = {
			HartParamItem.createValueItem(DrawableRes.ic_error_message, StringRes.error_message),

			HartParamItem.createTitleItem(DrawableRes.ic_notes, StringRes.notes, true),
			HartParamItem.createEditItem(DrawableRes.ic_notes, StringRes.notes, true),

			HartParamItem.createValueItem(DrawableRes.ic_date, StringRes.date),
			HartParamItem.createSwitchItem(DrawableRes.ic_tv_code, StringRes.tv_code, false),
			HartParamItem.createTitleItem(DrawableRes.ic_status_text, StringRes.status_text, true),
			HartParamItem.createEditItem(DrawableRes.ic_status_text, StringRes.status_text, true),

			HartParamItem.createValueItem(DrawableRes.ic_command_status, StringRes.command_status),


	};

	/**
	 * Static and initially empty, so ensureEntryList wraps entries only on first use and later
	 * instances reuse the same items.
	 */
	private static List<HartParamItem> entryList = new ArrayList<>();

	private void ensureEntryList(){
		if(entryList.isEmpty()){
			entryList = Arrays.asList(entries);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public int onNoReply(int rt) {
		// Reset first so that any rt other than 12 or 15 falls through and returns -1.
		CommandState.lastResult = -1;
		dismissProgress();

		HartDevice hartDevice = getMenuController().getHartData();

		// Checked after dismissProgress so the dialog still closes while paused, and no follow-up
		// is queued then.
		if(paused) return -1;

		boolean found = false;

		// Result 12 queues 16 when finalAssemblyNumber is still pending, and result 15 queues 12 when
		// statusText is. Any other rt returns -1.
		if(rt == 12) {
			// The match ignores case: a value of "PENDING" after a missed reply to 12 still queues
			// 16.
			if("Pending".equalsIgnoreCase(hartDevice.finalAssemblyNumber)){
				CommandState.lastResult = 16;
			}
			found = true;

		}else if(rt == 15) {
			if("Pending".equalsIgnoreCase(hartDevice.statusText)){
				CommandState.lastResult = 12;
			}
			found = true;
		}

		if(found){
			// Logged only for the two handled results, 12 and 15.
			Log.i(tag, getString(StringRes.log_result_format, rt));
		}

		return CommandState.lastResult;
	}

	@Override
	public int onCommandDone(int status) {
		// Rows are refreshed before the next step is chosen, so pending fields show "..." until
		// their read completes.
		updateViews();
		dismissProgress();

		HartDevice hartDevice = getMenuController().getHartData();
		if(paused) return -1;

		// The return value is the next command, or -1 for none. After 13, a pending statusText
		// comes before a pending finalAssemblyNumber. After 12 or 16, the other pending field is
		// requested first, then 13 while tag is null.
		if(status == 13) {
			if("Pending".equalsIgnoreCase(hartDevice.statusText)){
				return 12;
			}

			if("Pending".equalsIgnoreCase(hartDevice.finalAssemblyNumber)){
				return 16;
			}

			return -1;
		}else if(status == 12) {
			// Example: after 12 with finalAssemblyNumber already read and tag null, 13 is
			// returned. If tag is set, execution falls to the final -1.
			if("Pending".equalsIgnoreCase(hartDevice.finalAssemblyNumber)){
				return 16;
			}

			if(getMenuController().getHartData().tag == null){
				return 13;
			}
		}else if(status == 16) {
			if("Pending".equalsIgnoreCase(hartDevice.statusText)){
				return 12;
			}

			if(getMenuController().getHartData().tag == null){
				return 13;
			}
		}
		return -1;
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutRes.fragment_param_list, container, false);

		listView = rootView.findViewById(IdRes.param_list);
		super.attachActivity();

		ensureEntryList();
		adapter = new ParamItemAdapter(getActivity(), 0, 0, entryList);
		listView.setAdapter(adapter);
		menuActivity.registerFragment("3", this);
		listView.setOnItemClickListener(this);
        return rootView;
    }


	@Override
	public void updateViews(){
		HartDevice hartDevice = getMenuController().getHartData();
		for(HartParamItem item : entryList){
			String s = "";
			if(item.getResId() == StringRes.error_message){
				item.setValue(hartDevice.tag);
				continue;
			}
			if(item.getResId() == StringRes.manufacturer_model){
				// A null part becomes empty but the space stays. Manufacturer null and model "X"
				// gives " X".
				s = String.format("%s %s",
						hartDevice.manufacturer == null ? "" : hartDevice.manufacturer,
						hartDevice.deviceModel == null ? "" : hartDevice.deviceModel);
				item.setValue(s);
				continue;
			}
			if(item.getResId() == StringRes.date){
				item.setValue(hartDevice.getDateString());
				continue;
			}
			if(item.getResId() == StringRes.notes){
				item.setValue(hartDevice.descriptor == null ? "" : hartDevice.descriptor);
				continue;
			}
			if(item.getResId() == StringRes.tv_code){
				if(hartDevice.writeProtectCode >= 0)
					item.setChecked(hartDevice.writeProtectCode > 0);
				continue;
			}
			if(item.getResId() == StringRes.status_text) {
				// Unlike page 2, which keeps the old value, a pending field shows "..." here.
				if("Pending".equalsIgnoreCase(hartDevice.statusText)){
					item.setValue("...");
					continue;
				}
				item.setValue(hartDevice.statusText);
				continue;
			}
			if(item.getResId() == StringRes.command_status) {
				if("Pending".equalsIgnoreCase(hartDevice.finalAssemblyNumber)){
					item.setValue("...");
					continue;
				}
				item.setValue(hartDevice.finalAssemblyNumber);
				continue;
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v){
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HartParamItem item = entryList.get(position);
		if(item == null) return;
		if(!item.isEnabled()){
			return;
		}
		if(item.isReadOnly()){
			return;
		}

		Intent intent;
		// The date editor gets only the resource id. Other editable rows get their current content
		// and plain text input.
		if(item.getResId() == StringRes.date){
			intent = new Intent(getActivity(), ContentDateEditActivity.class);
			intent.putExtra("resId", item.getResId());
		} else {
			intent = new Intent(getActivity(), ContentTextEditActivity.class);
			intent.putExtra("resId", item.getResId());
			intent.putExtra("content", item.getContent());
			intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
		}
		// Request code 11, the same one page 2 uses for its editors.
		getActivity().startActivityForResult(intent, 11);
		getActivity().overridePendingTransition(AnimRes.forwardEnter, AnimRes.forwardExit);
	}

	@Override
	public void reload(){
		// Only the first matching condition runs, in the order statusText, finalAssemblyNumber,
		// tag. When none match, nothing is started.
		
		if("Pending".equalsIgnoreCase(getMenuController().getHartData().statusText)) {
			showProgress();

			// Example: with statusText pending and tag null, only 12 starts here. The tag read
			// comes later, when onCommandDone for 12 returns 13 once finalAssemblyNumber is no
			// longer pending.
			menuActivity.onResult(12);
			return;
		}
		if("Pending".equalsIgnoreCase(getMenuController().getHartData().finalAssemblyNumber)) {
			showProgress();

			menuActivity.onResult(16);
			return;
		}
		if(getMenuController().getHartData().tag == null){
			showProgress();

			menuActivity.onResult(13);
			return;
		}

	}

}
