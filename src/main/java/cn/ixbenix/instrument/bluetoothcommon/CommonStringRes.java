/*
 * Aliases the shared dialog title and loading strings.
 */
package cn.ixbenix.instrument.bluetoothcommon;

/**
 * Common strings.
 */
public final class CommonStringRes {
	public static final int dialogTitle = R.string.dialog_title;
	public static final int loading = R.string.loading;
}
