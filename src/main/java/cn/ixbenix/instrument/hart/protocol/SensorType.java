/*
 * Sensor categories whose toString gives a readable label; Units compares those labels
 * case-insensitively to pick unit lists.
 */
package cn.ixbenix.instrument.hart.protocol;

public enum SensorType {
	FLOW("Flow"),PRESSURE("Pressure"), TEMP("Temperature"), VALVE(
			"Valve"),ANALYTICAL("Analytical"), LEVEL("Level"), VIBRATION("Vibration"),UNKNOWN("Unknown");
	private final String label;

	SensorType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
