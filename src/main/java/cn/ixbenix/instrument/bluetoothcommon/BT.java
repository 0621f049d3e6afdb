/*
 * Gives short aliases for the string resource ids the connect screen uses, so common code can
 * write BT.name. The values are resource ids, not text, and must be resolved with getString or
 * setText.
 */
package cn.ixbenix.instrument.bluetoothcommon;

/**
 * Strings of the connect screen.
 */
public final class BT {
	/**
	 * Each constant has the same name as the R.string entry it points to.
	 */
	public static final int cancel = R.string.cancel;
	public static final int confirm_title = R.string.confirm_title;
	public static final int connect = R.string.connect;
	public static final int connect_failed = R.string.connect_failed;
	public static final int connected = R.string.connected;
	public static final int connecting = R.string.connecting;
	public static final int disconnect = R.string.disconnect;
	public static final int disconnected = R.string.disconnected;
	public static final int legacy_status = R.string.legacy_status;
	public static final int log_tag = R.string.log_tag;
	public static final int no_device_selected = R.string.no_device_selected;
	public static final int notice_message = R.string.notice_message;
	public static final int notice_title = R.string.notice_title;
	public static final int ok = R.string.ok;
	public static final int pair = R.string.pair;
	public static final int pair_confirm = R.string.pair_confirm;
	public static final int pair_failed = R.string.pair_failed;
	public static final int pair_succeeded = R.string.pair_succeeded;
	public static final int paired = R.string.paired;
	public static final int pairing = R.string.pairing;
	public static final int pairing_required = R.string.pairing_required;
	public static final int unpair = R.string.unpair;
	public static final int unpair_confirm = R.string.unpair_confirm;
	public static final int unpaired = R.string.unpaired;
}
