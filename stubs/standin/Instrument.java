// Stand-in for the HART box (a device; this is not a rebuild of it): the field instrument behind it.
package standin;

import java.util.HashMap;
import java.util.Map;

/**
 * Test stand-in, not a rebuild: the state of the one HART 7 field instrument (a loop-powered
 * temperature transmitter) that sits behind the stand-in HART box. HartBoxStandIn answers
 * HART commands from these fields. Writes change them, and tests may read or set them
 * directly (do that under synchronized (instrument) while the app is running).
 */
public class Instrument {
    // identity (command 0)
    public int manufacturerId = 0x26;
    public int deviceType = 0x0A;
    public byte[] uniqueId = {0x12, 0x34, 0x56};
    public int pollingAddress = 0;
    public int preambles = 5;
    public int universalRevision = 7;
    public int deviceRevision = 5;
    public int softwareRevision = 3;
    public int hardwareRevision = 1;
    public int physicalSignalling = 0; // 0 = Bell 202 current loop
    public int flags = 0;
    public int maxDeviceVariables = 4;
    public int configChangeCounter = 0;
    public boolean configChanged = false; // device status bit 0x40 until command 38
    public int privateLabel = 0x26;
    public int deviceProfile = 1; // HART process automation device

    // texts and numbers (commands 12-19)
    public String tag = "TT-101";
    public String descriptor = "REACTOR INLET";
    public String message = "STAND-IN TRANSMITTER";
    public int day = 15, month = 6, year = 2024;
    public int finalAssemblyNumber = 123456;

    // dynamic variables: PV process temperature, SV terminal temperature, TV sensor resistance,
    // QV terminal voltage. Unit codes: 32 degC, 33 degF, 34 degR, 35 K, 37 ohm, 58 V.
    public float pv = 21.5f;
    public int pvUnit = 32;
    public float sv = 24.3f;
    public int svUnit = 32;
    public float tv = 108.38f;
    public int tvUnit = 37;
    public float qv = 16.2f;
    public int qvUnit = 58;
    public int pvCode = 0, svCode = 1, tvCode = 2, qvCode = 3; // command 50

    // range and output (commands 15, 34-47, 100)
    public int rangeUnit = 32;
    public float upperRange = 100f;
    public float lowerRange = 0f;
    public float damping = 1.0f;
    public int transferFunction = 0; // 0 linear, 1 square root
    public int alarmSelection = 0; // 0 high, 1 low, 239 hold, 251 none
    public int writeProtectCode = 0; // 1 = write protected
    public float fixedCurrent = 0f; // mA; 0 = not fixed (command 40)
    public int lockState = 0; // command 76

    // sensor (command 14)
    public int sensorSerial = 98765;
    public int sensorUnit = 32;
    public float upperSensorLimit = 850f;
    public float lowerSensorLimit = -200f;
    public float minimumSpan = 10f;

    public int extendedStatus = 0; // command 0 byte 16, command 48 byte 6

    /** Vendor command registers by name (see HartBoxStandIn.VENDOR); filled from defaults on first use. */
    public final Map<String, byte[]> vendorRegisters = new HashMap<>();

    public static boolean isTemperature(int unit) {
        return unit >= 32 && unit <= 35;
    }

    /** Converts a temperature between unit codes 32-35; other units are returned unchanged. */
    public static float convert(float v, int from, int to) {
        if (from == to || !isTemperature(from) || !isTemperature(to)) {
            return v;
        }
        double c = from == 33 ? (v - 32) / 1.8 : from == 34 ? v / 1.8 - 273.15 : from == 35 ? v - 273.15 : v;
        return (float) (to == 33 ? c * 1.8 + 32 : to == 34 ? (c + 273.15) * 1.8 : to == 35 ? c + 273.15 : c);
    }

    public float percentOfRange() {
        float p = (convert(pv, pvUnit, rangeUnit) - lowerRange) / (upperRange - lowerRange) * 100f;
        return transferFunction == 1 ? (float) (Math.sqrt(Math.max(0f, p / 100f)) * 100) : p;
    }

    private float unclampedCurrent() {
        return 4f + 0.16f * percentOfRange();
    }

    /** Loop current in mA: fixed, parked at 4 mA in multidrop, else 4-20 mA saturating at 3.8/20.5. */
    public float loopCurrent() {
        if (fixedCurrent != 0f) {
            return fixedCurrent;
        }
        if (pollingAddress != 0) {
            return 4f;
        }
        return Math.max(3.8f, Math.min(20.5f, unclampedCurrent()));
    }

    public boolean pvOutOfLimits() {
        float s = convert(pv, pvUnit, sensorUnit);
        return s > upperSensorLimit || s < lowerSensorLimit;
    }

    /** HART device status byte sent with every reply. */
    public int deviceStatus() {
        float raw = unclampedCurrent();
        boolean saturated = fixedCurrent == 0f && pollingAddress == 0 && (raw < 3.8f || raw > 20.5f);
        return (configChanged ? 0x40 : 0) | (extendedStatus != 0 ? 0x10 : 0) | (fixedCurrent != 0f ? 0x08 : 0)
                | (saturated ? 0x04 : 0) | (pvOutOfLimits() ? 0x01 : 0);
    }
}
