/*
 * Plain holder for the box values: setters store without checks, so level -1, version 0 and power
 * off remain until a setter replaces them.
 */
package cn.ixbenix.instrument.hart.protocol;

/**
 * The HART box's level, firmware version and 24 V loop power; starts with level -1, version 0 and
 * power off.
 */
public class BoxState {
    private int level;
    private int version;
    private boolean powerOn;
    public BoxState() {
        level = -1;
        version = 0;
        powerOn = false;
    }

    public int getLevel() { return level; }
    public int getVersion() { return version; }
    public boolean isPowerOn() { return powerOn; }

    public void setPowerOn(boolean powerOn) { this.powerOn = powerOn; }
    public void setLevel(int level) { this.level = level; }
    public void setVersion(int version) { this.version = version; }
}
