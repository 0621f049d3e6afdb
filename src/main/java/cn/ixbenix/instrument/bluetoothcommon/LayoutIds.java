/*
 * Aliases the edit title bar layout.
 */
package cn.ixbenix.instrument.bluetoothcommon;

/**
 * Layouts.
 */
public final class LayoutIds {
	public static final int edit_title_bar = R.layout.edit_title_bar;
}
