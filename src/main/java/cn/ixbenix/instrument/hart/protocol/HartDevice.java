/*
 * Holds everything known about one field device as public fields, which parsers write into and
 * screens read from directly. Many numeric fields start at -1 to mean the value has not been read
 * yet, and others start at 0; the two validity checks rely on the -1 start. The String getters
 * render numbers for display, with floats rounded to three decimals in the default locale.
 * identify() maps a manufacturer code and a device code to names and a device type, first through
 * DeviceLookup and then through a built-in fallback table. It then chooses a logo resource from
 * the resulting manufacturer name.
 */
package cn.ixbenix.instrument.hart.protocol;

import cn.ixbenix.instrument.hart.DrawableRes;
import cn.ixbenix.instrument.hart.data.DeviceLookup;
import cn.ixbenix.instrument.hart.data.DeviceSpec;

/**
 * Mutable holder of one device's values, read and written directly through public fields. Numbers
 * start at 0 or -1 and strings at "" or null. identify() sets manufacturer, deviceModel,
 * deviceType and logoResId.
 */
public class HartDevice {

    /**
     * year, month and day start at 0 and are combined only by getDateString.
     */
    public int year;

    public int month;

    public int day;

    public String manufacturer;

    public String deviceModel;

    public float pvMin = 0;

    public int pvUnit = 0;

    public float pvMax = 0;

    public int svUnit = 0;

    public float svMin = 0;

    public int tvUnit = 0;

    public float svMax = 0;

    public int qvUnit = 0;

    public int variableCount = 0;

    public float tvMin = 0;

    public float percentOfRange = 0;

    public int hartRevision = 0;

    public int deviceRevision = 0;

    public int softwareRevision = 0;

    /**
     * Keeps the raw byte as received, and getHardwareRevision derives the displayed revision from
     * it on each call.
     */
    public int hardwareRevisionByte = 0;

    /**
     * Starts empty rather than null, so getLongAddress returns "" before a reply is parsed.
     */
    public String deviceId = "";

    /**
     * Stays -1 until identify runs, which replaces it with a drawable resource id in both of its
     * branches.
     */
    public int logoResId = -1;

    /**
     * After identify this holds a SensorType constant name, for example "UNKNOWN" for devices that
     * match nothing.
     */
    public String deviceType = "";

    public int requestPreambles = 0;

    public boolean alarmActive = false;

    public boolean writeProtected = false;

    public boolean multidrop = false;

    /**
     * Starts null, unlike most strings here, so code reading it sees null until a value is stored.
     */
    public String tag = null;

    public String statusText = "Pending";

    public String comment = "";

    public float pv = 0;

    public float sv = 0;

    public float tv = 0;

    public int SystemType = -1;

    /**
     * Read by isPvValid, where only 0 or 1 counts as valid.
     */
    public int alarmSelectionCode = -1;

    /**
     * Read by isSvValid under the same rule that only 0 or 1 is valid.
     */
    public int transferFunction = -1;

    public int SensorMeasure = -1;

    public int QC = 0;

    public float qv = 0;

    public float loopCurrent = 0;

    public float upperLimitValue = 0;

    public int LP = -1;

    public String ModelPar = null;

    public float ddd = 0;

    public float ddd1 = 0;

    public int sameAddress = -1;

    public int tubeCode = -1;

    public int secondPumpControl = -1;

    public int bladeControl = -1;

    public int commCheck = -1;

    public int commBus = -1;

    public int leadCommand = -1;

    public String NumberCode = "";

    public int closingCommand = -1;

    public int offCommand = -1;

    public int lagCommand = -1;

    public float fcId = 0;

    public double rangeValue = 0;

    public int discontinueCommand = -1;
    public int continueCommand = -1;

    public int frameStartCommand = -1;

    public int clearCommand = -1;

    public int protocolSelect = -1;

    public int subCommand = -1;

    public int errorCode = -1;

    public int responseCode = -1;

    public int bodyLength = -1;

    public int frameCount = -1;

    public int retryCount = 0;

    public float updateRateThreshold = 0;

    public int pollCount = 0;

    public double pollAge = 0;

    public int poGong = 0;

    public float memoryValue = 0;

    public float memoryOffset = 0;

    /**
     * STATUS_UNKNOWN is static, so it already holds -1 when an instance is built, even though it
     * is declared further down.
     */
    public int statusCode = STATUS_UNKNOWN;

    public String stateText = "Pending";

    public double pvRaw = 0;

    public double svRaw = 0;

    public float tvRaw = 0;

    public int qvRaw = 0;

    public int jti = 0;

    public int yx = 0;

    public short extStatus = 0;

    public float pvScaled = 0;

    public float svScaled = 0;

    public float tvScaled = 0;

    public int qvVal = 0;

    public int hvVal = 0;

    public int pvVal = 0;

    public float measuredValue = 0;

    public int socketChannel = -1;

    public int socketConnected = 0;

    public int socketConnectFailures = 0;

    public int socketDisconnectFailures = 0;

    public int pvPyoUnit = 0;

    public int pvPvMin = 0;

    public int pvPvMax = 0;

    public float pvPyoNum = 0;

    public float sdsqDryRatio = 0;

    public int pvLowMin = 0;

    public float qdsMaxQzs = -1;

    public float usdTm = -1;

    public float sdsqRealTimeDensity = -1;

    public int pvLowMax = 0;

    public int yhMsQr = 0;

    public int mapIndex = 0;

    public float yhCjDs = 0;

    public float flowRevision = 0;

    public int updateCounters = 0;

    public int rateUnitEx = 0;

    public int usl2MinRange = 0;

    public float flowDensity = 0;

    public float mapDeviceAddr = 0;

    public int socketPrepared = -1;

    public int socketHwPrepared = -1;

    public int lastFrameType = -1;

    public int infoDevMinVersion = -1;

    public int commRate = -1;

    public float mapPv = -1;

    public float mapSv = -1;

    public String readContent = "";

    // Values the parser reads from the replies. -1 marks a value not read yet.
    public String descriptor = null;

    public String finalAssemblyNumber = "Pending";

    public String sensorSerialNumber = "";

    public String customTag = "";

    public String textValue = "";

    public int sensorUnitCode = -1;

    public int rangeUnitsCode = -1;

    public int writeProtectCode = -1;

    public int privateLabelCode;

    public int pvVariableCode = -1;

    public int svVariableCode;

    public int tvVariableCode;

    public int fvVariableCode;

    public int statusByte;

    public int lockState;

    public int sensorType = -1;

    public int connectionType;

    public int displayUnit = -1;

    public int viewOid = -1;

    public float upperRangeValue;

    public float lowerRangeValue;

    public float damping;

    public float lowerSensorLimit;

    public float minimumSpan;

    public float fixedCurrent;

    public float floatValue;

    public int displayContrast;

    public int displayPvSelection = -1;

    public int registerLow = -1;

    public int registerHigh;

    public float lowerBound;

    public float upperBound;

    public int displayVariant = -1;

    public int displayFlag1 = -1;

    public int displayFlag2;

    public int displayFlag4 = -1;

    public int displayFlag5;

    public int displayUnitExtra;

    public int measureSubMode;

    public int measureMode;

    public int wiringType;

    public int codeD;

    public int codeE;

    public int codeF;

    public float valueD;

    public float valueE;

    public float valueF;

    public float valueG;

    public float sensorValue = -1;

    public float configValue = -1;

    public float configOffsetValue = -1;

    public int graphMode = -1;

    public int outputType;

    public int decimalIndex;

    public int unitTableCode = -1;

    public int shortB;

    public float floatA;

    public float floatB;

    public int unitCode;

    public int limitEnabled;

    public int offsetEnabled;

    public int gainEnabled;

    public int optionGroup;

    public int optionIndex;

    public int mode;

    public int modeValue;

    public int channel;

    public int intValue;

    public short pointFlags;

    public float limitValue;

    public float offsetValue;

    public float gainSwitchValue;

    public float outputValue;

    public float ratioValue;

    public float scaleValue;

    public float channelValue;

    public float zeroValue;

    public float spanValue;

    public float rangeLimit;

    public double biasValue;

    public double gainValue;

    public int rangeSelect;

    public int rangeCode;

    public int rangeA;

    public int rangeB;

    public int rangeC;

    public int rangeLow;

    public int rangeHigh;

    /**
     * These are the values for statusCode. Each new instance copies whatever STATUS_UNKNOWN holds
     * at the moment it is constructed.
     */
    public static int STATUS_NONE = 0;

    public static int STATUS_OK = 1;

    public static int STATUS_WARN = 2;

    public static int STATUS_UNKNOWN = -1;

    public String getUpperLimit() {
        // For example 12.34567 gives "12.346". The default locale decides the decimal mark, here
        // and in the other %.3f getters below.
        return String.format("%.3f", upperLimitValue);
    }

    /** Damping from command 15. */
    public String getDamping() {
        return String.format("%.3f", damping);
    }

    /** Upper range value from command 15. */
    public String getUpperRangeValue() {
        return String.format("%.3f", upperRangeValue);
    }

    /** Lower range value from command 15. */
    public String getLowerRangeValue() {
        return String.format("%.3f", lowerRangeValue);
    }

    public String getSoftwareRevision() {
        return String.valueOf(softwareRevision);
    }

    /** Command 0 byte 7 holds the hardware revision in its upper five bits. */
    public String getHardwareRevision() {
        // Shifting right by three drops the low three bits, so a byte of 0x2A (binary 00101010)
        // gives 5.
        return String.valueOf(hardwareRevisionByte >> 3);
    }

    public String getLongAddress() {
        // Returns deviceId unchanged, which is "" until it is set.
        return deviceId;
    }

    public String getDateString() {
        // The year prints unpadded while month and day pad to two digits, so month 3 and day 9
        // give "-03-09" after the year. Untouched fields give "0-00-00".
        return String.format("%d-%02d-%02d", year, month, day);
    }

    public String getLoopCurrent() {
        // Formatted without a unit suffix.
        return String.format("%.3f", loopCurrent);
    }

    public String getTv() {
        return String.format("%.3f", tv);
    }

    public String getSv() {
        return String.format("%.3f", sv);
    }

    public String getPv() {
        return String.format("%.3f", pv);
    }

    public String getQv() {
        return String.format("%.3f", qv);
    }

    public boolean isPvValid() {
        // Only alarm codes 0 (high) and 1 (low) count as valid; -1 means command 15 is not read.
        return alarmSelectionCode == 0 || alarmSelectionCode == 1;
    }

    public boolean isSvValid() {
        // transferFunction starts at -1, so this stays false until command 15 sets 0 or 1.
        return transferFunction == 0 || transferFunction == 1;
    }

    //厂商Code设备Code识别传感器
    public void identify(long mfrCode, long devCode){
        // A spec with an id of 0 or above counts as a match, and a negative id sends control to
        // the fallback table below.
        DeviceSpec spec =DeviceLookup.lookup(mfrCode, devCode);
        if (spec.getId()>=0) {
            manufacturer = spec.getManufacturer();
            deviceModel = spec.getModel();
            // A matched spec without a type still gets the UNKNOWN name, so deviceType is not null
            // after a match.
            deviceType = spec.getType()!=null ? spec.getType() : SensorType.UNKNOWN.name();
        } else {
            // Set first so the two branches below that know the device kind can override it, while
            // all other unmatched codes stay UNKNOWN.
            deviceType = SensorType.UNKNOWN.name();
            // Devices missing from the lookup table
            if (mfrCode==0x85L) {
                manufacturer = "SUNNYLEE";
                // The one listed device code maps to a fixed model name. Any other becomes
                // "DevCode:" plus lowercase hex without prefix or padding, for example 0x2B gives
                // "DevCode:2b".
                deviceModel = devCode==0x16L ? "STT41" : "DevCode:"+Long.toHexString(devCode);
                deviceType = SensorType.VIBRATION.name();
            } else if (mfrCode==0xC3L) {
                manufacturer = "FEIC";
                deviceModel = devCode==0x0FL ? "FEW5000-0250010A1320" : "DevCode:"+Long.toHexString(devCode);
                deviceType = SensorType.FLOW.name();
            } else {
                // Four manufacturer codes map to fixed names. Any other becomes "MfrCode:" plus
                // hex in the same style, for example 0x1F gives "MfrCode:1f".
                manufacturer = mfrCode==0x26L ? "Rosemount" : mfrCode==0x2AL ? "Siemens" : mfrCode==0x17L ? "Honeywell" : mfrCode==0xE3L ? "Maxonic" : "MfrCode:"+Long.toHexString(mfrCode);
                deviceModel = "DevCode:"+Long.toHexString(devCode);
            }
        }
        // Lowercasing lets the prefix checks below match names in any letter case.
        String manufacturerLower = manufacturer.toLowerCase();
        // Prefixes are tested in the order written and the first match wins. Names that match no
        // prefix, including every "MfrCode:" name, get logoDefault. Some of these prefixes can
        // only be reached through names returned by DeviceLookup, since the fallback table never
        // produces them.
        logoResId = manufacturerLower.startsWith("rosemount") ? DrawableRes.logoRosemount : manufacturerLower.startsWith("abb") ? DrawableRes.logoAbb : manufacturerLower.startsWith("siemens") ? DrawableRes.logoSiemens : manufacturerLower.startsWith("honeywell") ? DrawableRes.logoHoneywell : manufacturerLower.startsWith("yokogawa") ? DrawableRes.logoYokogawa : manufacturerLower.startsWith("micro motion") ? DrawableRes.logoMicroMotion : DrawableRes.logoDefault;
    }
}
