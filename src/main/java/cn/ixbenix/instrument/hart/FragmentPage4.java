/*
 * Shows one page of HART device parameters and drives the reads that fill it. onCreateView builds
 * the row list once through loadItems, adding optional rows only when HartUtil reports a vendor or
 * extra command for the connected device. reload sends the first read that is still missing.
 * onCommandDone refreshes every row through updateViews and returns the next command code to send,
 * or -1 when the chain ends. onNoReply chooses a repeat or an alternate read, with at most two
 * tries held in retryCountLTD. Row values come from the HartDevice of the menu controller, and the
 * code treats a negative field there as not yet known.
 */
package cn.ixbenix.instrument.hart;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ixbenix.instrument.hart.param.HartParamItem;
import cn.ixbenix.instrument.hart.param.ParamItemAdapter;
import cn.ixbenix.instrument.hart.protocol.HartDevice;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;
import cn.ixbenix.instrument.hart.protocol.HartUtil;
import cn.ixbenix.instrument.hart.protocol.SensorType;
import cn.ixbenix.instrument.hart.protocol.SensorTypes;
import cn.ixbenix.instrument.hart.ui.BaseFragment;
import cn.ixbenix.instrument.hart.ui.CommandState;

import java.util.ArrayList;
import java.util.List;

public class FragmentPage4 extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private View rootView = null;
	private ListView listView;

	// 基本数据
	static HartParamItem[] basicItems = { 
			HartParamItem.createSeparator(StringRes.deviceInfoSection), 
			HartParamItem.createTitleItem(DrawableRes.manufacturerIcon, StringRes.manufacturerLabel, true), 
			HartParamItem.createTitleItem(DrawableRes.deviceTypeIcon, StringRes.deviceTypeLabel, true),
			HartParamItem.createTitleItem(DrawableRes.softwareRevisionIcon, StringRes.softwareRevisionLabel, true),
			HartParamItem.createTitleItem(DrawableRes.hardwareRevisionIcon, StringRes.hardwareRevisionLabel, true),
			HartParamItem.createTitleItem(DrawableRes.longAddressIcon, StringRes.longAddressLabel, true),
			
	};
	// 传感器设置
	static HartParamItem[] sensorItems = { HartParamItem.createSeparator(StringRes.sensorSection), HartParamItem.createEditItem(DrawableRes.descriptorIcon, StringRes.descriptorLabel, true),
			HartParamItem.createEditItem(DrawableRes.partCodeIcon, StringRes.partCodeLabel, true), HartParamItem.createEditItem(DrawableRes.messageIcon, StringRes.messageLabel, true), HartParamItem.createEditItem(DrawableRes.tagIcon, StringRes.tagLabel, true),
			HartParamItem.createEditItem(DrawableRes.sensorNumberIcon, StringRes.sensorNumberLabel, true), HartParamItem.createTitleItem(DrawableRes.sensorFeatureIcon, StringRes.sensorFeatureLabel, true) };
	/**
	 * Added after the sensor rows only when HartUtil.getStatusCode returns a positive command.
	 */
	static HartParamItem[] tailItems = { HartParamItem.createEditItem(DrawableRes.extraInfoIcon, StringRes.extraInfoLabel, true) };
	/**
	 * Inserted between the basic rows and the sensor rows only when HartUtil.getTempCode returns a
	 * positive command. These row arrays are static, so every instance of this fragment adds the
	 * same HartParamItem objects, and values written by updateViews stay on them.
	 */
	static HartParamItem[] conditionalItems = { HartParamItem.createEditItem(DrawableRes.vendorInfoIcon, StringRes.vendorInfoLabel, true) };
	
	String logTag="Page4";
	/**
	 * Counts repeated or switched reads of commands 14 and 15 after a missed reply. reload and
	 * onCommandDone reset it to 0, so the limit of two applies between successful replies.
	 */
	private int retryCountLTD = 0;
	
	/**
	 * Filled once by loadItems. No header is added to the ListView, so a list position is also an
	 * index into this list, which onItemClick relies on.
	 */
	private List<HartParamItem> items = new ArrayList<HartParamItem>();
	private ParamItemAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutRes.fragmentParamList, container, false);
		listView = (ListView) rootView.findViewById(IdRes.paramListView);
		attachActivity();
		loadItems();
		// The adapter wraps this same list object, so values that updateViews writes appear after
		// notifyDataSetChanged.
		adapter = new ParamItemAdapter(getActivity(), 0, 0, items);
		listView.setAdapter(adapter);

		menuActivity.registerFragment("4", this);
		listView.setOnItemClickListener(this);
		return rootView;
	}

	/**
	 * 加载item数据
	 */
	private void loadItems() {
		HartFrameProcessor listener = getMenuController();
		
		// onCreateView can run again on the same fragment instance when its view is rebuilt, and
		// this check keeps the rows from being added twice.
		if (items.isEmpty()) {
			for (int i = 0; i < basicItems.length; i++) {
				items.add(basicItems[i]);
			}
			// Resulting row order: basic rows, then the vendor row if present, then the sensor
			// rows, then the extra-info row if present.
			if(HartUtil.getTempCode(listener)>0) {
				for (int i = 0; i < conditionalItems.length; i++) {
					items.add(conditionalItems[i]);
				}
			}
			
			
			for (int i = 0; i < sensorItems.length; i++) {
				items.add(sensorItems[i]);
			}
			if(HartUtil.getStatusCode(listener)>0) {
				for (int i = 0; i < tailItems.length; i++) {
					items.add(tailItems[i]);
				}

			}
			
		}
	}

	@Override
	public void updateViews() {
		// Each row is matched by its string resource id. A row whose id matches no branch keeps
		// its current value.
		HartDevice device = getMenuController().getHartData();

		for (HartParamItem paramItem : items) {
			// 制造商
			if (paramItem.getResId() == StringRes.manufacturerLabel) {
				paramItem.setValue(device.manufacturer);
			}
			// 设备类型
			else if (paramItem.getResId() == StringRes.deviceTypeLabel) {
				String value = null;
				// Models whose name ends in "e3" are described by pvUnit instead of
				// sensorUnitCode.
				if(device.manufacturer!=null&& device.manufacturer.endsWith("e3")) {
					value = HartUtil.describeValue(device.pvUnit, device.deviceType);
				} else {
					value = HartUtil.describeValue(device.sensorUnitCode, device.deviceType);
				}
				paramItem.setValue(value);
			}
			// 范本软件版本
			else if (paramItem.getResId() == StringRes.softwareRevisionLabel) {
				paramItem.setValue( device.getSoftwareRevision());
			}
			// 硬件版本
			else if (paramItem.getResId() == StringRes.hardwareRevisionLabel) {
				
				paramItem.setValue(device.getHardwareRevision());
			}
			// 长地址
			else if (paramItem.getResId() == StringRes.longAddressLabel) {
				paramItem.setValue(device.getLongAddress());
			}
			// 描述符
			else if (paramItem.getResId() == StringRes.descriptorLabel) {
				// Uses the same "e3" test as the device type row. For those models the descriptor
				// shows the pvUnit description and is marked invalid. Otherwise it shows the
				// rangeUnitsCode description and is marked valid.
				if(device.manufacturer!=null&& device.manufacturer.endsWith("e3")) {
					paramItem.setValue(HartUtil.describeValue(device.pvUnit, device.deviceType));
					paramItem.setValid(false);
				} else {
					paramItem.setValue(HartUtil.describeValue(device.rangeUnitsCode, device.deviceType));
					paramItem.setValid(true);
				}
			}
			// 零件代码
			else if (paramItem.getResId() == StringRes.partCodeLabel) {
				// A negative rangeUnitsCode means command 15 has not filled it yet, so "..." is shown
				// until it does.
				if(device.rangeUnitsCode< 0) {
					paramItem.setValue("...");
				} else {
					paramItem.setValue( device.getUpperRangeValue());
				}
			}
			// 消息
			else if (paramItem.getResId() == StringRes.messageLabel) {
				// Uses the same placeholder rule as the part code row, so both rows wait on
				// rangeUnitsCode.
				if(device.rangeUnitsCode< 0) {
					paramItem.setValue("...");
				} else {
					paramItem.setValue( device.getLowerRangeValue());
				}
			}
			// 类别
			else if (paramItem.getResId() ==  StringRes.tagLabel) {
				// The shown value is damping followed by the tagSuffix string. onItemClick opens
				// the editor with the raw damping value instead.
				String value = device.getDamping() + getString(StringRes.tagSuffix);
				paramItem.setValue(value);
			}
			// 传感器编号
			else if (paramItem.getResId() ==  StringRes.sensorNumberLabel) {
				
				// A negative transferFunction leaves the row blank.
				if(device.transferFunction<0) {
					paramItem.setValue("");
				} else {
					int position;
					int []positionInArray=HartLookupTables.transferFunctionNames;
					if(!SensorType.LEVEL.name().equals(device.deviceType)) {
						
						// For sensor types other than LEVEL, indices 0 to 2 come from
						// transferFunctionNames. Higher indices, and every LEVEL index, come from
						// allTransferFunctionNames. The index must be within the chosen table.
						if(device.transferFunction<=2) {
							position =positionInArray[device.transferFunction] ;
						} else {
							position =HartLookupTables.allTransferFunctionNames[device.transferFunction];
						}
						
					} else {
						position =HartLookupTables.allTransferFunctionNames[device.transferFunction];
					}
					// Entries in the lookup tables are string resource ids, and they are turned
					// into display text here.
					String value = getString(position);
					paramItem.setValue(value);
				}
				
				
			}
			// 传感器特征
			else if (paramItem.getResId() ==  StringRes.sensorFeatureLabel) {
				
				// A negative alarmSelectionCode leaves the row blank.
				if(device.alarmSelectionCode<0) {
					paramItem.setValue( "");
				} else {
					int []positionInArray=HartLookupTables.alarmSelectionNames;
					// alarmSelectionCode must be within alarmSelectionNames.
					int position =positionInArray[device.alarmSelectionCode] ;
					String value = getString(position);
					paramItem.setValue(value);
				}
				
				
			}
			
			
			else if (paramItem.getResId() == StringRes.extraInfoLabel) {
				// The row counts as valid only when the text is non-null, not empty, and not the
				// "..." placeholder.
				String value = HartUtil.describeFrame(getMenuController(), false);
				paramItem.setValue(value);
				if(value!=null&&!value.equalsIgnoreCase("")&&!value.equals("...")) {
					paramItem.setValid(true);
				} else {
					paramItem.setValid(false);
				}
			} 
			
			else if (paramItem.getResId() == StringRes.vendorInfoLabel) {
				String value =null;
				// For manufacturerId 23, the controller deviceType selects the text: 34 gives the
				// mode and 7 gives the type. Any other deviceType leaves value null, which falls
				// to the invalid branch below.
				if (getMenuController().manufacturerId == 23) {
					if(getMenuController().deviceType==34) {
						value =SensorTypes.describeMode( device,getActivity());
					} else if(getMenuController().deviceType==7) {
						value = SensorTypes.describeType( device, getActivity());
						
					}
					
				} else {
					value = SensorTypes.describeSensorKind( device, getActivity());
				}
				if(value!= null && !value.equalsIgnoreCase("") && !value.equals("...")) {
					paramItem.setValid(true);
					paramItem.setValue(value);
				} else {
					paramItem.setValid(false);
					// Empty text is replaced by the "..." placeholder. A null value is stored as
					// it is.
					if("".equalsIgnoreCase(value)) {
						value="...";
					}
					paramItem.setValue(value);
					
				}
				
				
			} 
			
		}

		// The list is notified once, after all rows are updated, so it redraws a single time.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onClick(View view) {
		int id = view.getId();

	}

	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HartParamItem paramItem = items.get(position);
		if (paramItem == null) {
			return;
		}

		if (paramItem.isReadOnly()) {
			return;
		}
		if (!paramItem.isEnabled()) {
			return;
		}
		Intent intent;
		// The descriptor, sensor number and extra-info rows open the list editor with their own
		// id. The vendor row is handled next, and every other row opens the text editor.
		if (paramItem.getResId() == StringRes.descriptorLabel || paramItem.getResId() == StringRes.sensorNumberLabel || paramItem.getResId()== StringRes.extraInfoLabel) {
			intent = new Intent(getActivity(), ContentListEditActivity.class);
			intent.putExtra("resId", paramItem.getResId());
		} else if(paramItem.getResId() == StringRes.vendorInfoLabel) {
			intent = new Intent(getActivity(), ContentListEditActivity.class);
			// For manufacturerId 23 the editor receives an option-list id chosen by deviceType 7
			// or 34. For any other deviceType no resId extra is added.
			if(getMenuController().manufacturerId==23) {
				if( getMenuController().deviceType==7) {
					intent.putExtra("resId", StringRes.vendorOptionsType7);
				} else if(getMenuController().deviceType==34) {
					intent.putExtra("resId", StringRes.vendorOptionsType34);
				}
			} else {
				intent.putExtra("resId", paramItem.getResId());
			}
		} else {

			intent = new Intent(getActivity(), ContentTextEditActivity.class);
			intent.putExtra("resId", paramItem.getResId());
			String content = paramItem.getContent();
			//设置Tag:
			if(paramItem.getResId()==StringRes.tagLabel) {
				// The tag editor starts from the raw damping value, because the displayed content
				// has tagSuffix appended.
				content = getMenuController().getHartData().getDamping();
			}
			intent.putExtra("content", content);
			intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
		}

		// The editor is started through the host activity with request code 11, so the result is
		// delivered to the activity, not to this fragment.
		getActivity().startActivityForResult(intent, 11);
		getActivity().overridePendingTransition(AnimRes.forwardEnter, AnimRes.forwardExit);

	}

	/**
	 * Sends the first missing read in priority order: 14 until sensorUnitCode is known, then 15
	 * until rangeUnitsCode is known, then the extra command, then the vendor command, then 50.
	 */
	@Override
	public void reload() {
		HartFrameProcessor listener = getMenuController();
		HartDevice device = listener.getHartData();
		// Each reload starts with a full retry budget.
		retryCountLTD = 0;
		
		int extraCommand = HartUtil.getStatusCode(listener);
		int vendorCommand = HartUtil.getTempCode(listener);
		
		// -1 means nothing is sent, and no progress indicator is shown.
		int command = -1;

		
		if(device.sensorUnitCode<0) {
			command=14;
		} else if (device.rangeUnitsCode < 0) {
			command= 15;
		} else {
			if(device.displayUnit < 0  && extraCommand>0) {
				command = extraCommand;
			} else if((device.sensorType < 0 || device.pvVariableCode==-1) && vendorCommand>0) {
				command = vendorCommand;
			} else {
				// Example: with manufacturerId 38, hartRevision 7, pvVariableCode -1 and no vendor
				// command, the earlier branches are skipped and 50 is sent.
				if(getMenuController().getHartData().pvVariableCode==-1&&getMenuController().manufacturerId==38&&getMenuController().getHartData().hartRevision>=7) {
					command=50;
				} 
			}
		} 
		
		if (command > -1) {
			showProgress();
			menuActivity.sendCommand(command);
		}
	}

	@Override
	public int onCommandDone(int nowPageCode) {
		// The rows refresh before the paused check, so a completed read still updates the display
		// while no next command is returned.
		updateViews();
		retryCountLTD = 0;
		dismissProgress();
		int command = -1;

		HartFrameProcessor listener = getMenuController();
		
		
		HartDevice device = getMenuController().getHartData();

		// 到下一页的。
		int nextCommand = -1;
		int extraCommand = HartUtil.getStatusCode(listener);
		int vendorCommand = HartUtil.getTempCode(listener);

		if (paused) {
			return command;
		}

		// nowPageCode is the command that just completed. The value returned is the next command
		// to send, or -1.
		switch (nowPageCode) {
			// After 14: vendor command, then extra command, otherwise 15 while it is unknown.
			case 14:
				// The optional vendor and extra reads come before the other range or unit read. 15
				// is chosen here only when neither optional read is pending.
				if (device.sensorType < 0 && vendorCommand > 0) {
					nextCommand = vendorCommand;
				} else if (device.displayUnit < 0 && extraCommand > 0) {
					nextCommand = extraCommand;
				} else if (device.rangeUnitsCode < 0) {
					nextCommand = 15;
				}
				break;
			case 15:
				// After 15: vendor command, then extra command, otherwise 14 while it is unknown.
				if (device.sensorType < 0 && vendorCommand > 0) {
					nextCommand = vendorCommand;
				} else if (device.displayUnit < 0 && extraCommand > 0) {
					nextCommand = extraCommand;
				} else if (device.sensorUnitCode < 0) {
					nextCommand = 14;
				}
				break;
			// These codes form fixed chains: 99993 then 99989 then 99988, and 99997 then 99996.
			// The last code of each chain falls into the general order below.
			case 99993:
				nextCommand = 99989;
				break;
			case 99989:
				nextCommand = 99988;
				break;
			case 99997:
				nextCommand = 99996;
				break;
			case 130:
			case 140:
			case 150:
			case 99988:
			case 99996:
				// This order differs from reload: the vendor command is tried before the extra
				// command, and 50 is never chosen.
				if(device.sensorUnitCode<0) {
					nextCommand = 14;
				}else if(device.rangeUnitsCode<0) {
					nextCommand = 15;
				}else if(device.sensorType < 0 && vendorCommand > 0) {
					nextCommand = vendorCommand;
				}else if(device.displayUnit < 0 && extraCommand > 0) {
					nextCommand = extraCommand;
				}
				break;
			case 64768:
				if(device.sensorUnitCode<0) {
					nextCommand = 14;
				}else if(device.rangeUnitsCode<0) {
					nextCommand = 15;
				} else if (device.displayUnit < 0|| device.registerLow<0) {
					nextCommand = 64770;
				}
				break;
			case 206:
				// 209 is read first while viewOid is negative, and then the missing unit or range
				// reads follow.
				if(device.viewOid<0) {
					nextCommand = 209;
				} else if(device.sensorUnitCode<0) {
					nextCommand = 14;
				}else if(device.rangeUnitsCode<0) {
					nextCommand = 15;
				}
				
				break;
			// Any other completed code, including 50 and 64770, ends the chain with -1.
			default:
				break;
		
		}

		command = nextCommand;

		return command;
	}

	@Override
	public int onNoReply(int nowPageCode) {
		// Starting from -1 means that codes with no case, and a spent budget, return -1, so
		// nothing is resent.
		CommandState.lastResult = -1;
		dismissProgress();
		HartDevice device = getMenuController().getHartData();
		if (paused) {
			return -1;
		}
		boolean needRetry = false;
		switch (nowPageCode) {
		case 14:
			// If the other read is still missing, the page switches to it. Switches and repeats
			// share the retry budget, so a silent device is asked at most twice more.
			if (device.rangeUnitsCode < 0 && retryCountLTD < 2) {
				CommandState.lastResult = 15;
				retryCountLTD++;
			} else {
				if (retryCountLTD < 2) {
					CommandState.lastResult= 14;
					retryCountLTD++;
				}
			}
			// needRetry only decides whether the retry message is logged, and it is set even when
			// the budget is spent.
			needRetry = true;
			break;

		case 15:
			if (device.sensorUnitCode < 0 && retryCountLTD < 2) {
				CommandState.lastResult= 14;
				retryCountLTD++;
			} else {
				if (retryCountLTD < 2) {
					CommandState.lastResult = 15;
					retryCountLTD++;
				}
			}
			needRetry = true;
			break;

		
		default:
			break;
		}

		if (needRetry) {
			Log.i(logTag, getString(StringRes.retryLogMessage, nowPageCode));
		}

		return CommandState.lastResult;
	}

}
