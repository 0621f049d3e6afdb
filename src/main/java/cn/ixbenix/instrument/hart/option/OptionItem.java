/*
 * Holds a choice's text and kind; the kind is fixed, while OptionAdapter replaces a highlighted
 * item's value as the user types.
 */
package cn.ixbenix.instrument.hart.option;

/**
 * One choice of a list screen. A highlighted choice takes the value the user types.
 */
public class OptionItem {
	public static final int TYPE_PLAIN = 0;
	public static final int TYPE_HIGHLIGHT = 1;
	private String value;
	private final int type;

	public OptionItem(String value, int type) {
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}
}
