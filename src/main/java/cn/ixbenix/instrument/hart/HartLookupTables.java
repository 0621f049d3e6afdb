/*
 * Decodes HART codes for display. The int arrays hold string ids indexed by the code, so code 1 of
 * transferFunctionNames is the square-root string. The String[][] tables hold {label, code} rows
 * with the code kept as text, and callers must parse it to an int. transferFunctionNames is the
 * first three entries of allTransferFunctionNames.
 */
package cn.ixbenix.instrument.hart;

/**
 * Lookup tables of HART codes: string ids indexed by code, and {name, code} rows of the vendor
 * display settings.
 */
public final class HartLookupTables {
	/** Transfer functions 0 to 2. */
	public static final int[] transferFunctionNames = { R.string.linear, R.string.square_root, R.string.square_root_3 };
	/** Transfer functions 0 to 9. */
	public static final int[] allTransferFunctionNames = { R.string.linear, R.string.square_root, R.string.square_root_3,
			R.string.square_root_5, R.string.special_curve, R.string.square, R.string.square_root_cutoff,
			R.string.equal_percentage, R.string.quick_opening, R.string.hyperbolic };
	/** Alarm selection codes 0 to 3. */
	public static final int[] alarmSelectionNames = { R.string.alarm_high, R.string.alarm_low, R.string.alarm_hold, R.string.alarm_none };
	/**
	 * Index n gives n digits after the point: index 2, "#.##", shows two.
	 */
	public static final String[] decimalFormats = { "#", "#.#", "#.##", "#.###", "#.####" };
	/**
	 * Labels indexed by display mode 0 to 2.
	 */
	public static final String[] graphModes = { "Value", "Bar graph", "Trend" };
	/** Display variables by index, as command 64770 maps them: pressure, percent, current, flow. */
	public static final String[] variableNames = { "Pressure", "Percent of range", "Loop current", "Flow" };
	/**
	 * Codes in these rows run 0 to 4 in row order, so the row index equals the parsed code here.
	 */
	public static final String[][] variableCodes = { { "PV", "0" }, { "Custom unit", "1" }, { "Percent of range", "2" },
			{ "Loop current", "3" }, { "Sensor temperature", "4" } };
	/**
	 * Unit codes are not consecutive, so a lookup must search the second column and cannot use the
	 * code as an index.
	 */
	public static final String[][] unitTable = { { "degC", "32" }, { "degF", "33" }, { "Kelvin", "35" }, { "mV", "36" },
			{ "Ohm", "37" }, { "mA", "39" }, { "%", "57" } };
	/**
	 * Row index equals the code, 0 to 2.
	 */
	public static final String[][] outputTypes = { { "Value", "0" }, { "Bar graph", "1" }, { "Value and bar graph", "2" } };
}
