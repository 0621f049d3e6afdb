package cn.ixbenix.instrument.hart;

/**
 * A screen that takes the results of the commands the main menu sends. The main menu hands each
 * result to the first listener that is busy and ready, else to the first busy one; the return
 * value is the next command to send (0 polls, -1 ends the chain).
 */
public interface HartDeviceOps {
	/** Waiting for a result. */
	boolean isBusy();

	/** Takes results before the busy tabs do. */
	boolean isReady();

	/** Sending command irc failed with the message msgId. */
	int setDamping(int irc, int msgId);

	/** The device or the decoder answered command irc with the message msgId. */
	int setVariableUnit(int irc, int msgId);

	/** Command irc got no reply in time. */
	int getVariableCode(int irc);

	/** Command code completed. */
	int getTransmitterType(int code);
}
