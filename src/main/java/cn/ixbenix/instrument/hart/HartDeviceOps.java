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

	/** Sending the command failed with the message msgId. */
	int onSendFailed(int command, int msgId);

	/** The device or the decoder answered the command with the message msgId. */
	int onErrorReply(int command, int msgId);

	/** The command got no reply in time. */
	int onNoReply(int command);

	/** The command completed. */
	int onCommandDone(int command);
}
