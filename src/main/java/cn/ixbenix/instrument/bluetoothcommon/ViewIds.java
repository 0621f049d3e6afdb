/*
 * Aliases title bar view ids. title_bar and title_text point to ids with different names:
 * title_bar_root and title_bar_text.
 */
package cn.ixbenix.instrument.bluetoothcommon;

/**
 * Views of the title bar.
 */
public final class ViewIds {
	public static final int title_back = R.id.title_back;
	public static final int title_bar = R.id.title_bar_root;
	public static final int title_save = R.id.title_save;
	public static final int title_text = R.id.title_bar_text;
}
