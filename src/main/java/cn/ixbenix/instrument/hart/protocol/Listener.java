/*
 * Two-method callback interface whose implementers receive onStarted and onFinished calls.
 */
package cn.ixbenix.instrument.hart.protocol;

public interface Listener
{
    public abstract void onStarted();
    public abstract void onFinished();
}
