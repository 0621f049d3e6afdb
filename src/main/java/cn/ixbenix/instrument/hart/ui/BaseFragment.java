/*
 * Fragment base whose getMenuController casts the host activity to MainMenuActivity and returns
 * its HartFrameProcessor.
 */
package cn.ixbenix.instrument.hart.ui;

import cn.ixbenix.instrument.hart.MainMenuActivity;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;

public class BaseFragment extends CommandState {
	
	protected HartFrameProcessor getMenuController() {
		return ((MainMenuActivity)this.menuActivity).getHart();
	}
}
