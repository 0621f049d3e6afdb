/*
 * Maps a manufacturer code and device type code pair to a DeviceSpec by scanning a fixed table in
 * order.
 */
package cn.ixbenix.instrument.hart.data;

import cn.ixbenix.instrument.hart.protocol.SensorType;

/**
 * Known instruments by HART manufacturer code and device type code.
 */
public class DeviceLookup {
	/**
	 * Each row is {manufacturer code, device type code, manufacturer, model, sensor type}. A row's
	 * index becomes DeviceSpec.id, so inserting a row renumbers every row after it.
	 */
	private static final Object[][] DEVICES = {
			{ 0x26, 0x06, "Rosemount", "3051", SensorType.PRESSURE },
			{ 0x26, 0x0A, "Rosemount", "644", SensorType.TEMP },
			{ 0x26, 0x0B, "Rosemount", "248", SensorType.TEMP },
			{ 0x26, 0x51, "Rosemount", "8732", SensorType.FLOW },
			{ 0x17, 0x07, "Honeywell", "STT250", SensorType.TEMP },
			{ 0x17, 0x22, "Honeywell", "STT850", SensorType.TEMP },
			{ 0x17, 0x20, "Honeywell", "ST3000", SensorType.PRESSURE },
			{ 0x17, 0x21, "Honeywell", "STG700", SensorType.PRESSURE },
			{ 0x2A, 0x0A, "Siemens", "SITRANS P DS III", SensorType.PRESSURE },
			{ 0x2A, 0x0B, "Siemens", "SITRANS P300", SensorType.PRESSURE },
			{ 0x2A, 0x0C, "Siemens", "SITRANS P500", SensorType.PRESSURE },
			{ 0x37, 0x04, "Yokogawa", "EJA110", SensorType.PRESSURE },
			{ 0x1A, 0x10, "ABB", "266", SensorType.PRESSURE },
			{ 0x14, 0x29, "Micro Motion", "2700", SensorType.FLOW },
	};

	public static DeviceSpec lookup(long mfrCode, long devCode) {
		for (int i = 0; i < DEVICES.length; i++) {
			// The Integer cells unbox and widen to long for the comparison, and the first matching
			// row wins. For example, (0x26, 0x0A) matches row 1 and gives id 1, Rosemount, 644,
			// TEMP.
			if ((Integer) DEVICES[i][0] == mfrCode && (Integer) DEVICES[i][1] == devCode) {
				return new DeviceSpec(i, (String) DEVICES[i][2], (String) DEVICES[i][3], (SensorType) DEVICES[i][4]);
			}
		}
		// No match gives a spec with id -1 and null names and type, never null itself.
		return new DeviceSpec(-1, null, null, null);
	}
}
