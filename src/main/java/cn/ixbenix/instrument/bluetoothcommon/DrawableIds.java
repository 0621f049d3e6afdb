/*
 * Holds the two pictures for link up and link down.
 */
package cn.ixbenix.instrument.bluetoothcommon;

/**
 * Link state pictures.
 */
public final class DrawableIds {
	public static final int ic_connected = R.drawable.ic_connected;
	public static final int ic_disconnected = R.drawable.ic_disconnected;
}
