package ble.uuid;

import java.util.UUID;

/**
 * Each constant lists primary, service, write and notify UUIDs in that order. The getters parse
 * the stored string on every call, so each call returns a new UUID; compare results with equals.
 */
public enum ServiceUuid {
    /**
     * Here the primary and service UUID are the same string; HJ_SERVICE keeps them distinct.
     */
    SKB369_SERVICE(
            "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
    HJ_SERVICE(
            "00006958-0000-1000-8000-00805f9b34fb",
            "0000fff0-0000-1000-8000-00805f9b34fb",
            "0000fff2-0000-1000-8000-00805f9b34fb",
            "0000fff1-0000-1000-8000-00805f9b34fb");

    private final String primaryUuid;
    private final String serviceUuid;
    private final String writeUuid;
    private final String notifyUuid;

    ServiceUuid(String primaryUuid, String serviceUuid, String writeUuid, String notifyUuid) {
        this.primaryUuid = primaryUuid;
        this.serviceUuid = serviceUuid;
        this.writeUuid = writeUuid;
        this.notifyUuid = notifyUuid;
    }

    /**
     * Scans the constants by service UUID and returns null, not an exception, when none matches,
     * so callers must check.
     */
    public static ServiceUuid fromServiceUuid(UUID uuid) {
        for (ServiceUuid value : values()) {
            if (value.getServiceUuid().equals(uuid)) {
                return value;
            }
        }
        return null;
    }

   public UUID getPrimaryUuid() {
        return UUID.fromString(primaryUuid);
    }

    public UUID getWriteUuid() {
        return UUID.fromString(writeUuid);
    }

    public UUID getServiceUuid() {
        return UUID.fromString(serviceUuid);
    }

    public UUID getNotifyUuid() {
        return UUID.fromString(notifyUuid);
    }
}
