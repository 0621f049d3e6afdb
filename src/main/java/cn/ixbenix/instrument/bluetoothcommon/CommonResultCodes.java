/*
 * Gathers the dialog and send-result string ids under several names. ALERT_TITLE, alertTitle,
 * alert_title, confirmTitle and dialogTitle all point to one title string. cancel and cancelText
 * share one id, and so do ok and confirmText.
 */
package cn.ixbenix.instrument.bluetoothcommon;

/**
 * Dialog strings and the send-failure messages.
 */
public final class CommonResultCodes {
	public static final int ALERT_TITLE = R.string.dialog_title;
	public static final int SAVE_TITLE = R.string.save;
	public static final int alertTitle = R.string.dialog_title;
	public static final int alert_title = R.string.dialog_title;
	public static final int cancel = R.string.cancel;
	public static final int cancelText = R.string.cancel;
	public static final int confirmText = R.string.ok;
	public static final int confirmTitle = R.string.dialog_title;
	public static final int dialogTitle = R.string.dialog_title;
	public static final int next = R.string.next;
	public static final int ok = R.string.ok;
	public static final int status_failed = R.string.status_failed;
	public static final int status_succeeded = R.string.status_succeeded;
	public static final int writeFailed = R.string.writeFailed;
	public static final int writeRejected = R.string.writeRejected;
}
