/*
 * Renders the RecordItem rows that HartDeviceDao.queryPage builds as two-line list entries, with
 * the title above the detail.
 */
package cn.ixbenix.instrument.hart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import cn.ixbenix.instrument.hart.db.RecordItem;

/**
 * Rows of saved records: the device, then its tag and when it was saved.
 */
public class DeviceListAdapter extends ArrayAdapter<RecordItem> {

	public DeviceListAdapter(Context context, int resource, int textViewResourceId, List<RecordItem> items) {
		super(context, resource, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled rows are reused and only their two texts are reset. The layout is always the
		// platform two-line item, whatever resource the constructor was given.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		RecordItem item = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
		((TextView) view.findViewById(android.R.id.text2)).setText(item.getDetail());
		return view;
	}
}
