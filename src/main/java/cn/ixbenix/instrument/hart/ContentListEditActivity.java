/*
 * Shows one pick list for a HART device setting, chosen by the "resId" extra, and marks the row
 * that matches the device's cached value. onCreate runs populateItems, then showCurrentValue, then
 * builds the adapter on the rows. On save, saveItemValue writes the chosen row's value into the
 * config's request data and returns a command number. onSave then either opens the next list or
 * text screen (request code 11) or sends the command through the main menu. onCommandDone handles
 * the command's completion, resets some cached device fields and finishes. onActivityResult
 * unwinds a chain of screens when the last one succeeds. The pieces share items, selectedIndex,
 * the confirmPending flag and the application's config.
 */
package cn.ixbenix.instrument.hart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.bluetooth.common.util.BaseUIUtil;
import cn.ixbenix.instrument.bluetoothcommon.CommonResultCodes;
import cn.ixbenix.instrument.hart.adapter.ItemAdapter;
import cn.ixbenix.instrument.hart.protocol.HartDevice;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;
import cn.ixbenix.instrument.hart.protocol.HartUtil;
import cn.ixbenix.instrument.hart.protocol.SensorType;
import cn.ixbenix.instrument.hart.protocol.SensorTypes;
import cn.ixbenix.instrument.hart.protocol.UiHelper;
import cn.ixbenix.instrument.hart.protocol.Units;
import cn.ixbenix.instrument.hart.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself with the application listener list in onCreate and removes itself again in
 * finish and onDestroy, so command completions reach onCommandDone only while the screen is open.
 */
public class ContentListEditActivity extends BaseActivity implements HartDeviceOps, EditTitleBar.OnTitleBarClickListener, AdapterView.OnItemClickListener
{
    /**
     * Title string id taken from the intent. It picks which rows are listed, which device field is
     * shown and saved, and which screen or command follows the save.
     */
    private int resId;
    private ListView listView;
    private TextView titleView;
    private EditTitleBar titleBar;
    /**
     * Each row holds the label at index 0 and the value string at index 1. selectItemByValue
     * matches against that value and saveItemValue parses it. Rows of the measure mode table also
     * have an index 2, which is read as the sub-mode.
     */
    List<String[]> items = new ArrayList<>();
    /**
     * A value of -1 means no row is chosen. It is set by showCurrentValue or by a tap. Some
     * screens store this index itself instead of a row value (decimal format, secondary status,
     * current point).
     */
    int selectedIndex = -1;
    ItemAdapter adapter;

    /**
     * Each branch fills the rows for one resId and returns. A resId with no branch leaves the list
     * empty. Some branches also change the title text or the save button label. This must run
     * before showCurrentValue, which searches these rows.
     */
    private void populateItems()
    {
        items.clear();
        HartFrameProcessor config = HartApplication.getInstance().getConfig();
        if (resId == StringRes.titleUnit || resId == StringRes.titleSecondaryUnit)
        {
            // Primary and secondary unit share one list built for the cached device type. This
            // call passes false where every other addUnitsByType call passes true.
            Units.addUnitsByType(config.getHartData().deviceType, items, false);
            return;
        } else if (resId == StringRes.titleVariableUnit)
        {
            if (HartUtil.isSensorFrame(config)) {
                int code = HartUtil.getStatusCode(config);
                // For status code 64768 the rows are the variable names with their position as
                // value, and the title is replaced.
                if (code == 64768) {
                    titleView.setText(StringRes.titleVariableSelect);
                    for (int i = 0; i < HartLookupTables.variableNames.length; i++) {
                        items.add(new String[]{
                                HartLookupTables.variableNames[i],
                                String.valueOf(i)
                        });
                    }
                } else if (code == 99993) {
                    // For status code 99993 the rows are the graph modes, again with their
                    // position as value.
                    for (int i = 0; i < HartLookupTables.graphModes.length; i++) {
                        items.add(new String[]{
                                HartLookupTables.graphModes[i],
                                String.valueOf(i)
                        });
                    }
                } else {
                    // Any other status code uses the variableCodes rows unchanged, so the value
                    // comes from each row's own index 1.
                    for (String[] var : HartLookupTables.variableCodes) {
                        items.add(var);
                    }
                }
                // The save button reads "next" for all three sensor-frame lists.
                titleBar.setSaveButtonTitle(CommonResultCodes.next);
            } else {
                Units.addUnitsByType(config.getHartData().deviceType, items, true);
            }
            return;
        } else if (resId == StringRes.titleCustomUnit)
        {
            // The custom unit save always returns -1, so onSave always goes on to the decimal
            // format screen; hence the "next" label.
            Units.addUnitsByType(config.getHartData().deviceType, items, true);
            titleBar.setSaveButtonTitle(CommonResultCodes.next);
            return;
        } else if (resId == StringRes.titlePressureUnit)
        {
            // Pressure and flow unit lists use fixed sensor types instead of the device type.
            Units.addUnitsByType(SensorType.PRESSURE.name(), items, true);
            return;
        } else if (resId == StringRes.titleFlowUnit)
        {
            Units.addUnitsByType(SensorType.FLOW.name(), items, true);
            return;
        } else if (resId == StringRes.titleDecimalFormat)
        {
            for (int i=0; i<HartLookupTables.decimalFormats.length; i++)
            {
                // The values are empty, so selection works by position: showCurrentValue sets the
                // index from displayFlag4, and saveItemValue stores the index.
                items.add(new String[]{HartLookupTables.decimalFormats[i], ""});
            }
            return;
        } else if (resId == StringRes.titleSecondaryStatus)
        {
            int[] codes = HartLookupTables.transferFunctionNames;
            // Transfer functions above 2, and level devices, use allTransferFunctionNames instead of
            // transferFunctionNames.
            if (config.getHartData().transferFunction > 2 || config.getHartData().deviceType.equals(SensorType.LEVEL.name())) {
                codes = HartLookupTables.allTransferFunctionNames;
            }
            for (int i=0; i<codes.length; i++)
            {
                // String resource ids are turned into labels. The values are empty, so the row
                // position itself is the transferFunction number.
                items.add(new String[]{getString(codes[i]), ""});
            }
            return;
        } else if (resId == StringRes.titlePrimaryStatus)
        {
            for (int i=0; i<HartLookupTables.alarmSelectionNames.length; i++)
            {
                // Like the transfer function list, the row position is the alarmSelectionCode.
                items.add(new String[]{getString(HartLookupTables.alarmSelectionNames[i]), ""});
            }
            return;
        } else if (resId == StringRes.titleCurrentPoint)
        {
            // Three fixed rows. onSave hands back their position 0, 1 or 2 and sends no command.
            items.add(new String[]{"4mA", ""});
            items.add(new String[]{"20mA", ""});
            items.add(new String[]{getString(StringRes.labelOtherPoint), ""});
            return;
        } else if (resId == StringRes.titleSensorType)
        {
            for (int i=0; i<SensorTypes.sensorTypeTable.length; i++)
            {
                items.add(SensorTypes.sensorTypeTable[i]);
            }
            return;
        } else if (resId == StringRes.titleSensorSubtype)
        {
            for (int i=0; i<SensorTypes.typeResIds.length; i++)
            {
                // Each typeResIds entry is a pair of label string id and code, and the code
                // becomes the row value.
                items.add(new String[]{getString(SensorTypes.typeResIds[i][0]),
                        String.valueOf(SensorTypes.typeResIds[i][1])});
            }
            return;
        } else if (resId == StringRes.titleOutputMode)
        {
            // Values 0 to 4. Tapping value 2 opens the option list dialog, and tapping 4 opens a
            // number dialog.
            items.add(new String[]{getString(StringRes.labelOutputNormal), "0"});
            items.add(new String[]{getString(StringRes.labelOutputHold), "1"});
            items.add(new String[]{getString(StringRes.labelOutputOption), "2"});
            items.add(new String[]{getString(StringRes.labelOutputLast), "3"});
            items.add(new String[]{getString(StringRes.labelOutputValue), "4"});
            return;
        } else if (resId == StringRes.titleLimitSwitch || resId == StringRes.titleOffsetSwitch || resId == StringRes.titleGainSwitch)
        {
            // On is value 1 and comes first. Tapping it opens a number dialog for the matching
            // limit, offset or gain value.
            items.add(new String[]{getString(StringRes.labelOn), "1"});
            items.add(new String[]{getString(StringRes.labelOff), "0"});
            return;
        } else if (resId == StringRes.titlePrimaryMode)
        {
            // The values are 0, 1 and 3. Tapping 3 opens a number dialog for the ratio value.
            items.add(new String[]{getString(StringRes.labelModeDefault), "0"});
            items.add(new String[]{getString(StringRes.labelModeAlternate), "1"});
            items.add(new String[]{getString(StringRes.labelModeManual), "3"});
            return;
        } else if (resId == StringRes.titleSensorCategory)
        {
            for (int i=0; i<SensorTypes.typeNames.length; i++)
            {
                items.add(SensorTypes.typeNames[i]);
            }
            return;
        } else if (resId == StringRes.titleSensorCode)
        {
            for (int[] code : SensorTypes.typeResIdsByCode)
            {
                items.add(new String[]{
                        getString(code[0]),
                        String.valueOf(code[1])
                });
            }
            return;
        } else if (resId == StringRes.titleSensorConfig)
        {
            // Row values are base connection types. showCurrentValue picks the row whose value is
            // at most three below the cached connectionType.
            for (int[] mode : SensorTypes.modeResIds)
            {
                items.add(new String[]{
                        getString(mode[0]),
                        String.valueOf(mode[1])
                });
            }
            return;
        } else if (resId == StringRes.titleConfigOffset)
        {
            // Row values here are offsets that saveItemValue adds to the base connectionType
            // stored by the sensor config screen.
            for (int[] mode : SensorTypes.subModeResIds)
            {
                items.add(new String[]{
                        getString(mode[0]),
                        String.valueOf(mode[1])
                });
            }
            return;
        } else if (resId == StringRes.titleMeasureMode || resId == StringRes.titleMeasureModeAlt)
        {
            // The rows are added whole, including the index 2 column that saveItemValue reads for
            // the titleMeasureMode screen.
            for (String[] mode : SensorTypes.modeTable)
            {
                items.add(mode);
            }
            return;
        } else if (resId == StringRes.titleMeasureRange)
        {
            for (String[] mode : SensorTypes.typeTable)
            {
                // Only the label and value columns of typeTable are kept.
                items.add(new String[]{
                        mode[0],
                        mode[1]
                });
            }
            return;
        } else if (resId == StringRes.titleTableUnit)
        {
            items.addAll(Arrays.asList(HartLookupTables.unitTable));
            return;
        } else if (resId == StringRes.titleDecimalIndex)
        {
            for (int i=0; i<HartLookupTables.decimalFormats.length; i++)
            {
                // The same formats as the decimal format screen, but here the position is written
                // into the value column, so selection works by value.
                items.add(new String[]{HartLookupTables.decimalFormats[i], String.valueOf(i)});
            }
            return;
        } else if (resId == StringRes.titleOutputType)
        {
            items.addAll(Arrays.asList(HartLookupTables.outputTypes));
            return;
        }
    }

    /**
     * The parameter shadows the field and onCreate passes the field. The selection is set in one
     * of three ways: directly as an index, through selectItemByValue, or, for unit lists that
     * reach the end, through applyValue with its all-units fallback. If no value matches,
     * selectedIndex stays -1. All values come from the cached device data, not the request data.
     */
    private void showCurrentValue(int resId)
    {
        HartFrameProcessor config = HartApplication.getInstance().getConfig();
        HartDevice device = config.getHartData();
        int val;
        int status;
        // The unit branches only set val and fall through to applyValue at the end.
        if (resId == StringRes.titleUnit)
            val = device.rangeUnitsCode;
        else if (resId == StringRes.titleSecondaryUnit)
            val = device.sensorUnitCode;
        else if (resId == StringRes.titleVariableUnit)
        {
            if (HartUtil.isSensorFrame(config))
            {
                int code = HartUtil.getStatusCode(config);
                // Status code 64768 selects by displayPvSelection, 99993 by graphMode, and any other code
                // by displayFlag1. The field used must match the list that populateItems built for
                // the same code.
                int current = code == 64768 ? device.displayPvSelection : code == 99993 ? device.graphMode : device.displayFlag1;
                selectItemByValue(String.valueOf(current));
                return;
            }
            // Outside a sensor frame the variable unit screen shows displayUnit with the unit
            // fallback.
            val = device.displayUnit;
        }
        else if (resId == StringRes.titleCustomUnit)
            val = device.displayUnit;
        else if (resId == StringRes.titlePressureUnit)
            val = device.registerLow;
        else if (resId == StringRes.titleFlowUnit)
            val = device.registerHigh;
        else if (resId == StringRes.titleDecimalFormat)
        {
            // displayFlag4 is used directly as a row position. The button says "next" because
            // onSave then opens the custom unit text screen.
            selectedIndex = device.displayFlag4;
            titleBar.setSaveButtonTitle(CommonResultCodes.next);
            return;
        }
        else if (resId == StringRes.titleSecondaryStatus)
        {
            status = device.transferFunction;
            // The status value is used as a row index, and the save stores the index back as
            // transferFunction. The list order therefore has to match the status numbering.
            selectedIndex = status;
            return;
        }
        else if (resId == StringRes.titlePrimaryStatus)
        {
            status = device.alarmSelectionCode;
            selectedIndex = status;
            return;
        }
        else if (resId == StringRes.titleCurrentPoint)
        {
            // Always starts on the "4mA" row. The button reads "ok" because this screen returns
            // its choice without sending anything.
            selectedIndex = 0;
            titleBar.setSaveButtonTitle(CommonResultCodes.ok);
            return;
        }
        else
        {
            // These lists are not unit lists, so no fallback to the full unit table
            int current;
            // The values in this branch are matched with selectItemByValue only, so a value with
            // no row leaves selectedIndex at -1.
            if (resId == StringRes.titleSensorType || resId == StringRes.titleSensorCategory)
                current = device.sensorType;
            else if (resId == StringRes.titleSensorSubtype || resId == StringRes.titleSensorCode)
                current = device.connectionType;
            else if (resId == StringRes.titleOutputMode)
            {
                // Asks for a fresh read with command 236. The value shown is the cached unitCode
                // at this moment.
                HartApplication.getInstance().getMainMenu().sendCommand(236);
                current = device.unitCode;
            }
            else if (resId == StringRes.titleLimitSwitch)
                current = device.limitEnabled;
            else if (resId == StringRes.titleOffsetSwitch)
                current = device.offsetEnabled;
            else if (resId == StringRes.titleGainSwitch)
                current = device.gainEnabled;
            else if (resId == StringRes.titlePrimaryMode)
                current = device.alarmSelectionCode;
            else if (resId == StringRes.titleSensorConfig)
            {
                // Selects the base row within three below connectionType. With connectionType 6
                // and a row value of 4, 6-3=3 ≤ 4 ≤ 6, so row "4" matches. If several rows match,
                // the last one in loop order wins, because each call overwrites selectedIndex.
                for (int[] mode : SensorTypes.modeResIds)
                {
                    if (device.connectionType - 3 <= mode[1] && device.connectionType >= mode[1])
                        selectItemByValue(String.valueOf(mode[1]));
                }
                return;
            }
            else if (resId == StringRes.titleConfigOffset)
            {
                // Uses the same range test over the base rows but selects the offset row by the
                // difference. With connectionType 6 and base 4, the row "2" is marked.
                for (int[] mode : SensorTypes.modeResIds)
                {
                    if (device.connectionType - 3 <= mode[1] && device.connectionType >= mode[1])
                        selectItemByValue(String.valueOf(device.connectionType - mode[1]));
                }
                return;
            }
            else if (resId == StringRes.titleTableUnit)
                current = device.unitTableCode;
            else if (resId == StringRes.titleDecimalIndex)
                current = device.decimalIndex;
            else if (resId == StringRes.titleOutputType)
                current = device.outputType;
            else
                return;
            // Reached by every branch that set current, so there is one selection step for them.
            selectItemByValue(String.valueOf(current));
            return;
        }
        // Only the unit branches reach this point.
        applyValue(String.valueOf(val));
    }

    /**
     * First tries the value against the current rows. If nothing matched and the list is shorter
     * than the full unit table, the rows are replaced by every unit and the search runs again.
     * Because this happens in onCreate before the adapter exists, the adapter is built on the
     * replaced rows. A value missing from the full table still leaves selectedIndex at -1.
     */
    private void applyValue(String val)
    {
        selectItemByValue(val);
        // Value not in the type-specific list: retry against all units
        if (selectedIndex < 0 && items.size() < Units.unitCount())
        {
            // Cleared first so the full table is not appended after the type-specific rows.
            items.clear();
            Units.addAllUnits(items);
            selectItemByValue(val);
        }
    }

    /**
     * Writes the chosen value into the request data and returns the command number to send, or -1
     * when nothing is to be sent directly. The caller must pass a valid row position; onSave
     * checks for negatives before calling. Screens whose rows have empty values store the position
     * instead of parsing the row.
     */
    private int saveItemValue(int resId, int selectedIndex) {
        HartFrameProcessor config = HartApplication.getInstance().getConfig();
        if (resId == StringRes.titleUnit) {
            config.getRequestData().rangeUnitsCode = Integer.parseInt(items.get(selectedIndex)[1]);
            // Manufacturer 38 with hartRevision of 7 or more uses command 53. Everything else uses 44.
            if (config.manufacturerId == 38 && config.getHartData().hartRevision >= 7) {
                return 53;
            } else {
                return 44;
            }
        } else if (resId == StringRes.titleVariableUnit) {
            if (HartUtil.isSensorFrame(config)) {
                int code = HartUtil.getStatusCode(config);
                if (code == 64768) {
                    config.getRequestData().displayPvSelection = Integer.parseInt(items.get(selectedIndex)[1]);
                    // Selections 0 and 3 return -1 so that onSave opens the pressure or flow unit
                    // screen. Any other selection sends 64769 straight away.
                    if (config.getRequestData().displayPvSelection == 0 || config.getRequestData().displayPvSelection == 3)
                        return -1;
                    return 64769;
                } else if (code == 99993) {
                    config.getRequestData().graphMode = Integer.parseInt(items.get(selectedIndex)[1]);
                    return -1;
                } else {
                    config.getRequestData().displayFlag1 = Integer.parseInt(items.get(selectedIndex)[1]);
                    return -1;
                }
            } else {
                config.getRequestData().displayUnit = Integer.parseInt(items.get(selectedIndex)[1]);
                // The command comes from HartUtil.getAlarmCode for the current config.
                return HartUtil.getAlarmCode(config);
            }
        } else if (resId == StringRes.titleCustomUnit) {
            config.getRequestData().displayUnit = Integer.parseInt(items.get(selectedIndex)[1]);
            return -1;
        } else if (resId == StringRes.titlePressureUnit) {
            // Only registerLow takes the new value. The other three fields are copied from the
            // cached device data, so the request holds current values for the fields this screen
            // does not edit.
            config.getRequestData().registerLow = Integer.parseInt(items.get(selectedIndex)[1]);
            config.getRequestData().registerHigh = config.getHartData().registerHigh;
            config.getRequestData().upperBound = config.getHartData().upperBound;
            config.getRequestData().lowerBound = config.getHartData().lowerBound;
            return 64769;
        } else if (resId == StringRes.titleFlowUnit) {
            // This mirrors the pressure branch with registerHigh as the edited field.
            config.getRequestData().registerHigh = Integer.parseInt(items.get(selectedIndex)[1]);
            config.getRequestData().registerLow = config.getHartData().registerLow;
            config.getRequestData().upperBound = config.getHartData().upperBound;
            config.getRequestData().lowerBound= config.getHartData().lowerBound;
            return 64769;
        } else if (resId == StringRes.titleDecimalFormat) {
            // Stores the row position, because the decimal format rows carry empty values.
            config.getRequestData().displayFlag4 = selectedIndex;
            return -1;
        } else if (resId == StringRes.titleSecondaryStatus) {
            // The row position becomes the transferFunction number, and command 47 sends it.
            config.getRequestData().transferFunction = selectedIndex;
            return 47;
        } else if (resId == StringRes.titleSensorType) {
            int val = Integer.parseInt(items.get(selectedIndex)[1]);
            config.getRequestData().sensorType = val;
            // Codes below 128 keep the cached connectionType. A code of 128 or more, for example
            // 130, forces connectionType 2 and marks the cached sensorType as -1.
            if (val < 128) {
                config.getRequestData().connectionType = config.getHartData().connectionType;
            } else {
                config.getRequestData().connectionType = 2;
                config.getHartData().sensorType = -1;
            }
            return HartUtil.getTempAlarmCode(config);
        } else if (resId == StringRes.titleSensorSubtype) {
            // Marking the cached sensorType as -1 marks the cached value stale after a subtype
            // change.
            config.getRequestData().connectionType = Integer.parseInt(items.get(selectedIndex)[1]);
            config.getHartData().sensorType = -1;
            return HartUtil.getTempAlarmCode(config);
        } else if (resId == StringRes.titleOutputMode) {
            // Output mode goes out with command 220. onCommandDone later resets the cached
            // unitCode to 0.
            config.getRequestData().unitCode = Integer.parseInt(items.get(selectedIndex)[1]);
            return 220;
        } else if (resId == StringRes.titleLimitSwitch) {
            // The number typed in the dialog was already stored in the request before this; here
            // only the switch value is added before command 228.
            config.getRequestData().limitEnabled = Integer.parseInt(items.get(selectedIndex)[1]);
            return 228;
        } else if (resId == StringRes.titleOffsetSwitch) {
            config.getRequestData().offsetEnabled = Integer.parseInt(items.get(selectedIndex)[1]);
            return 229;
        } else if (resId == StringRes.titleGainSwitch) {
            config.getRequestData().gainEnabled = Integer.parseInt(items.get(selectedIndex)[1]);
            return 230;
        } else if (resId == StringRes.titlePrimaryMode) {
            config.getRequestData().alarmSelectionCode = Integer.parseInt(items.get(selectedIndex)[1]);
            return 100;
        } else if (resId == StringRes.titleSensorCategory) {
            // The category, code and config screens all return 99998. onSave only sends it from
            // the screen where its chain ends.
            config.getRequestData().sensorType = Integer.parseInt(items.get(selectedIndex)[1]);
            return 99998;
        } else if (resId == StringRes.titleSensorCode) {
            config.getRequestData().connectionType = Integer.parseInt(items.get(selectedIndex)[1]);
            return 99998;
        } else if (resId == StringRes.titleSensorConfig) {
            config.getRequestData().connectionType = Integer.parseInt(items.get(selectedIndex)[1]);
            return 99998;
        } else if (resId == StringRes.titleConfigOffset) {
            // Adds to the base connectionType that the sensor config screen stored just before. With
            // a base of 4 and an offset row of 2, 6 is saved. The reverse subtraction is used when
            // showing the current value.
            config.getRequestData().connectionType += Integer.parseInt(items.get(selectedIndex)[1]);
            return 99998;
        } else if (resId == StringRes.titleMeasureMode) {
            // Reads two columns from the same row: index 1 for the mode and index 2 for the
            // sub-mode. codeD and codeE are copied over unchanged.
            config.getRequestData().measureMode = Integer.parseInt(items.get(selectedIndex)[1]);
            config.getRequestData().measureSubMode= Integer.parseInt(items.get(selectedIndex)[2]);
            config.getRequestData().codeD = config.getHartData().codeD;
            config.getRequestData().codeE = config.getHartData().codeE;
            return 99995;
        } else if (resId == StringRes.titleMeasureRange) {
            config.getRequestData().connectionType = Integer.parseInt(items.get(selectedIndex)[1]);
            return 99994;
        } else if (resId == StringRes.titleTableUnit) {
            config.getRequestData().unitTableCode = Integer.parseInt(items.get(selectedIndex)[1]);
            return -1;
        } else if (resId == StringRes.titleDecimalIndex) {
            // After command 99992 completes, onCommandDone returns 99991 and then 99990.
            config.getRequestData().decimalIndex = Integer.parseInt(items.get(selectedIndex)[1]);
            return 99992;
        } else if (resId == StringRes.titleOutputType) {
            config.getRequestData().outputType = Integer.parseInt(items.get(selectedIndex)[1]);
            return -1;
        }
        // Any other resId writes nothing and returns -1.
        return -1;
    }

    /**
     * Linear search on the value column. The first match wins. With no match selectedIndex keeps
     * its previous value, so callers start from -1. Rows with empty values never match a number
     * string.
     */
    private void selectItemByValue(String val)
    {
        for (int i = 0; i < items.size(); i ++)
        {
            if (val.equals(items.get(i)[1]))
            {
                selectedIndex = i;
                break;
            }
        }
    }

    /**
     * The device argument is the request data passed in by onItemClick, so the dialogs write
     * request fields. The output option choice sends its command at once. The number dialog either
     * stores the number and saves the selected switch or mode row, or sends its own command first.
     */
    private void showEditDialog(int textResId, HartDevice device)
    {
        if (textResId == StringRes.titleOutputOption)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(textResId)
                    .setIcon(android.R.drawable.ic_dialog_info);
            builder.setItems(ArrayRes.outputOptions, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Copies optionGroup from the cached device data and uses the tapped position
                    // as optionIndex. When 237 completes, onCommandDone calls onSave, which saves
                    // output mode row "2" and sends 220.
                    device.optionGroup = HartApplication.getInstance().getConfig().getHartData().optionGroup;
                    device.optionIndex = which;
                    showProgress();
                    confirmPending = true;
                    HartApplication.getInstance().getMainMenu().sendCommand(237);
                }
            });
            builder.show();
        } else
        {
            final EditText text = new EditText(this);
            // Starts at "0" with the cursor after it. Text that is not a number, such as an empty
            // field, gets the invalid number alert and changes nothing.
            text.setText("0");
            text.setSelection(1);
            // The keyboard allows a sign and a decimal point, matching Float.parseFloat below.
            text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(textResId)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(text)
                    .setNegativeButton(CommonResultCodes.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(CommonResultCodes.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    String value = text.getText().toString();
                    float number;
                    try {
                        number = Float.parseFloat(value);
                    } catch (NumberFormatException e) {
                        UiHelper.showAlertResIds(CommonResultCodes.alertTitle, StringRes.invalid_number, ContentListEditActivity.this);
                        return;
                    }
                    // Limit, offset and gain only store the number and fall through to onSave,
                    // which then saves the switch row and sends 228, 229 or 230.
                    if (textResId == StringRes.titleLimitValue)
                        device.limitValue = number;
                    else if (textResId == StringRes.titleOffsetValue)
                        device.offsetValue = number;
                    else if (textResId == StringRes.titleGainValue)
                        device.gainSwitchValue = number;
                    else if (textResId == StringRes.titleOutputValue)
                    {
                        // Command 238 is sent first. onCommandDone calls onSave once 238
                        // completes, and that save sends the output mode command 220.
                        device.outputValue = number;
                        showProgress();
                        confirmPending = true;
                        HartApplication.getInstance().getMainMenu().sendCommand(238);
                        return;
                    }
                    else if (textResId == StringRes.titlePvModeValue)
                    {
                        // Same pattern as the output value: command 239 first, then onSave sends
                        // primary mode command 100 after completion.
                        device.ratioValue = number;
                        showProgress();
                        confirmPending = true;
                        HartApplication.getInstance().getMainMenu().sendCommand(239);
                        return;
                    }
                    // Reached only by the limit, offset and gain titles, and by titles not listed
                    // above.
                    onSave();
                }
            });
            builder.show();
        }
    }

    /**
     * Runs from the title bar save button, from the dialogs and from onCommandDone. Order: return
     * the current point at once; stop if nothing is chosen; save the row; open the next screen for
     * chained settings; check the box version for 64769; send the command. Every child screen uses
     * request code 11, which onActivityResult relies on.
     */
    @Override
    public void onSave() {
        if (resId == StringRes.titleCurrentPoint) {
            Intent intent = new Intent();
            // The result extra is the position: 0 for 4mA, 1 for 20mA, 2 for the other point.
            intent.putExtra("result", selectedIndex);
            intent.putExtra("resId", resId);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(AnimRes.backEnter, AnimRes.backExit);
            return;
        }

        // Nothing is chosen while the device value matched no row and no row was tapped.
        if (selectedIndex < 0) {
            return;
        }
        int result = this.saveItemValue(resId, selectedIndex);
        // After a sensor type save, a non-negative request sensorType leads to the subtype list,
        // whose save sends the command.
        if (resId == StringRes.titleSensorType && result > -1) {
            HartFrameProcessor config = HartApplication.getInstance().getConfig();
            if (config.getRequestData().sensorType >= 0) {
                Intent intent = new Intent(this, ContentListEditActivity.class);
                intent.putExtra("resId", StringRes.titleSensorSubtype);
                startActivityForResult(intent, 11);
                return;
            }
        }
        else if (resId == StringRes.titleVariableUnit && result < 0)
        {
            HartFrameProcessor config = HartApplication.getInstance().getConfig();
            // The conditions are checked in this order and the first that holds wins: graph mode,
            // then displayFlag1 1, 3 or 4, then PV selection 0 or 3. If none holds, the -1 result
            // goes on to the send step below.
            if (config.getRequestData().graphMode >= 0) {
                Intent intent = new Intent(this, ContentListEditActivity.class);
                intent.putExtra("resId", StringRes.titleOutputType);
                startActivityForResult(intent, 11);
                return;
            } else if (config.getRequestData().displayFlag1 == 1) {
                // The custom unit path needs displayFlag5 to be at least 1, so 0 or a negative
                // becomes 1.
                if (config.getRequestData().displayFlag5 <= 0)
                    config.getRequestData().displayFlag5 = 1;
                Intent intent = new Intent(this, ContentListEditActivity.class);
                intent.putExtra("resId", StringRes.titleCustomUnit);
                startActivityForResult(intent, 11);
                return;
            } else if (config.getRequestData().displayFlag1 == 3 || config.getRequestData().displayFlag1 == 4) {
                // For display flags 3 and 4 the cached displayUnit is kept and displayFlag5 is
                // cleared before the decimal format screen opens.
                config.getRequestData().displayUnit = config.getHartData().displayUnit;
                config.getRequestData().displayFlag5 = 0;
                Intent intent = new Intent(this, ContentListEditActivity.class);
                intent.putExtra("resId", StringRes.titleDecimalFormat);
                startActivityForResult(intent, 11);
                return;
            } else if (config.getRequestData().displayPvSelection == 0) {
                Intent intent = new Intent(this, ContentListEditActivity.class);
                intent.putExtra("resId", StringRes.titlePressureUnit);
                startActivityForResult(intent, 11);
                return;
            } else if (config.getRequestData().displayPvSelection == 3) {
                Intent intent = new Intent(this, ContentListEditActivity.class);
                intent.putExtra("resId", StringRes.titleFlowUnit);
                startActivityForResult(intent, 11);
                return;
            }
        }
        else if (resId == StringRes.titleCustomUnit && result < 0)
        {
            // Custom unit always leads to decimal format, and decimal format leads to the custom
            // unit text screen.
            Intent intent = new Intent(this, ContentListEditActivity.class);
            intent.putExtra("resId", StringRes.titleDecimalFormat);
            startActivityForResult(intent, 11);
            return;
        }
        else if (resId == StringRes.titleDecimalFormat && result < 0)
        {
            HartFrameProcessor config = HartApplication.getInstance().getConfig();
            // The text screen opens with the cached customTag as its starting content.
            Intent intent = new Intent(this, ContentTextEditActivity.class);
            intent.putExtra("resId", StringRes.titleCustomUnitText);
            intent.putExtra("content", config.getHartData().customTag);
            startActivityForResult(intent, 11);
            return;
        }
        else if (resId == StringRes.titleSensorCategory)
        {
            HartFrameProcessor config = HartApplication.getInstance().getConfig();
            // A non-negative category opens the sensor code list. Otherwise the sensor config list
            // opens. Either way nothing is sent from this screen.
            if (config.getRequestData().sensorType >= 0)
            {
                Intent intent = new Intent(this, ContentListEditActivity.class);
                intent.putExtra("resId", StringRes.titleSensorCode);
                startActivityForResult(intent, 11);
                return;
            }
            else
            {
                Intent intent = new Intent(this, ContentListEditActivity.class);
                intent.putExtra("resId", StringRes.titleSensorConfig);
                startActivityForResult(intent, 11);
                return;
            }
        }
        else if (resId == StringRes.titleSensorCode)
        {
            HartFrameProcessor config = HartApplication.getInstance().getConfig();
            // Sensor types 1 to 5 get a note text screen. Any other type falls through and sends
            // 99998.
            if (config.getRequestData().sensorType > 0
                    && config.getRequestData().sensorType < 6)
            {
                Intent intent = new Intent(this, ContentTextEditActivity.class);
                intent.putExtra("resId", StringRes.titleSensorNote);
                intent.putExtra("content", config.getHartData().sensorValue);
                startActivityForResult(intent, 11);
                return;
            }
        }
        else if (resId == StringRes.titleSensorConfig)
        {
            HartFrameProcessor config = HartApplication.getInstance().getConfig();
            // Connection type 5 opens the config note text screen. Every other base opens the
            // offset list.
            if (config.getRequestData().connectionType == 5)
            {
                Intent intent = new Intent(this, ContentTextEditActivity.class);
                intent.putExtra("resId", StringRes.titleConfigNote);
                intent.putExtra("content", config.getHartData().configValue);
                startActivityForResult(intent, 11);
                return;
            }
            else
            {
                Intent intent = new Intent(this, ContentListEditActivity.class);
                intent.putExtra("resId", StringRes.titleConfigOffset);
                startActivityForResult(intent, 11);
                return;
            }
        }
        else if (resId == StringRes.titleConfigOffset && selectedIndex == 3)
        {
            // Only the fourth offset row opens a text screen. The other rows fall through and send
            // 99998.
            HartFrameProcessor config = HartApplication.getInstance().getConfig();
            Intent intent = new Intent(this, ContentTextEditActivity.class);
            intent.putExtra("resId", StringRes.titleOffsetNote);
            intent.putExtra("content", config.getHartData().configOffsetValue);
            startActivityForResult(intent, 11);
            return;
        }
        else if (resId == StringRes.titleMeasureMode)
        {
            // Opens the range list and still sends the mode command below
            Intent intent = new Intent(this, ContentListEditActivity.class);
            intent.putExtra("resId", StringRes.titleMeasureRange);
            startActivityForResult(intent, 11);
        }
        else if (resId == StringRes.titleTableUnit)
        {
            // Output type leads to table unit, and table unit leads to decimal index, whose save
            // starts the 99992 command.
            Intent intent = new Intent(this, ContentListEditActivity.class);
            intent.putExtra("resId", StringRes.titleDecimalIndex);
            startActivityForResult(intent, 11);
            return;
        }
        else if (resId == StringRes.titleOutputType)
        {
            Intent intent = new Intent(this, ContentListEditActivity.class);
            intent.putExtra("resId", StringRes.titleTableUnit);
            startActivityForResult(intent, 11);
            return;
        }
        // Command 64769 is blocked for box versions 1 to 104 and only shows an alert. For example,
        // version 100 is stopped, while version 0 or 105 goes on to send.
        if (result == 64769
                && HartApplication.getInstance().getConfig().getBoxInfo().getVersion() > 0
                && HartApplication.getInstance().getConfig().getBoxInfo().getVersion() < 105) {
            BaseUIUtil.showAlert(getString(CommonResultCodes.alertTitle),
                    getString(StringRes.messageVersionUnsupported), this);
            return;
        }
        // confirmPending is set before sending so that onCommandDone accepts the completion.
        showProgress();
        confirmPending = true;
        HartApplication.getInstance().getMainMenu().sendCommand(result);
    }

    @Override
    public boolean isBusy() {
        return confirmPending;
    }

    @Override
    public void onBack() {
        finish();
        overridePendingTransition(AnimRes.backEnter, AnimRes.backExit);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void finish() {
        confirmPending = false;
        HartApplication.getInstance().removeListener(this);
        super.finish();
    }

    @Override
    public int onCommandDone(int type) {
        if (!confirmPending)
            return -1;
        HartFrameProcessor config = HartApplication.getInstance().getConfig();
        if (type == 64769) {
            // Checks the cached PV selection, not the request. For 0 or 3 it waits 200 ms on the
            // calling thread and returns 64771. An interruption during the wait is rethrown
            // unchecked.
            if (config.getHartData().displayPvSelection == 0 || config.getHartData().displayPvSelection == 3) {
                try {
                    Thread.sleep(200);
                    return 64771;
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        } else if (type == 99992) {
            return 99991;
        } else if (type == 99991) {
            return 99990;
        }
        confirmPending = false;
        dismissProgress();

        Intent intent = new Intent();
        intent.putExtra("resId", resId);
        setResult(RESULT_OK, intent);
        // Unit and sensor type changes set the cached primary and secondary codes to -1 and reset
        // updateCounters, because the device values behind them have changed.
        if (resId == StringRes.titleUnit || resId == StringRes.titleSensorType || resId == StringRes.titleSensorSubtype) {
            config.getHartData().rangeUnitsCode = -1;
            config.getHartData().updateCounters = 0;
            config.getHartData().sensorUnitCode = -1;
        } else {
            // Display commands mark the cached displayUnit as -1, and command 220 resets unitCode
            // to 0.
            if (type == 205
                    || type == 64769
                    || type == 64771) {
                config.getHartData().displayUnit = -1;
            } else if (type == 220) {
                config.getHartData().unitCode = 0;
            } else if (type == 238 || type == 237 || type == 239) {
                // For 237, 238 and 239, onSave saves the still-selected mode row and sends its
                // command. finish follows right after.
                onSave();
            }
        }
        finish();
        overridePendingTransition(AnimRes.backEnter, AnimRes.backExit);

        return -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 11) {
            Intent intent = new Intent();
            intent.putExtra("resId", resId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityContentListEdit);
        // Registers before anything else so completions reach this screen. The intent must carry
        // extras with "resId".
        HartApplication.getInstance().addListener(this);
        Bundle bundle = this.getIntent().getExtras();
        resId = bundle.getInt("resId");
        titleView = findViewById(IdRes.titleText);
        listView = findViewById(IdRes.listView);
        titleBar = findViewById(IdRes.titleBar);
        titleBar.setListener(this);
        // This is the default label. populateItems and showCurrentValue may replace it with "next"
        // or "ok" afterwards.
        titleBar.setSaveButtonTitle(StringRes.labelSave);
        // The order matters. The rows must exist before the current value is searched, and the
        // adapter is created afterwards so it holds any rows added by the unit fallback.
        populateItems();
        showCurrentValue(resId);
        adapter = new ItemAdapter(this, 0, 0, items);
        adapter.setSelectedIndex(selectedIndex);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Scrolls to and selects the row marked by showCurrentValue.
        listView.smoothScrollToPositionFromTop(selectedIndex, 0, 500);
        listView.setSelection(selectedIndex);
    }

    @Override
    protected void onDestroy() {
        // Drops the rows when the activity is destroyed.
        items.clear();
        // A screen destroyed without finish() stops listening here.
        HartApplication.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Records the tap as the selection and redraws the marker. Saving still waits for the save
        // button, except where a dialog ends in onSave.
        selectedIndex = position;
        adapter.setSelectedIndex(position);
        adapter.notifyDataSetChanged();
        int resId = -1;
        // Opens a value dialog only for the items that need an extra number: "1" on the limit,
        // offset and gain switches, "4" and "2" on output mode, and "3" on primary mode. The local
        // resId shadows the field and names the dialog title.
        if (items.get(position)[1].equals("1") && this.resId == StringRes.titleLimitSwitch)
            resId = StringRes.titleLimitValue;
        else if (items.get(position)[1].equals("1") && this.resId == StringRes.titleOffsetSwitch)
            resId = StringRes.titleOffsetValue;
        else if (items.get(position)[1].equals("1") && this.resId == StringRes.titleGainSwitch)
            resId = StringRes.titleGainValue;
        else if (items.get(position)[1].equals("4") && this.resId == StringRes.titleOutputMode)
            resId = StringRes.titleOutputValue;
        else if (items.get(position)[1].equals("2") && this.resId == StringRes.titleOutputMode)
            resId = StringRes.titleOutputOption;
        else if (items.get(position)[1].equals("3") && this.resId == StringRes.titlePrimaryMode)
            resId = StringRes.titlePvModeValue;
        else
            return;
        // Passes the request data, so the dialog's number or option goes straight into the fields
        // of the next command.
        showEditDialog(resId, HartApplication.getInstance().getConfig().getRequestData());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key behaves like onBack: it finishes with the back animation and consumes the
        // event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(AnimRes.backEnter, AnimRes.backExit);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
