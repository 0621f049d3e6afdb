/*
 * Renders OptionItem choices in two view kinds. Plain items become checked rows. Highlighted items
 * become a decimal number field that writes its text back into the item as the user types.
 */
package cn.ixbenix.instrument.hart.option;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;

import java.util.List;

/**
 * Plain choices are checked rows; a highlighted choice is a number field whose text becomes its
 * value.
 */
public class OptionAdapter extends ArrayAdapter<OptionItem> {
	private int selected = -1;

	public OptionAdapter(Context context, int resource, int textViewResourceId, List<OptionItem> items) {
		super(context, resource, textViewResourceId, items);
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	/**
	 * Two kinds let the list recycle EditText rows only for highlighted items and checked rows
	 * only for plain ones. getItemViewType returns the item type, which must therefore be 0 or 1.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final OptionItem item = getItem(position);
		if (item.getType() == OptionItem.TYPE_HIGHLIGHT) {
			if (view == null) {
				EditText edit = new EditText(getContext());
				// The item's starting value is shown as a hint, not as text, so an untouched field
				// leaves that value in the item.
				edit.setHint(item.getValue());
				edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				// The watcher is bound to the item whose position created the field. Every edit
				// stores the full text, so clearing the field sets the value to an empty string.
				edit.addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					public void afterTextChanged(Editable s) {
						item.setValue(s.toString());
					}
				});
				view = edit;
			}
			return view;
		}
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		((CheckedTextView) view).setText(item.getValue());
		((CheckedTextView) view).setChecked(position == selected);
		return view;
	}
}
