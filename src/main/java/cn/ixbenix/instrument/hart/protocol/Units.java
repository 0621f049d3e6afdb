/*
 * Maps HART unit codes to display names. Static tables hold {name, code} pairs per quantity; the
 * list methods build category lists from them on first use and, as they do, copy each pair into
 * the shared unitNames map keyed by code text. addUnitsByType and addAllUnits gather those lists
 * for a sensor type, nameOf resolves a numeric code by building lists until the code appears, and
 * unitCount builds every list and counts distinct codes. Because several codes occur in more than
 * one table, the name stored for a code is the one from whichever list was built last.
 */
package cn.ixbenix.instrument.hart.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Utility class to hold Hart units.
 */
public class Units {
	/**
	 * Each row is {display name, code as decimal text}; index 0 is the name and index 1 the map
	 * key.
	 */
	public static String[][] pressureUnits = { { "inH2O", "1" },
			{ "inHg", "2" }, { "ftH2O", "3" }, { "mmH2O", "4" },
			{ "mmHg", "5" }, { "psi", "6" }, { "bar", "7" }, { "mbar", "8" },
			{ "g/Sqcm", "9" }, { "kg/Sqcm", "10" }, { "Pa", "11" },
			{ "kPa", "12" }, { "torr", "13" }, { "atm", "14" },
			{ "MPa", "237" }, { "inH2o_39.2degF", "238" },
			{ "mmH2o_4degC", "239" }, { "inH2o_60degF", "145" } };

	//units for temperature type
	public static String[][] temperatureUnits = { { "degC", "32" },
			{ "degF", "33" }, { "degR", "34" }, { "Kelvin", "35" },
			{ "mV", "36" },	{ "Ohm", "37" }, { "%", "57" } };

	//units for volume type
	public static String[][] volumeUnits = { { "gal", "40" }, { "Liters", "41" }, { "igal", "42" },{ "m3", "43" },
			{ "bbl", "44" }, { "barrels", "46" },{ "ft3", "112" },{ "Beer bbl", "170" },
			{ "Nor m3", "166" },{ "Nor liter", "167" },{ "Std ft3", "168" },{ "Std liter", "171" },
			{ "Std m3", "172" }};

	//length units
	public static String[][] lengthUnits = { {"m", "45"},{"Inches", "47"},{"cm", "48"},{"mm", "49"}};
	/**
	 * Code 57 ("%") also appears in temperatureUnits and currentUnits, so it lands in unitNames
	 * from several lists with the same name.
	 */
	public static String[][] timeRateUnits = { { "/sec", "51" },{ "/min", "50" }, { "/hr", "52" }, { "/day", "53" },
			{"%", "57"}};

	//units for flow type
	public static String[][] flowUnits = {
			{ "m3/sec", "28" },{ "m3/min", "131" }, {"m3/hr", "19"},	{ "m3/d", "29" },
			{ "L/sec", "24" },{"L/min", "17"},{"L/hr", "138"},{"ft3/sec", "26"},{"ft3/min", "15"},{"ft3/hr", "130"},
			{"ft3/day", "27"},{"gal/sec", "22"},{"gal/min", "16"},{"gal/hr", "136"},{"gal/day", "235"},
			{"igl/sec", "137"},{"igl/min", "18"},{"igl/hr", "30"},{"igl/day", "31"},{"bbl/sec", "132"},{"bbl/min", "133"},
			{"bbl/hr", "134"},{"bbl/day", "135"},{"mgl/day", "23"},{"mlt/day", "25"},
			{"Beer bbl/sec", "170"},{"Beer bbl/min", "171"},{"Beer bbl/hr", "172"},{"Beer bbl/day", "173"},
			{"Nor m3/sec", "183"},{"Nor m3/min", "182"},{"Nor m3/hr", "121"},{"Nor m3/day", "181"},
			{"Std m3/sec", "190"},{"Std m3/min", "189"},{"Std m3/hr", "188"},{"Std m3/day", "187"},
			{"Nor lt/sec", "176"},{"Nor lt/min", "175"},{"Nor lt/hr", "122"},{"Nor lt/day", "174"},
			{"Std lt/sec", "180"},{"Std lt/min", "179"},{"Std lt/hr", "178"},{"Std lt/day", "177"},
			{"Std ft3/sec", "186"},{"Std ft3/min", "123"},{"Std ft3/hr", "185"},{"Std ft3/day", "184"},{"special", "253"}};
	public static String[][] velocityUnits = {{"ft/s", "20"},{"m/s", "21"}};

	public static String[][] currentUnits = { { "mA", "39" }, { "%", "57" } };
	public static String[][] soundUnits = {{"dB","247"}};
public static String[][] voltageUnits = {{"mV", "36"},{"V", "38"}};
//units for density type
public static String[][] densityUnits = { { "specific gravity", "90" }, { "g/cm3", "91" }, { "kg/m3", "92" },{ "lb/ugl", "93" },
{"lb/ft3", "94"},{"g/ml", "95"},{"kg/l", "96"},{"g/l", "97"},{"lb/inch3", "98"},
{"st/yard3", "99"},{"Degrees Baume (heavy)", "102"},{"Degrees Baume (light)", "103"},{"degrees API", "104"}};

/**
 * Two rows share the name "special" but carry different codes, 241 and 254.
 */
public static String[][] massUnits = { {"g", "60"},{"kg", "61"},{"t", "62"},{"lb", "63"},{"st", "64"},{"lt", "65"},
{"special", "241"},{"special", "254"}};

public static String[][] massFlowUnits = {{"g/sec", "70"},
{"g/min", "71"},{"g/hr", "72"},{"kg/sec", "73"},{"kg/min", "74"},{"kg/hr", "75"},{"kg/day", "76"},{"t/min", "77"},
{"t/hr", "78"},{"t/day", "79"},{"lb/sec", "80"},{"lb/min", "81"},{"lb/hr", "82"},{"lb/day", "83"},
{"st/min", "84"},{"st/hr", "85"},{"st/day", "86"},{"lt/hr", "87"},{"lt/day", "88"},
{"special", "253"}};
	public static String[][] vibrationUnits = { {"mm/s", "242"},{"um", "243"},};
	public static String[][] concentrationUnits = { {"Degrees Twaddell", "100"},{"Degrees Brix", "101"},{"%mass", "105"},
			{"%volume", "106"},{"Degrees Balling","107"},{"Proof/volume","108"},{"Proof/mass","109"},
			{"Percent Plato","160"},{"special","255"}};

	/**
	 * Filled only as a side effect of the list methods, so lookups in it see just the categories
	 * built so far.
	 */
	private static HashMap<String, String> unitNames = new HashMap<String, String>();

	/**
	 * Empty means not yet built. The temperature, pressure, vibration and current lists are later
	 * replaced by Arrays.asList views, which are fixed-size, while flow and misc stay ArrayLists
	 * filled in place.
	 */
	private static List<String[]> temperatureList = new ArrayList<String[]>();
	private static List<String[]> pressureList = new ArrayList<String[]>();
	private static List<String[]> miscList = new ArrayList<String[]>();
	private static List<String[]> vibrationList = new ArrayList<String[]>();
	private static List<String[]> currentList = new ArrayList<String[]>();
	private static List<String[]> flowList = new ArrayList<String[]>();
	/**
	 * list all units, for all kind of sensor.
	 * @param all
	 */
	public static void addAllUnits(List<String[]> all){
		all.addAll(temperatureList());
		all.addAll(pressureList());
		all.addAll(vibrationList());
		all.addAll(flowList());
		all.addAll(miscList());
	}
	
	/**
	 * type is matched case-insensitively against SensorType labels, so "temperature" selects TEMP,
	 * and it must not be null. With export true the current units (mA, %) are appended for those
	 * four types; any other type, such as "Level", gets every list, whose misc part already holds
	 * the current units.
	 */
	public static void addUnitsByType(String type, List<String[]> target, boolean export){
		if(type.equalsIgnoreCase(SensorType.TEMP.toString())){
			target.addAll(temperatureList());
			if(export){
				target.addAll(currentList());
			}
		}else if(type.equalsIgnoreCase(SensorType.PRESSURE.toString())){
			target.addAll(pressureList());
			if(export){
				target.addAll(currentList());
			}
		}else if(type.equalsIgnoreCase(SensorType.VIBRATION.toString())){
			target.addAll(vibrationList());
			if(export){
				target.addAll(currentList());
			}
		}else if(type.equalsIgnoreCase(SensorType.FLOW.toString())){
			target.addAll(flowList());
			if(export){
				target.addAll(currentList());
			}
		}else{
			addAllUnits(target);
		}
	}
	
	public static List<String[]> currentList() {
		if (currentList.isEmpty()) {
			currentList = Arrays.asList(currentUnits);
			for (String[] u : currentList) {
				unitNames.put(u[1], u[0]);
			}
		}
		return currentList;
	}
	
	/**
	 * Concatenates flowUnits and massFlowUnits. Codes 170 to 172 are also used in volumeUnits, so
	 * the name kept for them depends on build order: flowList stores 171 as "Beer bbl/min", and a
	 * later first miscList call overwrites it with "Std liter".
	 */
	public static List<String[]> flowList() {
		if (flowList.isEmpty()) {
			for(String[] ss : flowUnits){
				flowList.add(ss);
			}
			for(String[] ss : massFlowUnits){
				flowList.add(ss);
			}
			for (String[] u : flowList) {
				unitNames.put(u[1], u[0]);
			}
		}
		return flowList;
	}

	/**
	 * Built from ten tables in this order. Later tables win on shared codes in unitNames.
	 */
	public static List<String[]> miscList() {
		if (miscList.isEmpty()) {
			Collections.addAll(miscList, volumeUnits);
			Collections.addAll(miscList, timeRateUnits);
			Collections.addAll(miscList, velocityUnits);
			Collections.addAll(miscList, soundUnits);
			Collections.addAll(miscList, voltageUnits);
			Collections.addAll(miscList, densityUnits);
			Collections.addAll(miscList, massUnits);
			Collections.addAll(miscList, currentUnits);
			Collections.addAll(miscList, lengthUnits);
			Collections.addAll(miscList, concentrationUnits);
			for (String[] u : miscList) {
				unitNames.put(u[1], u[0]);
			}
		}
		return miscList;
	}

	public static List<String[]> pressureList() {
		if (pressureList.isEmpty()) {
			pressureList = Arrays.asList(pressureUnits);
			for (String[] u : pressureList) {
				unitNames.put(u[1], u[0]);
			}
		}
		return pressureList;
	}

	public static List<String[]> temperatureList() {
		if (temperatureList.isEmpty()) {
			temperatureList = Arrays.asList(temperatureUnits);
			for (String[] u : temperatureList) {
				unitNames.put(u[1], u[0]);
			}
		}
		return temperatureList;
	}

	/**
	 * 
	 * @param id
	 * @param runtimeSensorType
	 * @return unit name for id or "Unkown:id"
	 */
	public static String nameOf(int id, String runtimeSensorType) {
		// Tries the map first, then builds the list for the given sensor type, then builds every
		// list. Trace: with nothing built, nameOf(171, "Flow") builds flowList and returns "Beer
		// bbl/min"; the same call after miscList has been built hits the map at once and returns
		// "Std liter".
		String idStr = String.valueOf(id);
		if (unitNames.containsKey(idStr)) {
			return unitNames.get(idStr);
		}
		// A null or unmatched type, such as "Valve", skips to building every list.
		if(runtimeSensorType!=null){
			if(runtimeSensorType.equalsIgnoreCase(SensorType.TEMP.toString())){
				temperatureList();
				if (unitNames.containsKey(idStr)) {
					return unitNames.get(idStr);
				}
			}else if(runtimeSensorType.equalsIgnoreCase(SensorType.PRESSURE.toString())){
				pressureList();
				if (unitNames.containsKey(idStr)) {
					return unitNames.get(idStr);
				}
			}else if(runtimeSensorType.equalsIgnoreCase(SensorType.VIBRATION.toString())){
				vibrationList();
				if (unitNames.containsKey(idStr)) {
					return unitNames.get(idStr);
				}
			}else if(runtimeSensorType.equalsIgnoreCase(SensorType.FLOW.toString())){
				flowList();
				if (unitNames.containsKey(idStr)) {
					return unitNames.get(idStr);
				}
			}
		}

		//if not found, try to initialize each type and check in loop
		temperatureList();
		pressureList();
		vibrationList();
		flowList();
		miscList();
		if (unitNames.containsKey(idStr)) {
			return unitNames.get(idStr);
		}
		// An unknown code, for example 999, yields "Unkown:999".
		return "Unkown:" + idStr;
	}

	public static List<String[]> vibrationList() {
		if (vibrationList.isEmpty()) {
			vibrationList = Arrays.asList(vibrationUnits);
			for (String[] u : vibrationList) {
				unitNames.put(u[1], u[0]);
			}
		}
		return vibrationList;
	}

	/**
	 * Returns the number of distinct codes after building every list; shared codes such as 57 and
	 * 170 are counted once, so this is less than the total of table rows.
	 */
	public static int unitCount() {
		temperatureList();
		pressureList();
		vibrationList();
		flowList();
		miscList();
		return unitNames.size();
	}
	
	
}
