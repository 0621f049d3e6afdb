/*
 * Describes one row for ParamItemAdapter. The factories fix its kind, icon and title string id and
 * set the readOnly and enabled flags, while the value text and checked state change later. Several
 * factories produce the same VALUE kind and differ only in those two flags.
 */
package cn.ixbenix.instrument.hart.param;

/**
 * One row of a parameter list: a section title, a command, a value (read-only or editable) or a
 * switch. The title string id also names the value the row shows.
 */
public class HartParamItem {
	private static final int SEPARATOR = 0, COMMAND = 1, VALUE = 2, SWITCH = 3;
	private final int type;
	private final int icon;
	private final int resId;
	private final boolean readOnly;
	private boolean enabled;
	private boolean checked;
	/**
	 * Starts empty so the adapter's setText is never given null before a value is set.
	 */
	private String value = "";

	private HartParamItem(int type, int icon, int resId, boolean readOnly, boolean enabled) {
		this.type = type;
		this.icon = icon;
		this.resId = resId;
		this.readOnly = readOnly;
		this.enabled = enabled;
	}

	public static HartParamItem createSeparator(int resId) {
		// Separators are created read-only and disabled.
		return new HartParamItem(SEPARATOR, 0, resId, true, false);
	}

	/** A row that opens the command screen. */
	public static HartParamItem createItem(int icon, int resId) {
		return new HartParamItem(COMMAND, icon, resId, false, true);
	}

	public static HartParamItem createValueItem(int icon, int resId) {
		return new HartParamItem(VALUE, icon, resId, false, true);
	}

	public static HartParamItem createTitleItem(int icon, int resId, boolean readOnly) {
		return new HartParamItem(VALUE, icon, resId, readOnly, true);
	}

	public static HartParamItem createEditItem(int icon, int resId, boolean enabled) {
		return new HartParamItem(VALUE, icon, resId, false, enabled);
	}

	public static HartParamItem createSwitchItem(int icon, int resId, boolean enabled) {
		// readOnly is the inverse of enabled: a disabled switch is also read-only, and an enabled
		// one is not.
		return new HartParamItem(SWITCH, icon, resId, !enabled, enabled);
	}

	public boolean isSeparator() {
		return type == SEPARATOR;
	}

	public boolean isSwitch() {
		return type == SWITCH;
	}

	public boolean isCommand() {
		return type == COMMAND;
	}

	public int getIcon() {
		return icon;
	}

	public int getResId() {
		return resId;
	}

	public String getContent() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** A row whose value is not valid yet cannot be opened. */
	public void setValid(boolean valid) {
		// Overwrites the enabled flag the factory chose, so setValid(true) also enables a row that
		// was created disabled.
		this.enabled = valid;
	}
}
