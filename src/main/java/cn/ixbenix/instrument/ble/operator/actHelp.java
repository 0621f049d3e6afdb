/*
 * Shows help text picked by language from raw resources, and the action bar home button leads
 * back.
 */
package cn.ixbenix.instrument.ble.operator;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import cn.ixbenix.instrument.bluetooth.common.ui.BaseUIActivity;
import cn.ixbenix.instrument.bluetooth.common.util.BaseUIUtil;

public class actHelp extends BaseUIActivity {

	private TextView helpView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_help);
		BaseUIUtil.enabledBack(this);
		this.helpView = (TextView)this.findViewById(R.id.actHelp_tv_show);

		// The text follows the R.string.language resource.
		if(this.getString(R.string.language).equals("zh-rCN")){
			// Chinese variants end with two newlines and every other language with one, the same
			// as on the about screen.
			this.helpView.setText(readRawResource(R.raw.help_cn)+"\n\n");
		} else if(this.getString(R.string.language).equals("zh-rTW")){
			this.helpView.setText(readRawResource(R.raw.help_tw)+"\n\n");
		} else{
			this.helpView.setText(readRawResource(R.raw.help_en)+"\n");
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no menu items of its own, unlike the about screen, which inflates a menu.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureld, MenuItem item) {
		switch (item.getItemId()) {
		// Home cancels and closes the screen; other items fall through to the base class.
		case android.R.id.home: {
			this.setResult(RESULT_CANCELED);
			this.finish();
			return true;
		}
		}
		return super.onMenuItemSelected(featureld, item);
	}

}
