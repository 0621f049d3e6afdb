package lib.serial.core.channel;

import java.util.concurrent.Semaphore;

/**
 * Guards a channel buffer between the thread that fills it and the threads that read it.
 */
public class ChannelLock extends Semaphore {
    public ChannelLock(int permits) {
        super(permits);
    }
}
