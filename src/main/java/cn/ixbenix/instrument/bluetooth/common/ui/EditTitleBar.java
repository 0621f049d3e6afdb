/*
 * Title bar view that inflates its layout into itself and sends taps on its back arrow, title text
 * and save label to one listener; the setters change the inflated child views.
 */
package cn.ixbenix.instrument.bluetooth.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixbenix.instrument.bluetoothcommon.LayoutIds;
import cn.ixbenix.instrument.bluetoothcommon.ViewIds;

public class EditTitleBar extends RelativeLayout implements View.OnClickListener{
	public EditTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs in the constructor so the child views exist before any setter or hideSaveButton is
		// called.
		initView();
	}

	private OnTitleBarClickListener listener;
	private ImageView backButton;
	private TextView saveButton;
	private TextView titleView;
	
	public interface OnTitleBarClickListener {
		public void onBack();
		public void onSave();
	}

	public void initView() {
		RelativeLayout.inflate(getContext(), LayoutIds.edit_title_bar, this);
		backButton = (ImageView)findViewById(ViewIds.title_back);
		saveButton = (TextView)findViewById(ViewIds.title_save);
		titleView = (TextView)findViewById(ViewIds.title_text);
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		titleView.setOnClickListener(this);
	}

	public void hideSaveButton() {
		// INVISIBLE keeps the space the save button takes in the layout.
		saveButton.setVisibility(INVISIBLE);
	}
	
	public OnTitleBarClickListener getListener() {
		return listener;
	}

	public String getTitle() {
		return titleView.getText().toString();
	}

	@Override
	public void onClick(View v) {
		// The title text acts as a second back button; the listener is used without a null check,
		// so setListener must be called before the first tap.
		if(v == backButton || v == titleView) {
			listener.onBack();
		} else if(v == saveButton) {
			listener.onSave();
		}
		
	}

	public void setBackgroundResId(int resId) {
		findViewById(ViewIds.title_bar).setBackgroundResource(resId);
	}

	public void setListener(OnTitleBarClickListener listener) {
		this.listener = listener;
	}

	public void setSaveButtonTitle(int res) {
		saveButton.setText(res);
	}
	
	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

}
