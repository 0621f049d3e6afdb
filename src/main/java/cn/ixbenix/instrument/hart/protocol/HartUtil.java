/*
 * Converts text to and from packed six-bit form, where four characters fit in three bytes. It also
 * picks manufacturer- and device-type-specific status, alarm and temperature codes from a
 * HartFrameProcessor, builds the unit/variable text shown for a device, and supplies text-entry
 * filters. The last polling address is kept in shared preferences. loadLastPollingAddress and
 * savePollingAddress share the static lastPollingAddress, and a save is skipped when the frame's
 * address equals that value.
 */
package cn.ixbenix.instrument.hart.protocol;

import android.app.Activity;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;

import java.nio.ByteBuffer;

import cn.ixbenix.instrument.hart.HartLookupTables;
import cn.ixbenix.instrument.hart.StringRes;
import app.storage.prefs.store.SharedPreferenceStore;

public class HartUtil {
    /**
     * Raw value last read from or written to preferences, not clamped; savePollingAddress compares
     * against it to skip writes that would change nothing.
     */
    static int lastPollingAddress;
    /**
     * Pads datastr with spaces to length, keeps the low 6 bits of each byte, and packs each group
     * of four into three bytes. The output is length/4*3 bytes, and any bytes past the last full
     * group of four are dropped. Example: "ABCD" gives codes 1,2,3,4, so (1<<18)+(2<<12)+(3<<6)+4
     * = 0x0420C4, output 04 20 C4. The string's byte length must not exceed length, or padToLength
     * throws.
     */
    public static byte[] packSixBit(String datastr, int length) {
        byte charbyte[] = padToLength(datastr, length);

        byte bitdata[] = new byte[charbyte.length / 4 * 3];
        int j = 0;
        // The bound i < length-3 keeps i+3 inside the padded array.
        for (int i = 0; i < charbyte.length - 3; i = i + 4) {
            //获取sixbit转换前的数据赋值

            int bit0 = (0x3f & (0xff & charbyte[i]));
            int bit1 = (0x3f & (0xff & charbyte[i + 1]));
            int bit2 = (0x3f & (0xff & charbyte[i + 2]));
            int bit3 = (0x3f & (0xff & charbyte[i + 3]));
            int mybit = (bit0 << 18) + (bit1 << 12) + (bit2 << 6) + bit3;
            // ByteBuffer is big-endian and mybit is below 2^24, so byte 0 is always zero and only
            // bytes 1 to 3 are copied.
            byte[] btArray = ByteBuffer.allocate(4).putInt(mybit).array();

            //从第二个byte开始获取，第一个为默认的字头
            for(int k=1;k<btArray.length;k++) {
                if (k > btArray.length - 1) {
                    bitdata[j] = 0x0;
                } else {
                    bitdata[j] = btArray[k];
                }
                j = j + 1;
            }
        }
        return bitdata;
    }

    /**
     * Inverse of packSixBit: each three input bytes yield four characters, and toPrintableChar
     * maps the 6-bit codes back to ASCII 0x20 to 0x5F. Example: 04 20 C4 gives 1,2,3,4, which
     * becomes "ABCD". The input length must be a multiple of 3, or the reads at i+1 and i+2 run
     * past the end.
     */
    public static String unpackSixBit(byte[] bitdata) {
        //将二进制转换字符串看到效果
        StringBuffer datastr = new StringBuffer();
        int i = 0;
        while (i < bitdata.length) {
            int a_bit = (0xff & bitdata[i]);
            int newbit0 = (a_bit & 0xFC) >> 2;
            newbit0 = toPrintableChar(newbit0);
            // Low 2 bits of the first byte plus the high nibble of the second byte; the 0xf0 mask
            // also clears the sign extension of the byte.
            int newbit1 = ((0x3 & a_bit) << 4) + ((0xf0 & bitdata[i + 1]) >> 4);
            newbit1 = toPrintableChar(newbit1);
            int newbit2 = ((0xf & bitdata[i + 1]) << 2) + ((0xc0 & bitdata[i + 2]) >> 6);
            newbit2 = toPrintableChar(newbit2);
            int newbit3 = (0x3f & bitdata[i + 2]);
            newbit3 = toPrintableChar(newbit3);
            datastr.append((char) newbit0);
            datastr.append((char) newbit1);
            datastr.append((char) newbit2);
            datastr.append((char) newbit3);
            i = i + 3;
        }
        return datastr.toString();
    }

    /**
     * Stores the raw preference value (default 0) in lastPollingAddress but returns 0 for anything
     * above 1. For example, a stored 5 returns 0 while the field keeps 5. Any failure is logged
     * and 0 is returned.
     */
    public static int loadLastPollingAddress(Activity context) {
        try {
            SharedPreferenceStore sp = new SharedPreferenceStore(context);
            lastPollingAddress = sp.getInt("HART", "LAST_POLLING_ADDRESS", 0);
            return lastPollingAddress > 1 ? 0 : lastPollingAddress;
        } catch(Throwable x) {
            Log.e("CSharedPreferences", x.getMessage());
        }
        return 0;
    }

    /**
     * For manufacturer 0x17 frames with displayVariant ≥ 0, the result joins variable name, unit,
     * decimal format and, if showTooltip is set, customTag with commas. Otherwise it uses the PV
     * selection name plus unit, or the graph mode plus a unit name. Other manufacturers get the
     * unit text alone. An empty result becomes "...".
     */
    public static String describeFrame(HartFrameProcessor hartFrame, boolean showTooltip) {
        HartDevice device = hartFrame.getHartData();
        String unitCodeStr = "";
        if(isSensorFrame(hartFrame)) {
            if (device.displayVariant >= 0) {
                if (device.displayFlag1 >= 0)
                    unitCodeStr += lookupVariableName(device.displayFlag1);
                if (unitCodeStr.length() > 0)
                    unitCodeStr += ",";
                unitCodeStr += describeValue(device.displayUnit, device.deviceType);
                if (device.displayFlag4 >= 0 && device.displayFlag4 < HartLookupTables.decimalFormats.length) {
                    if (unitCodeStr.length() > 0)
                        unitCodeStr += ",";
                    unitCodeStr += HartLookupTables.decimalFormats[device.displayFlag4];
                }
                if (showTooltip && device.customTag.length() > 0) {
                    if (unitCodeStr.length() > 0)
                        unitCodeStr += ",";
                    unitCodeStr += device.customTag;
                }
            } else {
                if (device.displayPvSelection >= 0) {
                    if (device.displayPvSelection < HartLookupTables.variableNames.length)
                        unitCodeStr += HartLookupTables.variableNames[device.displayPvSelection];
                    else
                        unitCodeStr += "Unkown";

                    // The string is never empty here, because a name or "Unkown" was just
                    // appended, so the comma is always added.
                    if (unitCodeStr.length() > 0)
                        unitCodeStr += ",";
                    if (device.displayUnit > -1)
                        unitCodeStr += describeValue(device.displayUnit, device.deviceType);
                } else if (device.graphMode >= 0) {
                    unitCodeStr = device.graphMode < HartLookupTables.graphModes.length ? HartLookupTables.graphModes[device.graphMode] : "Unkown";
                    if (device.unitTableCode >= 0) {
                        // unitTable rows are [name, code as text]; the first row whose code equals
                        // unitTableCode is used.
                        for (String[] r : HartLookupTables.unitTable)
                            if (r[1].equals(String.valueOf(device.unitTableCode))) {
                                unitCodeStr += ("," + r[0]);
                                break;
                            }
                    }
                }
            }
        } else
            unitCodeStr += describeValue(device.displayUnit, device.deviceType);

        if(unitCodeStr.length() == 0)
            unitCodeStr = "...";

        return unitCodeStr;
    }

    /**
     * Linear search that parses column 1 of each variableCodes row on every call. A code not in
     * the table returns "unKnown:" followed by the code.
     */
    public static String lookupVariableName(int variableCode) {
        for (int j = 0; j < HartLookupTables.variableCodes.length; j++) {
            if (variableCode == Integer.parseInt(HartLookupTables.variableCodes[j][1]))
                return HartLookupTables.variableCodes[j][0];
        }

        return "unKnown:" + variableCode;
    }

    /**
     * Manufacturer- and device-type-specific code; -1 means no mapping. For device type 0x21 the
     * result depends on deviceRevision being at least 4.
     */
    public static int getStatusCode(HartFrameProcessor hartFrame) {
        // For manufacturer 0x2a, only device types 0xA, 0xB and 0xC map to a code; other types
        // fall through to -1.
        if (hartFrame.manufacturerId == 0x2a) {
            if(hartFrame.deviceType == 0xA || hartFrame.deviceType == 0xB || hartFrame.deviceType == 0xC)
                return 150;
        }else
        if (hartFrame.manufacturerId == 0x17) {
            switch(hartFrame.deviceType) {
                case 0x21:
                    // Example: revision 3 gives 206, revision 4 or later gives 64768.
                    return hartFrame.getHartData().deviceRevision >= 0x4 ? 64768 : 206;
                case 0x20:
                    return 206;
                case 0x22:
                    return 99993;
            }
        }

        return -1;
    }

    /**
     * For manufacturer 0x26, the device's text deviceType is compared case-insensitively with
     * SensorType.TEMP. A model containing "248" gives 140, any other model 130. The
     * hartFrame.deviceType int used for manufacturer 0x17 is a separate field from this string.
     */
    public static int getTempCode(HartFrameProcessor hartFrame) {
        if (hartFrame.manufacturerId == 0x26)
        {
            if(hartFrame.getHartData().deviceType.equalsIgnoreCase(SensorType.TEMP.toString()))
            {
                if(hartFrame.getHartData().deviceModel.contains("248"))
                    return 140;
                else
                    return 130;
            }
        }
        else if (hartFrame.manufacturerId == 0x17)
        {
            switch(hartFrame.deviceType)
            {
                case 0x7:
                    return 99999;
                case 0x22:
                    return 99997;
            }
        }

        return -1;
    }

    /**
     * Unit codes of zero or below give "..." without a lookup.
     */
    public static String describeValue(int unitCode, String sensorType) {
        if(unitCode > 0)
            return Units.nameOf(unitCode, sensorType);
        else
            return "...";
    }

    /**
     * Mirrors getStatusCode. Manufacturer 0x2a and type 0x21 at revision 4 or later give the
     * status code plus one (151, 64769). Type 0x21 below revision 4 and type 0x20 give 202. Type
     * 0x22 has no alarm code and returns -1.
     */
    public static int getAlarmCode(HartFrameProcessor hartFrame) {
        if (hartFrame.manufacturerId == 0x2a) {
            if(hartFrame.deviceType == 0xA || hartFrame.deviceType == 0xB || hartFrame.deviceType == 0xC)
                return 151;
        } else
        if (hartFrame.manufacturerId == 0x17) {
            switch(hartFrame.deviceType) {
                case 0x21:
                    return hartFrame.getHartData().deviceRevision >= 0x4 ? 64769 : 202;
                case 0x20:
                    return 202;
            }
        }

        return -1;
    }

    /**
     * Same test as getTempCode with codes one higher (141 or 131). Manufacturer 0x17 has no
     * mapping here.
     */
    public static int getTempAlarmCode(HartFrameProcessor hartFrame) {
        if (hartFrame.manufacturerId == 0x26) {
            if(hartFrame.getHartData().deviceType.equalsIgnoreCase(SensorType.TEMP.toString())) {
                if(hartFrame.getHartData().deviceModel.contains("248"))
                    return 141;
                else
                    return 131;
            }
        }

        return -1;
    }

    /**
     * Maps 6-bit values 0 to 0x1F into 0x40 to 0x5F and leaves 0x20 to 0x3F as they are; for
     * example, 1 becomes 0x41 'A'.
     */
    public static int toPrintableChar(int c) {
        return c < 0x20 ? c + 0x40 : c;
    }

    /**
     * Manufacturer 0x17 alone counts as a sensor frame; this selects the branch taken in
     * describeFrame.
     */
    public static boolean isSensorFrame(HartFrameProcessor hartFrame) {
        return hartFrame.manufacturerId == 0x17;
    }

    /**
     * True only for these three result codes.
     */
    public static boolean isWarning(int resultCode) {
        return resultCode == StringRes.warnSetToNearestValue ||
                resultCode == StringRes.errorSpanTooSmall ||
                resultCode == StringRes.errorLowerRangePushed;
    }

    /**
     * Returning "" rejects the whole inserted text if any character is outside 32 to 126;
     * returning null accepts the input unchanged.
     */
    public static InputFilter createAsciiFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence s, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = s.charAt(i);
                    if (c < 32 || c > 126)
                        return "";
                }
                return null;
            }
        };
    }

    /**
     * Accepts only the ranges 0-9, A-Z and a-z; one other character rejects the whole insertion.
     */
    public static InputFilter createAlphanumFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence s, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    char c = s.charAt(i);
                    if ((c < 48 || c > 57) && (c < 65 || c > 90) && (c < 97 || c > 122))
                        return "";
                }
                return null;
            }
        };
    }

    /**
     * Copies the string's default-charset bytes and fills the rest with spaces. Example: "AB" with
     * 4 gives 41 42 20 20. Bytes longer than finalLength throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] padToLength(String stringValue, int finalLength)
    {
        byte byteValue[] = stringValue.getBytes();
        byte padded[] = new byte[finalLength];

        int i=0;
        for (i=0; i<byteValue.length; i++)
            padded[i] = byteValue[i];

        while (i<finalLength)
        {
            padded[i] = 0x20;
            i++;
        }

        return padded;
    }

    /**
     * Writes only when the address differs from the value last loaded or saved; commit writes
     * synchronously. Failures are logged, not thrown.
     */
    public static void savePollingAddress(Activity context, HartFrameProcessor hartFrame) {
        if(hartFrame.getPollingAddress() != lastPollingAddress) {
            try {
                SharedPreferenceStore sp = new SharedPreferenceStore(context);
                sp.putInt("HART", "LAST_POLLING_ADDRESS", hartFrame.getPollingAddress()).save();
                // The field is updated only after a successful save, so a failed write is retried
                // on the next call.
                lastPollingAddress = hartFrame.getPollingAddress();
                Log.i("LAST_POLLING_ADDRESS", "==== last polling address saved.");
            } catch (Throwable x) {
                Log.e("CSharedPreferences", x.getMessage());
            }
        }
    }
}
