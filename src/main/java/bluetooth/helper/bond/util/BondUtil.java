/*
 * Starts and removes the bond with a Bluetooth device; every failure, including a missing
 * removeBond method, reaches the caller as an Exception.
 */
package bluetooth.helper.bond.util;

import android.bluetooth.BluetoothDevice;

/**
 * Bonding calls; removeBond is not public API and is reached by reflection.
 */
public class BondUtil {
    public static void createBond(BluetoothDevice device) throws Exception {
        device.createBond();
    }

    public static void removeBond(BluetoothDevice device) throws Exception {
        // getMethod throws NoSuchMethodException when the platform has no such method; invoke
        // passes errors on wrapped in InvocationTargetException.
        BluetoothDevice.class.getMethod("removeBond").invoke(device);
    }
}
