package cn.ixbenix.instrument.hart.protocol;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import cn.ixbenix.instrument.hart.HartApplication;
import lib.serial.core.channel.CommChannel;
import util.hex.HexUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * A bluetooth serial channel. Received bytes are kept in a buffer here,
 * bytes to send are passed to the application's connection.
 *
 */
public final class BtSerialChannel implements CommChannel {

	private static ExecutorService executor = Executors
			.newFixedThreadPool(1);

	private static final int sdkVersion = Build.VERSION.SDK_INT;
	private static String tag = "BTSerialComm";

	private byte outputMode = 2;
	private byte format = 2;
	private byte[] pendingBytes = null;

    protected String description = null;
	/**
	 * The buffer to hold bytes.
	 */
	private final byte[] buffer = new byte[50 * 1024];// 50kb

	/**
	 * Indicate how many bytes in the buffer.
	 */
	private int bufferLength = 0;
	
	protected boolean debug = false;

    private String address;

	/**
	 * Indicate the socket state of connection.
	 */
	private boolean connected = false;

	/**
	 * bluetooth adapter
	 */
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Total sent bytes
	 */
	private long bytesSent = 0;

	private long timestamp = 0;

	private long timeout = 0;

	/**
	 * Guards buffer and bufferLength between the thread calling append2 and the threads that read
	 * or query the length.
	 */
	private final Semaphore lock = new Semaphore(1);

	private boolean closed = false;

	/**
	 * create bluetooth comm channel
	 * @param address
	 */
	public BtSerialChannel(String address) {
		this.address = address;
		// Debug follows simulated mode. It turns on logging of every sent byte and of send
		// attempts.
		debug = HartApplication.getInstance().isSimulated();
	}

	/**
	 * Polls every 2 ms until the lock is free. There is no timeout, so an unreleased lock blocks
	 * the caller forever.
	 */
	private void waitLock(Semaphore lock) {

		while (!lock.tryAcquire()) {
			SystemClock.sleep(2);
		}
	}

	private void releaseLock(Semaphore lock) {
		lock.release();
	}

	/**
	 * During communication, caller may choose bytes or ascii string format.
	 * This method changes the readText() behavior.
	 * 
	 * @param format
	 *            1 for readText() to return hex string, other values for
	 *            readText() to return string
	 */
	@Override
	public void setFormat(byte format) {
		this.format = format;
	}

	/**
	 * read text
	 * 
	 * @return null if no data is recevied.
	 */
	@Override
	public String readText() {
		byte[] data = readBuffer();
		if (data != null) {
			if (1 == this.format) {
				// Format 1 returns hex text with a trailing space. Any other format decodes the
				// bytes with the platform charset.
				return HexUtil.toHexString(data, data.length).concat(" ");
			} else {
				return new String(data);
			}
		}
		return null;
	}

	/**
	 * @see java.io.InputStream#available()
	 * @return bytes that can be read.
	 */
	@Override
	public int available() {
		// Reads the length under the lock. The value can be stale by the time the caller acts on
		// it.
		waitLock(lock);
		int len = this.bufferLength;
		releaseLock(lock);
		return len;
	}

	/**
	 * write bytes to the opened port.
	 * 
	 * @param data
	 *            the bytes
	 * @return sent byte count, -2 if not connected, -3 on error, -4 if sending failed.
	 */
	@Override
	public int write(byte[] data) {
		return writeBytes(data);
	}

	/**
	 * check Bluetooth is connected or not
	 * @return connect status
	 */
	@Override
	public boolean isConnected() {
		return this.connected;
	}
	/**
	 * set comm module output mode
	 * @param outputMode
	 */
	@Override
	public void setOutputMode(byte outputMode) {
		this.outputMode = outputMode;
	}

	@Override
	public void setAddress(String address){
		this.address = address;
	}

	/**
	 * Read the received bytes from the buffer.
	 * 
	 * @return an array of bytes, null if nothing is received
	 */
	@Override
	public byte[] read() {
		return readBuffer();
	}

	/**
	 * 
	 * @return null if buffer is empty or not connected.
	 */
	protected final synchronized byte[] readBuffer() {
		// Takes every buffered byte and empties the buffer. While disconnected it returns null
		// even if bytes are still buffered.
		byte[] buf = null;
		if (this.connected) {
			waitLock(lock);
			if (bufferLength > 0) {
				buf = new byte[bufferLength];
				for (int i = 0; i < bufferLength; i++) {
					buf[i] = this.buffer[i];
				}
				bufferLength = 0;
			}
			releaseLock(lock);

		}

		return buf;
	}

	/**
	 * @param data
	 *            the data to be sent
	 * @return sent byte count, -2 not connected, -3 on error, -4 if sending failed twice
	 */
	protected int writeBytes(byte[] data) {
		if (debug) {
			Log.i(tag, "Try to send data. mbConectOk is " + (connected ? "true" : "false"));
		}
		if (this.connected){

            if (debug) {//test code
                Log.i(tag, "send data begin ");
                String hexText = "";
                for (int i = 0; i < data.length; i++) {
                    // Hex digits are not zero-padded, so 0x0A is logged as "a" and 0xFF as "ff".
                    hexText += Integer.toHexString(data[i] & 0x000000ff);
                    if (i < data.length - 1)
                        hexText += ",";
                }
                Log.i(tag, hexText); //end test code
            }
			try {
				boolean sendOk = HartApplication.getInstance().sendBytes(data);
				if(!sendOk){
                    // After a failed send, waits 4 s and retries once. This blocks the calling
                    // thread for that time.
                    try {
						Thread.sleep(4000);
                    } catch (Exception e) {

                    }
                    //try again
                    if (debug) {
                        Log.i(tag, " try to send data again ");
                    }
                    sendOk = HartApplication.getInstance().sendBytes(data);
					if (!sendOk) {
						return -4;
					}
				}

				// Only counts data that was actually handed off successfully. Failed sends never
				// add to bytesSent.
				bytesSent += data.length;
				if (debug) {
					Log.i(tag, "sent data length is " + data.length);
				}
				return data.length;
			} catch (Exception e) {
				Log.e(tag, "sent data failed", e);
				return -3;
			}
		} else {
			return -2;
		}
	}

	/**
	 * Append the data to end of buffer.
	 * 
	 * @param data
	 *            the bytes to be appended
	 */
	public void append2(byte[] data) {
		int len = data.length;
		waitLock(lock);
		// If the new bytes would pass the 51200-byte capacity, all unread bytes are dropped and
		// the new data is written from offset 0. For example, with 51000 bytes held, appending 300
		// leaves only those 300.
		if (bufferLength + len > buffer.length) {
			this.bufferLength = 0;
		}
		for (int i = 0; i < len; i++) {
			buffer[bufferLength + i] = data[i];
		}
		this.bufferLength += len;
		releaseLock(lock);
	}

	/**
	 * @param connected
	 *            the connected to set
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
