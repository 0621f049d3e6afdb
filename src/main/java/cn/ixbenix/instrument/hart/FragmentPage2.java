/*
 * Shows a fixed list of command entries, split by separators, and opens a command or text-edit
 * screen for the tapped entry. After building its view it registers with the hosting activity
 * under "2". The overridden callbacks read the shared device data from the menu controller,
 * refresh row values and close the progress dialog. A completion with status 48 turns set bits of
 * the device status byte into one alert. reload asks the activity for request 50 only under one
 * combined device condition.
 */
package cn.ixbenix.instrument.hart;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.ixbenix.instrument.bluetoothcommon.CommonResultCodes;
import cn.ixbenix.instrument.hart.param.HartParamItem;
import cn.ixbenix.instrument.hart.param.ParamItemAdapter;
import cn.ixbenix.instrument.hart.protocol.HartDevice;
import cn.ixbenix.instrument.hart.protocol.UiHelper;
import cn.ixbenix.instrument.hart.ui.BaseFragment;
import cn.ixbenix.instrument.hart.ui.CommandState;

public class FragmentPage2 extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private View rootView;
	private ListView listView;
	String tag = "Page2";
	private ParamItemAdapter adapter;


	/**
	 * Static, so every instance shares these item objects. Array order fixes the list positions
	 * that onItemClick reads back.
	 */
	static HartParamItem[] entries = {
			HartParamItem.createItem(DrawableRes.ic_fixed_current_output, StringRes.fixed_current_output),
			HartParamItem.createItem(DrawableRes.ic_command_prepare, StringRes.command_prepare),
			HartParamItem.createSeparator(StringRes.section_divider),

			HartParamItem.createItem(DrawableRes.ic_trim_current_4ma, StringRes.trim_current_4ma),
			HartParamItem.createItem(DrawableRes.ic_trim_current_20ma, StringRes.trim_current_20ma),
			HartParamItem.createSeparator(StringRes.section_divider),

			HartParamItem.createItem(DrawableRes.ic_set_upper_range, StringRes.set_upper_range),
			HartParamItem.createItem(DrawableRes.ic_set_lower_range, StringRes.set_lower_range),
			HartParamItem.createSeparator(StringRes.section_divider),
			HartParamItem.createItem(DrawableRes.ic_set_pv_zero, StringRes.set_pv_zero),
			HartParamItem.createItem(DrawableRes.ic_device_reset, StringRes.device_reset),


	};

	/**
	 * Starts empty so that ensureEntryList fills it exactly once per process; later fragment
	 * instances reuse the same list.
	 */
	private static List<HartParamItem> entryList = new ArrayList<>();

	private void ensureEntryList(){
		if(entryList.isEmpty()){
			// Arrays.asList is backed by the entries array, so values set on items in updateViews
			// stay on the shared objects across fragment instances.
			entryList = Arrays.asList(entries);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public int onNoReply(int rt) {
		// The caller gets -1: no reply means no next command.
		CommandState.lastResult = -1;
		dismissProgress();

		return CommandState.lastResult;
	}

	@Override
	public int onCommandDone(int status) {
		// Rows are refreshed even when paused, so the list matches the device data on return.
		updateViews();
		dismissProgress();

		// Checked after updateViews and dismissProgress so that no dialog opens on a destroyed fragment.
		if(paused) return -1;

		// Each flag is tested on its own, so alerts 0x3 gives both notes, one to a line.
		if(status == 48) {
			HartDevice hartDevice = getMenuController().getHartData();
			String note = "";
			if ((hartDevice.statusByte & 0x1) != 0) {
				note += "Maintainance required\n";
			}
			if ((hartDevice.statusByte & 0x2) != 0) {
				note += "Device Variable Alert.\n";
			}
			if ((hartDevice.statusByte & 0x4) != 0) {
				note += "Critical Power Failure\n";
			}
			if ((hartDevice.statusByte & 0x8) != 0) {
				note += "Failure\n";
			}
			if ((hartDevice.statusByte & 0x20) != 0) {
				note += "Function Check\n";
			}
			// trim drops the trailing newline. A status byte with no tested bit set, such as 0x10,
			// leaves the note empty and shows no alert.
			if (note.length() > 0) {
				UiHelper.showAlertMessage(CommonResultCodes.ALERT_TITLE, note.trim(), menuActivity);
			}
		}
		// Every path returns -1, so no follow-up command is queued from this page.
		return -1;
	}


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutRes.fragment_param_list, container, false);

		listView = rootView.findViewById(IdRes.param_list);
		// Runs before registerFragment below, which goes through menuActivity.
		super.attachActivity();

		ensureEntryList();
		// The adapter wraps the shared entryList, so notifyDataSetChanged in updateViews redraws
		// the values set on those items.
		adapter = new ParamItemAdapter(getActivity(), 0, 0, entryList);
		listView.setAdapter(adapter);
		menuActivity.registerFragment("2", this);
		listView.setOnItemClickListener(this);
        return rootView;
    }


	@Override
	public void updateViews(){
		// Each item is matched by resource id and at most one branch applies before continue. For
		// tv_code, a negative writeProtectCode leaves the switch as it was, 0 turns it off and any
		// positive code turns it on. A "Pending" value, in any case, keeps the row's previous
		// value.
		HartDevice hartDevice = getMenuController().getHartData();
		for(HartParamItem item : entryList){
			if(item.getResId() == StringRes.error_message){
				item.setValue(hartDevice.tag);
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
				if("Pending".equalsIgnoreCase(hartDevice.statusText)){
					continue;
				}
				item.setValue(hartDevice.statusText);
				continue;
			}
			if(item.getResId() == StringRes.command_status) {
				if("Pending".equalsIgnoreCase(hartDevice.finalAssemblyNumber)){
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
		v.getId();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes entryList directly because the adapter was built from this same
		// list. Disabled and read-only rows open nothing.
		HartParamItem item = entryList.get(position);
		if(item == null) return;
		if(!item.isEnabled()){
			return;
		}
		if(item.isReadOnly()){
			return;
		}

		Intent intent;
		// Command entries get the command screen. Every other entry gets the text editor with
		// plain text input.
		if(item.isCommand()){
			intent = new Intent(getActivity(), ContentCommandActivity.class);
			intent.putExtra("resId", item.getResId());
			intent.putExtra("content", item.getContent());

		}else {
			intent = new Intent(getActivity(), ContentTextEditActivity.class);
			intent.putExtra("resId", item.getResId());
			intent.putExtra("content", item.getContent());
			intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
		}

		// Request code 11 is the same on both paths, so the result handler cannot tell from the
		// code alone which screen returned.
		getActivity().startActivityForResult(intent, 11);
		getActivity().overridePendingTransition(AnimRes.forwardEnter, AnimRes.forwardExit);
	}

	@Override
	public void reload(){
		
		HartDevice hartDevice = getMenuController().getHartData();
		// All three must hold. For example, pvVariableCode -1, manufacturer 38 and revision 7
		// starts request 50; the same values with revision 6 do nothing.
		if(hartDevice.pvVariableCode == -1
				&& getMenuController().manufacturerId == 38
				&& hartDevice.hartRevision >= 7) {
			showProgress();

			menuActivity.onResult(50);
			return;
		}

	}



}
