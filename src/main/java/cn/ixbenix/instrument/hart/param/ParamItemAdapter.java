/*
 * Binds each HartParamItem to one shared param_item layout and chooses which parts show by the
 * item's kind.
 */
package cn.ixbenix.instrument.hart.param;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.ixbenix.instrument.hart.R;

/**
 * Shows HartParamItem rows: icon, title and value, a check box for switches, the title alone for
 * section separators.
 */
public class ParamItemAdapter extends ArrayAdapter<HartParamItem> {

	public ParamItemAdapter(Context context, int resource, int textViewResourceId, List<HartParamItem> items) {
		super(context, resource, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.param_item, parent, false);
		}
		// Rows of every kind recycle the same layout, so each call sets the icon, value and check
		// box visibility again. Skipping one would keep the state of the row's previous item.
		HartParamItem item = getItem(position);
		ImageView icon = view.findViewById(R.id.param_icon);
		TextView value = view.findViewById(R.id.param_value);
		CheckBox check = view.findViewById(R.id.param_check);
		((TextView) view.findViewById(R.id.param_title)).setText(item.getResId());
		// Separators hide the icon and the value, and switches hide the value and show the check
		// box. The title always shows, set from the string resource id.
		icon.setVisibility(item.isSeparator() ? View.GONE : View.VISIBLE);
		if (!item.isSeparator()) {
			icon.setImageResource(item.getIcon());
		}
		value.setVisibility(item.isSeparator() || item.isSwitch() ? View.GONE : View.VISIBLE);
		value.setText(item.getContent());
		check.setVisibility(item.isSwitch() ? View.VISIBLE : View.GONE);
		check.setChecked(item.isChecked());
		// setEnabled on the root does not change its children's enabled state.
		view.setEnabled(item.isEnabled());
		return view;
	}
}
