/*
 * Immutable value returned by DeviceLookup.lookup; every field is set once in the constructor.
 */
package cn.ixbenix.instrument.hart.data;

import cn.ixbenix.instrument.hart.protocol.SensorType;

/**
 * One known instrument: its position in the lookup table (-1 when unknown), names and sensor type.
 */
public class DeviceSpec {
	private final int id;
	private final String manufacturer;
	private final String model;
	private final SensorType type;

	public DeviceSpec(int id, String manufacturer, String model, SensorType type) {
		this.id = id;
		this.manufacturer = manufacturer;
		this.model = model;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	/** The sensor type label that Units and HartUtil compare against, or null. */
	public String getType() {
		// Returns the SensorType's toString(), or null for the unknown spec, so callers comparing
		// strings must handle null.
		return type == null ? null : type.toString();
	}
}
