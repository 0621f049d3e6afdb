/*
 * Drives HART and vendor-command exchanges over the application's connection. start() takes the
 * channel and config from the application, hands the channel to the decoder and launches a
 * ReceiveTask on a one-thread executor, while sendCommand() primes the decoder and writes through
 * that channel. The task feeds each received byte to the decoder's vendor or HART receiver and
 * reports finished commands to the Handler as Messages, looping until stop() or disconnection.
 */
package cn.ixbenix.instrument.hart.protocol;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.ixbenix.instrument.hart.HartApplication;
import cn.ixbenix.instrument.hart.StringRes;
import lib.serial.core.channel.CommChannel;
import app.storage.prefs.store.SharedPreferenceStore;
import util.hex.HexUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class performs the  HART communication protocol with the
 * connected device.
 * 
 */
public class HartController {
	/**
	 * Static with one thread, so receive tasks from every controller run one after another; a
	 * second start() waits until the first task ends.
	 */
	protected static ExecutorService executor = Executors.newFixedThreadPool(1);

	protected CommChannel channel = null;
	protected SharedPreferenceStore config = null;
	protected ArrayList<String> pendingLines = new ArrayList<String>();

	protected static final String[] lineSeparators = { "\r\n", "\n" };

	/**
	 * Written by stop() on the caller's thread and read on each loop pass; onPreExecute clears it,
	 * so a stop() made before start() is undone.
	 */
	protected volatile boolean stopped = false;

	public static byte inputMode = 2;
	public static byte outputMode = 2;
	private boolean debug = false;
	private static String tag = "HART";
	
	Handler handler;
	
	HartFrameProcessor decoder = new HartFrameProcessor();
	
	/**
	 * stop text receiving
	 */
	public void stop() {
		this.stopped = true;
	}

	/**
	 * send HART command according to defined command id.
	 * Ids from 400 to 500 are sent as vendor commands.
	 * 
	 * @param commandId
	 * @return the decoder's send result.
	 */
	public int sendCommand(int commandId) {
		// Inclusive: 400 and 500 take the vendor path, 399 and 501 the HART path.
		if (commandId >= 400 && commandId <= 500) {
			return sendCommandDirect(commandId);
		}
		decoder.startHartCommand(commandId);
		return decoder.sendHartCommand(channel, commandId);
	}
	
	public int fetchResult(){
		decoder.reset();
		return decoder.pollHartCode();
	}
	
	/**
	 * send a vendor command, that is, not a HART command.
	 * @param commandId
	 * @return the decoder's send result.
	 */
	public int sendCommandDirect(int commandId){
		decoder.startBoxCommand(commandId);
		return decoder.sendBoxCommand(channel, commandId);
	}
	
	public HartFrameProcessor getDecoder() {
		return decoder;
	}

	/**
	 * Start receive route.
	 * 
	 * @return false if channel is not connected, true success.
	 */
	public boolean start(Handler handler) {
		// Re-read on each call, so calling start() again picks up a new connection from the
		// application.
		this.channel = HartApplication.getInstance().getConnection();
		this.config = HartApplication.getInstance().config;
		this.debug = HartApplication.getInstance().isSimulated();
		this.handler = handler;
		if (this.channel != null && this.channel.isConnected()) {
			this.decoder.setTransport(this.channel);
			new ReceiveTask().executeOnExecutor(executor);
			return true;
		} else {
			return false;
		}		 
	}

	/**
	 * load modes from preference.
	 */
	public void loadModes() {
		// A stored 0, which is also the default when the key is missing, becomes 2; the int is
		// cast to byte, keeping only its low eight bits.
		inputMode = (byte) this.config.getInt("key_io_mode", "input_mode", 0);
		if (inputMode == 0) {
			inputMode = 2;
		}
		outputMode = (byte) this.config.getInt("key_io_mode", "output_mode", 0);
		if (outputMode == 0) {
			outputMode = 2;
		}
		// channel and config are null until start() has run, so call this after start().
		channel.setFormat(inputMode);
		channel.setOutputMode(outputMode);
	}

	/**
	 * receive  task
	 * 
	 */
	private class ReceiveTask extends AsyncTask<String, String, Integer> {

		/**
		 * Decode a HART response and notify the handler.
		 */
		private void dispatchResult(int cmdId){
			// Positive codes that are not warnings are errors, except RECEIVE_LESS_DATA,
			// which only logs and waits for more bytes.
			int checkCode = decoder.decodeHartFrame(cmdId);
			boolean isWarning = HartUtil.isWarning(checkCode);

			if(checkCode>0 && !isWarning){
				if (checkCode == StringRes.RECEIVE_LESS_DATA) {
					Log.i(tag,
							"Receive less data , continue recieve process...:");
				} else {
					// Errors go as what = -3 with obj = {cmdId, checkCode}, so the handler learns
					// which command failed and why.
					Message msg = new Message();
					msg.what = -3;
					Integer [] o = new Integer[2];
					o[0] = cmdId;
					o[1] = checkCode;
					msg.obj = o;
					handler.sendMessage(msg);
				}
			}else{
				// -1 sends an empty message 0; any other zero, negative or warning code sends what
				// = cmdId, with a positive warning code in obj. For example code 0 on command 48
				// gives what 48 and no obj.
				if(checkCode == -1){
					handler.sendEmptyMessage(0);
				}else{
					Message msg = new Message();
					msg.what = cmdId;
					if(checkCode> 0){
						msg.obj = checkCode;
					}
					handler.sendMessage(msg);
				}
			}
		}
		/**
		 * Decode a vendor command response and notify the handler.
		 */
		private void dispatchCommand(int cmdId){
			// No warning check here: every positive code but RECEIVE_LESS_DATA is an error, and
			// success sends only the command id, with no obj.
			int checkCode = decoder.dispatchBoxCommand(cmdId);
			
			if(checkCode > 0){
				if (checkCode == StringRes.RECEIVE_LESS_DATA) {
					Log.i(tag,
							"Receive less data , continue recieve process...:");
				} else {
					Message msg = new Message();
					msg.what = -3;
					Integer [] o = new Integer[2];
					o[0] = cmdId;
					o[1] = checkCode;
					msg.obj = o;
					handler.sendMessage(msg);
				}
			}else{
				if(checkCode == -1){
					handler.sendEmptyMessage(0);
				}else{
					handler.sendEmptyMessage(cmdId);
				}
			}
		}
		@Override
		protected Integer doInBackground(String... params) {

			// The result is discarded, so whatever the channel returns before the loop starts is
			// never decoded.
			channel.readText();

			if (debug){
				Log.i(tag, "===receiveTask start!!! ");
			}
			// 2 when stopped, 1 when the connection is lost
			int status = 2;
			int returnCommandId = 0;
			while (!stopped) {
				if (channel.isConnected()) {
					if (channel.available() > 0) {
						if (debug){
							Log.i(tag, "===receiving===== ");
						}
						// Waiting 40 ms before reading lets more of a frame arrive, so one read
						// can take a larger chunk.
						SystemClock.sleep(40);
						byte[] bytes = channel.read();

						// Checked once per chunk: while a vendor command is active, all of that
						// chunk's bytes go to the vendor receiver.
						if (decoder.hasActiveCommand()) {
							if(debug){
								for (int i = 0; i < bytes.length; i++) {
									Log.i(tag, "receive Acme byte at " + i
											+ "  is "
											+ Integer.toHexString(bytes[i] & 0x000000ff));
								}
							}
							for (int i = 0; i < bytes.length; i++) {
								returnCommandId = decoder.receiveBoxByte(bytes[i]);
								
								// A value above -1 is taken as a finished frame's command id;
								// checkCommand must confirm it, and a negative answer resets the
								// decoder state instead.
								if (returnCommandId > -1) {
									if(debug){
										Log.i(tag, "TEST_ACME_FRAME_Length returnCommandId  "
												+ returnCommandId);
									}

									if((returnCommandId = decoder.checkCommand(returnCommandId))>=0){
										dispatchCommand(returnCommandId);
									}else{
										decoder.resetState();
									}
								}
							}
						} else {
							if(debug){//test code
								Log.e(tag, HexUtil.toHexString(bytes, bytes.length));
							} //end test code
							for (int i = 0; i < bytes.length; i++) {
								returnCommandId = decoder.receiveHartByte(bytes[i]);

								if (returnCommandId > -1) {
									returnCommandId = decoder.checkCommand(returnCommandId);
									if(returnCommandId >= 0){
										dispatchResult(returnCommandId);
										if (debug){
											Log.i(tag, "decode is done for command:"
													+ returnCommandId + ", strResId is -1");
										}
									}else{
										decoder.resetState();
									}
								}						
								
							}
						}
						// Skips the 20 ms idle sleep so the channel is polled again at once.
						continue;
					}
					SystemClock.sleep(20);
				}else{
					// Loss of connection ends the task with status 1; leaving because stopped was
					// set keeps status 2.
					status = 1;

					if (debug) {
						Log.i(tag, "===receiving,but connect lost!!! ");
					}

					break;
				}

			}
			return status;
		}

		@Override
		public void onPostExecute(Integer status) {
			if (1 == status) {
				Log.i(tag, "===receive finish because of connect lost. ");
			} else {
				Log.i(tag, "===receive done========. ");
			}
		}

		@Override
		public void onProgressUpdate(String... progress) {
		}

		@Override
		public void onPreExecute() {
			stopped = false;
		}
	}
}
