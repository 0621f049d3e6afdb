/*
 * Defines how callers configure the link (format, output mode, address) and move bytes or text
 * over it; polling uses available before read.
 */
package lib.serial.core.channel;

/**
 * A byte channel to a serial device: bytes written go out to the device, bytes received wait in a
 * buffer until they are read.
 */
public interface CommChannel {
    void setFormat(byte format);
    String readText();
    int available();
    int write(byte[] data);
    boolean isConnected();
    void setOutputMode(byte outputMode);
    void setAddress(String address);
    byte[] read();
}
