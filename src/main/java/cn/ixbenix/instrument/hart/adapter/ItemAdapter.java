/*
 * Shows the first string of each {label, value} pair in a single-choice row and checks the row
 * whose position equals selectedIndex.
 */
package cn.ixbenix.instrument.hart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * A single-choice list of {label, value} rows; the selected row is checked.
 */
public class ItemAdapter extends ArrayAdapter<String[]> {
	/**
	 * -1 checks no row. setSelectedIndex only stores the index, so the list shows the change after
	 * its next redraw, for example after notifyDataSetChanged.
	 */
	private int selectedIndex = -1;

	public ItemAdapter(Context context, int resource, int textViewResourceId, List<String[]> items) {
		super(context, resource, textViewResourceId, items);
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		// The single-choice layout's root is itself a CheckedTextView, so the row view is cast
		// directly. Only element 0 of the pair is shown.
		CheckedTextView text = (CheckedTextView) view;
		text.setText(getItem(position)[0]);
		text.setChecked(position == selectedIndex);
		return view;
	}
}
