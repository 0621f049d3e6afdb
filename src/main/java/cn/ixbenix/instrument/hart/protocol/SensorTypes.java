/*
 * Static tables map numeric sensor, mode and wiring codes to names or string-resource ids. The
 * methods turn a HartDevice's sensorType, connectionType, measureMode, measureSubMode and
 * wiringType into display text. String tables hold their codes as text in column 1, compared as
 * strings or parsed. Int tables pair a resource id in column 0 with a code in column 1.
 * getSensorName fills nameCache from sensorTypeTable on its first call.
 */
package cn.ixbenix.instrument.hart.protocol;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import cn.ixbenix.instrument.hart.StringRes;

public class SensorTypes {
    /**
     * Rows are [name, code as text]; the codes are not in numeric order (7 follows 4).
     */
    public static String[][] sensorTypeTable = new String[][]{
            {"Ohms", "0"},
            {"PT100 A 385", "1"},
            {"PT100 A 3916", "2"},
            {"PT200 A 385", "3"},
            {"PT500 A 385", "4"},
            {"PT1000 A 385", "7"},
            {"NI120", "5"},
            {"CU10", "6"},
            {"Millivolt", "128"},
            {"TC B", "129"},
            {"TC E", "130"},
            {"TC J", "131"},
            {"TC K", "132"},
            {"TC N", "133"},
            {"TC R", "134"},
            {"TC S", "135"},
            {"TC T", "136"},
            {"TC DINL", "137"},
            {"TC DINU", "140"},
            {"TC W5Re/W26Re ASTM", "141"},
    };

    /**
     * Pairs of [string resource id, connection type code].
     */
    public static int[][] typeResIds = new int[][]
            {
                    {StringRes.twoWire, 2},
                    {StringRes.threeWire, 3},
                    {StringRes.fourWire, 4},
            };
    /**
     * Rows are [name, sensorType as text]. Millivolt and thermocouple entries use negative codes,
     * and describeType handles negative sensorType values through the mode-group branch.
     */
    public static String[][] typeNames = new String[][]{

            { "Ohms", "0" },
            { "pt100 IEC 751", "1" },
            { "Ni100 DIN 43761", "2" },
            { "Spec RTD", "5" },

            { "Millivolts", "-128" },
            { "T/C B", "-127" },
            { "T/C E", "-126" },
            { "T/C J", "-125" },
            { "T/C K", "-124" },
            { "T/C L", "-123" },
            { "T/C N", "-122" },
            { "T/C R", "-121" },
            { "T/C S", "-120" },
            { "T/C T", "-119" },
            { "T/C U", "-118" },
            { "T/C W3", "-117" },
            { "T/C W5", "-116" },
            { "Spec T/C", "-115" },
    };

    /**
     * Pairs of [resource id, connectionType], used by describeType when sensorType is
     * non-negative.
     */
    public static int[][] typeResIdsByCode = new int[][]
            {
                    {StringRes.twoWire, 13},
                    {StringRes.threeWire, 14},
                    {StringRes.fourWire, 15},
                    {StringRes.connectionType4, 4},
                    {StringRes.connectionType16, 16},
            };

    /**
     * Base connectionType of each mode group; describeType treats each group as its base code and
     * the three codes after it.
     */
    public static int[][] modeResIds = new int[][]
            {
                    {StringRes.modeGroup0, 0},
                    {StringRes.modeGroup5, 5},
                    {StringRes.modeGroup9, 9},
            };

    /**
     * Offsets 0 to 3 from a mode group's base code.
     */
    public static int[][] subModeResIds = new int[][]
            {
                    {StringRes.subMode0, 0},
                    {StringRes.subMode1, 1},
                    {StringRes.subMode2, 2},
                    {StringRes.subMode3, 3},
            };

    /**
     * Rows are [name, measureMode, measureSubMode]. Example: measureMode 2 with measureSubMode 1
     * gives "TC Type K".
     */
    public static String[][] modeTable = new String[][]{
            { "MV", "0", "0" },
            { "MV1", "1", "0" },
            { "TC Type E", "0", "1" },
            { "TC Type J", "1", "1" },
            { "TC Type K", "2", "1" },
            { "TC Type N", "3", "1" },
            { "TC Type T", "4", "1" },
            { "TC Type S", "5", "1" },
            { "TC Type R", "6", "1" },
            { "TC Type B", "7", "1" },
            { "TC Type C", "8", "1" },
            { "RTD Pt 25", "0", "2" },
            { "RTD Pt 100", "1", "2" },
            { "RTD Pt 200", "2", "2" },
            { "RTD Pt 500", "3", "2" },
            { "RTD Pt 1000", "4", "2" },
            { "RTD Ni 120", "5", "2" },
            { "RTD Cu 10", "6", "2" },
            { "OHM 500", "0", "3" },
            { "OHM 2K", "1", "3" },
            { "OHM 3K", "2", "3" },
    };

	public static String[][] typeTable = new String[][]{
            { "MV", "0" },
            { "MV1", "1" },
            { "TC Type E", "2" },
            { "TC Type J", "3" },
            { "TC Type K", "4" },
            { "TC Type N", "5" },
            { "TC Type T", "6" },
            { "TC Type S", "7" },
            { "TC Type R", "8" },
            { "TC Type B", "9" },
            { "RTD Pt 25", "10" },
            { "RTD Pt 100", "11" },
            { "RTD Pt 200", "12" },
            { "RTD Pt 500", "13" },
            { "RTD Pt 1000", "14" },
            { "OHM 500", "15" },
            { "OHM 2K", "16" },
            { "OHM 3K", "17" },
            { "TC Type C", "18" },
            { "RTD Ni 120", "19" },
            { "RTD Cu 10", "20" },
    };

	/**
	 * Pairs of [resource id, wiringType]; describeMode appends the match for wiringType.
	 */
	public static int[][] wiringResIds = new int[][]{
            { StringRes.twoWire, 0 },
            { StringRes.threeWire, 1 },
            { StringRes.fourWire, 2 },
    };

    /**
     * Filled lazily from sensorTypeTable on first use.
     */
    public static HashMap<Integer, String> nameCache = new HashMap<>();

    /**
     * Appends every modeTable name matching measureMode and measureSubMode, or the not-found text,
     * then any wiring name for wiringType 0, 1 or 2.
     */
    public static String describeMode(HartDevice data, FragmentActivity context) {
        StringBuilder modeDesc = new StringBuilder();
        boolean modeFound = false;
        for (String[] r : modeTable) {
            // Both codes are compared as text. Example: measureMode 1, measureSubMode 2 and
            // wiringType 1 give "RTD Pt 100" plus a space and the three-wire string.
            if (r[1].equals(String.valueOf(data.measureMode)) && r[2].equals(String.valueOf(data.measureSubMode))) {
                modeDesc.append(r[0]);
                modeFound = true;
            }
        }

        if(!modeFound)
            modeDesc.append(context.getString(StringRes.modeNotFound));

        for (int[] r : wiringResIds) {
            if (r[1] == data.wiringType) {
                modeDesc.append(" ").append(context.getString(r[0]));
            }
        }
        return modeDesc.toString();
    }

    /**
     * The last typeNames row matching sensorType replaces the builder, and no match leaves it
     * empty. A non-negative sensorType then appends the connection name from typeResIdsByCode; a
     * negative one appends a mode group and sub-mode.
     */
    public static String describeType(HartDevice data, FragmentActivity context) {
        StringBuilder typeDesc = new StringBuilder();
        for (String[] r : typeNames) {
            if (r[1].equals(String.valueOf(data.sensorType))) {
                typeDesc = new StringBuilder(r[0]);
            }
        }

        if(data.sensorType >= 0) {
            for (int[] r : typeResIdsByCode) {
                if (r[1] == data.connectionType)
                    typeDesc.append(" ").append(context.getString(r[0]));
            }
        } else {
            // each mode group covers its base code and the three codes after it
            for (int[] r : modeResIds) {
                // Example: connectionType 7 lies in group 5 (5 to 8) at offset 2, so mode group 5
                // and sub-mode 2 are appended. connectionType 4 matches no group.
                if ((data.connectionType - 3) <= r[1] && (data.connectionType) >= r[1]) {
                    typeDesc.append(" ").append(context.getString(r[0]));

                    for (int[] sr : subModeResIds)
                        if (sr[1] == (data.connectionType - r[1]))
                            typeDesc.append(" ").append(context.getString(sr[0]));
                }
            }
        }

        return typeDesc.toString();
    }

    /**
     * Returns an empty string for codes not in sensorTypeTable.
     */
    public static String getSensorName(int sensorType) {
        // The cache is filled once, when empty, by parsing column 1 of each row.
        if(nameCache.isEmpty())
            for(String[] sensor : sensorTypeTable)
                nameCache.put(Integer.parseInt(sensor[1]), sensor[0]);

        if(nameCache.containsKey(sensorType))
            return nameCache.get(sensorType);

        return "";
    }

    /**
     * Joins the sensor name and wiring text with a comma. Example: sensorType 1 with
     * connectionType 3 gives "PT100 A 385," plus the three-wire string. Only connectionType 2, 3
     * or 4 gives wiring text. With no sensor name, only the wiring text is returned, which may be
     * empty.
     */
    public static String describeSensorKind(HartDevice data, Context context) {
        String sensorType = "";
        if (data.sensorType >= 0)
            sensorType = getSensorName(data.sensorType);

        String sensorMode = "";
        if (data.connectionType == 2)
            sensorMode = context.getString(StringRes.twoWire);
        else
        if (data.connectionType == 3)
            sensorMode = context.getString(StringRes.threeWire);
        else
        if (data.connectionType == 4)
            sensorMode = context.getString(StringRes.fourWire);

        if(sensorType.length() > 0) {
            if(sensorMode.length() > 0)
                sensorType += ("," + sensorMode);
            return sensorType;
        }

        return sensorMode;
    }
}
