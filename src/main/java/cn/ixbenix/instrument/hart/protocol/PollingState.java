package cn.ixbenix.instrument.hart.protocol;

/**
 * Polling progress holder; starts with address -1, index 0 and polling disabled.
 */
public class PollingState {
    private int address;
    private int index;
    private boolean enabled;
    public PollingState() {
        address = -1;
        index = 0;
        enabled = false;
    }

    public int getAddress() { return address; }
    public int getIndex() { return index; }
    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setAddress(int address) { this.address = address; }
    public void setIndex(int index) { this.index = index; }
}
