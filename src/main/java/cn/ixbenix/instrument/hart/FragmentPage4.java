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

import cn.ixbenix.instrument.hart.adapter.HartParamItem;
import cn.ixbenix.instrument.hart.adapter.ParamItemAdapter;
import cn.ixbenix.instrument.hart.protocol.HartDevice;
import cn.ixbenix.instrument.hart.protocol.HartFrameProcessor;
import cn.ixbenix.instrument.hart.protocol.HartUtil;
import cn.ixbenix.instrument.hart.protocol.SensorType;
import cn.ixbenix.instrument.hart.protocol.SensorTypes;
import cn.ixbenix.instrument.hart.ui.base.BaseFragment;
import cn.ixbenix.instrument.hart.ui.base.CommandState;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameter page registered with the host as "4". It shows device information and sensor settings,
 * and it chooses which HART command to send next, including retries.
 */
public class FragmentPage4 extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private View rootView = null;
	private ListView listView;

	// 基本数据
	static HartParamItem[] basicItems = { 
			HartParamItem.section(StringRes.deviceInfoSection), 
			HartParamItem.readOnly(DrawableRes.manufacturerIcon, StringRes.manufacturerLabel), 
			HartParamItem.readOnly(DrawableRes.deviceTypeIcon, StringRes.deviceTypeLabel),
			HartParamItem.readOnly(DrawableRes.softwareRevisionIcon, StringRes.softwareRevisionLabel),
			HartParamItem.readOnly(DrawableRes.hardwareRevisionIcon, StringRes.hardwareRevisionLabel),
			HartParamItem.readOnly(DrawableRes.longAddressIcon, StringRes.longAddressLabel),
			
	};
	// 传感器设置
	static HartParamItem[] sensorItems = { HartParamItem.section(StringRes.sensorSection), HartParamItem.editable(DrawableRes.descriptorIcon, StringRes.descriptorLabel),
			HartParamItem.editable(DrawableRes.partCodeIcon, StringRes.partCodeLabel), HartParamItem.editable(DrawableRes.messageIcon, StringRes.messageLabel), HartParamItem.editable(DrawableRes.tagIcon, StringRes.tagLabel),
			HartParamItem.editable(DrawableRes.sensorNumberIcon, StringRes.sensorNumberLabel), HartParamItem.readOnly(DrawableRes.sensorFeatureIcon, StringRes.sensorFeatureLabel) };
	static HartParamItem[] tailItems = { HartParamItem.editable(DrawableRes.extraInfoIcon, StringRes.extraInfoLabel) };
	static HartParamItem[] conditionalItems = { HartParamItem.editable(DrawableRes.vendorInfoIcon, StringRes.vendorInfoLabel) };
	
	String logTag="Page4";
	private int retryCountLTD = 0;
	
	private List<HartParamItem> items = new ArrayList<HartParamItem>();
	private ParamItemAdapter adapter;

	@Override
	public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutRes.fragmentParamList, container, false);
		listView = (ListView) rootView.findViewById(IdRes.paramListView);
		initPage();
		loadItems();
		adapter = new ParamItemAdapter(m(), 0, 0, items);
		listView.setAdapter(adapter);

		pageHost.registerPage("4", this);
		listView.setOnItemClickListener(this);
		return rootView;
	}

	/**
	 * 加载item数据
	 */
	private void loadItems() {
		HartFrameProcessor listener = getProcessor();
		
		// The list is filled only once per fragment. The rows are the shared instances from the
		// static arrays, so values set on them stay on those instances across fragment instances.
		if (items.isEmpty()) {
			for (int i = 0; i < basicItems.length; i++) {
				items.add(basicItems[i]);
			}
			// The vendor row goes between the basic and sensor sections, and only when a vendor
			// command number above zero exists.
			if(HartUtil.getVendorCommand(listener)>0) {
				for (int i = 0; i < conditionalItems.length; i++) {
					items.add(conditionalItems[i]);
				}
			}
			
			
			for (int i = 0; i < sensorItems.length; i++) {
				items.add(sensorItems[i]);
			}
			// The extra row is appended last, and only when an extra command number above zero
			// exists.
			if(HartUtil.getExtraCommand(listener)>0) {
				for (int i = 0; i < tailItems.length; i++) {
					items.add(tailItems[i]);
				}

			}
			
		}
	}

	/**
	 * Rows are matched by title resource, so each row takes its value from the device. Rows
	 * missing from the list are skipped, and the adapter is notified once at the end.
	 */
	@Override
	public void refreshItemValues() {
		HartDevice device = getProcessor().getDevice();

		for (HartParamItem paramItem : items) {
			// 制造商
			if (paramItem.getTitleRes() == StringRes.manufacturerLabel) {
				paramItem.setValue(device.manufacturer);
			}
			// 设备类型
			else if (paramItem.getTitleRes() == StringRes.deviceTypeLabel) {
				String value = null;
				// Models whose name ends in "e3" are described by e3TypeCode instead of
				// transducerCode.
				if(device.modelName!=null&& device.modelName.endsWith("e3")) {
					value = HartUtil.describeCode(device.e3TypeCode, device.sensorTypeName);
				} else {
					value = HartUtil.describeCode(device.transducerCode, device.sensorTypeName);
				}
				paramItem.setValue(value);
			}
			// 范本软件版本
			else if (paramItem.getTitleRes() == StringRes.softwareRevisionLabel) {
				paramItem.setValue( device.getSoftwareRevision());
			}
			// 硬件版本
			else if (paramItem.getTitleRes() == StringRes.hardwareRevisionLabel) {
				
				paramItem.setValue(device.getHardwareRevision());
			}
			// 长地址
			else if (paramItem.getTitleRes() == StringRes.longAddressLabel) {
				paramItem.setValue(device.getLongAddress());
			}
			// 描述符
			else if (paramItem.getTitleRes() == StringRes.descriptorLabel) {
				if(device.modelName!=null&& device.modelName.endsWith("e3")) {
					paramItem.setValue(HartUtil.describeCode(device.e3TypeCode, device.sensorTypeName));
					// For "e3" models the descriptor row shows the e3 type and is marked invalid.
					paramItem.setValid(false);
				} else {
					paramItem.setValue(HartUtil.describeCode(device.deviceCode, device.sensorTypeName));
				}
			}
			// 零件代码
			else if (paramItem.getTitleRes() == StringRes.partCodeLabel) {
				// A negative deviceCode means command 15 has not filled it yet, so "..." is shown
				// until it does.
				if(device.deviceCode< 0) {
					paramItem.setValue("...");
				} else {
					paramItem.setValue( device.getPartCode());
				}
			}
			// 消息
			else if (paramItem.getTitleRes() == StringRes.messageLabel) {
				if(device.deviceCode< 0) {
					paramItem.setValue("...");
				} else {
					paramItem.setValue( device.getMessage());
				}
			}
			// 类别
			else if (paramItem.getTitleRes() ==  StringRes.tagLabel) {
				// The displayed tag carries a suffix. The edit screen gets the raw tag instead.
				String value = device.getTag() + I(StringRes.tagSuffix);
				paramItem.setValue(value);
			}
			// 传感器编号
			else if (paramItem.getTitleRes() ==  StringRes.sensorNumberLabel) {
				
				if(device.sensorIndex<0) {
					paramItem.setValue("");
				} else {
					int position;
					int []positionInArray=HartLookupTables.primarySensorNames;
					if(!SensorType.LEVEL.name().equals(device.sensorTypeName)) {
						
						// For sensor types other than LEVEL, indices 0 to 2 come from
						// primarySensorNames. Higher indices, and every LEVEL index, come from
						// sensorNames. The index must be within the chosen table.
						if(device.sensorIndex<=2) {
							position =positionInArray[device.sensorIndex] ;
						} else {
							position =HartLookupTables.sensorNames[device.sensorIndex];
						}
						
					} else {
						position =HartLookupTables.sensorNames[device.sensorIndex];
					}
					String value = I(position);
					paramItem.setValue(value);
				}
				
				
			}
			// 传感器特征
			else if (paramItem.getTitleRes() ==  StringRes.sensorFeatureLabel) {
				
				if(device.featureIndex<0) {
					paramItem.setValue( "");
				} else {
					int []positionInArray=HartLookupTables.sensorFeatureNames;
					// featureIndex must be within sensorFeatureNames.
					int position =positionInArray[device.featureIndex] ;
					String value = I(position);
					paramItem.setValue(value);
				}
				
				
			}
			
			
			else if (paramItem.getTitleRes() == StringRes.extraInfoLabel) {
				String value = HartUtil.getExtraText(getProcessor(), false);
				paramItem.setValue(value);
				// The row counts as valid only for real text: not null, not empty, and not the
				// "..." placeholder.
				if(value!=null&&!value.equalsIgnoreCase("")&&!value.equals("...")) {
					paramItem.setValid(true);
				} else {
					paramItem.setValid(false);
				}
			} 
			
			else if (paramItem.getTitleRes() == StringRes.vendorInfoLabel) {
				String value =null;
				// Manufacturer 23 has its own formatters for device types 34 and 7. For any other
				// device type of that manufacturer, value stays null.
				if (getProcessor().manufacturerCode == 23) {
					if(getProcessor().deviceTypeCode==34) {
						value =SensorTypes.getVendorTextType34( device,m());
					} else if(getProcessor().deviceTypeCode==7) {
						value = SensorTypes.getVendorTextType7( device, m());
						
					}
					
				} else {
					value = SensorTypes.getVendorText( device, m());
				}
				if(value!= null && !value.equalsIgnoreCase("") && !value.equals("...")) {
					paramItem.setValid(true);
					paramItem.setValue(value);
				} else {
					paramItem.setValid(false);
					// An empty result becomes the "..." placeholder. A null result is set as is.
					if("".equalsIgnoreCase(value)) {
						value="...";
					}
					paramItem.setValue(value);
					
				}
				
				
			} 
			
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void A0() {
		super.A0();
	}

	@Override
	public void y0() {
		super.y0();
	}

	public void onClick(View view) {
		int id = view.getId();

	}

	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// No header view is added, so the click position indexes items directly.
		HartParamItem paramItem = items.get(position);
		if (paramItem == null) {
			return;
		}

		if (!paramItem.isEditable()) {
			return;
		}
		if (paramItem.isLocked()) {
			return;
		}
		Intent intent;
		// These rows are edited by picking from a list, which is identified by the title resource.
		if (paramItem.getTitleRes() == StringRes.descriptorLabel || paramItem.getTitleRes() == StringRes.sensorNumberLabel || paramItem.getTitleRes()== StringRes.extraInfoLabel) {
			intent = new Intent(m(), ContentListEditActivity.class);
			intent.putExtra("resId", paramItem.getTitleRes());
		} else if(paramItem.getTitleRes() == StringRes.vendorInfoLabel) {
			intent = new Intent(m(), ContentListEditActivity.class);
			// Manufacturer 23 uses option lists specific to the device type. Its other device
			// types get no "resId" extra.
			if(getProcessor().manufacturerCode==23) {
				if( getProcessor().deviceTypeCode==7) {
					intent.putExtra("resId", StringRes.vendorOptionsType7);
				} else if(getProcessor().deviceTypeCode==34) {
					intent.putExtra("resId", StringRes.vendorOptionsType34);
				}
			} else {
				intent.putExtra("resId", paramItem.getTitleRes());
			}
		} else {

			intent = new Intent(m(), ContentTextEditActivity.class);
			intent.putExtra("resId", paramItem.getTitleRes());
			String content = paramItem.getValue();
			//设置Tag:
			if(paramItem.getTitleRes()==StringRes.tagLabel) {
				content = getProcessor().getDevice().getTag();
			}
			intent.putExtra("content", content);
			intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
		}

		m().startActivityForResult(intent, 11);
		m().overridePendingTransition(AttrIds.forwardEnter, AttrIds.forwardExit);

	}

	/**
	 * Sends the first missing read in priority order: 14 until transducerCode is known, then 15
	 * until deviceCode is known, then the extra command, then the vendor command, then 50.
	 */
	@Override
	public void sendCommand() {
		HartFrameProcessor listener = getProcessor();
		HartDevice device = listener.getDevice();
		// A new sequence starts with a fresh retry budget.
		retryCountLTD = 0;
		
		int lastCommand = HartUtil.getExtraCommand(listener);
		int last2Command = HartUtil.getVendorCommand(listener);
		
		int command = -1;

		
		if(device.transducerCode<0) {
			command=14;
		} else if (device.deviceCode < 0) {
			command= 15;
		} else {
			if(device.extraCommandResult < 0  && lastCommand>0) {
				command = lastCommand;
			} else if(device.vendorCommandResult < 0 && last2Command>0 || device.command50Result==-1) {
				command = last2Command;
			} else {
				if(getProcessor().getDevice().command50Result==-1&&getProcessor().manufacturerCode==38&&getProcessor().getDevice().revision>=7) {
					command=50;
				} 
			}
		} 
		
		// -1 means nothing is pending. Waiting starts before the command goes out.
		if (command > -1) {
			startWaiting();
			pageHost.executeCommand(command);
		}
	}

	/**
	 * Called after command nowPageCode completes. It returns the next command to send, or -1 to
	 * end the sequence.
	 */
	@Override
	public int nextPageCode(int nowPageCode) {
		refreshItemValues();
		retryCountLTD = 0;
		stopWaiting();
		int command = -1;

		HartFrameProcessor listener = getProcessor();
		
		
		HartDevice device = getProcessor().getDevice();

		// 到下一页的。
		int nextCommand = -1;
		int lastCommand = HartUtil.getExtraCommand(listener);
		int last2Command = HartUtil.getVendorCommand(listener);

		// When stopped, values are still refreshed but no further command is chained.
		if (stopped) {
			return command;
		}

		switch (nowPageCode) {
			// After 14: vendor command, then extra command, otherwise 15.
			case 14:
				if (device.vendorCommandResult < 0 && last2Command > 0) {
					nextCommand = last2Command;
				} else if (device.extraCommandResult < 0 && lastCommand > 0) {
					nextCommand = lastCommand;
				} else {
					nextCommand = 15;
				}
				break;
			case 15:
				// After 15: vendor command, then extra command, otherwise 14.
				if (device.vendorCommandResult < 0 && last2Command > 0) {
					nextCommand = last2Command;
				} else if (device.extraCommandResult < 0 && lastCommand > 0) {
					nextCommand = lastCommand;
				} else {
					nextCommand = 14;
				}
				break;
			// Fixed chains: 99993 to 99989 to 99988, and 99997 to 99996.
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
				// After these commands the identification reads resume in order 14, 15, vendor,
				// extra. The result is -1 once all are known.
				if(device.transducerCode<0) {
					nextCommand = 14;
				}else if(device.deviceCode<0) {
					nextCommand = 15;
				}else if(device.vendorCommandResult < 0 && last2Command > 0) {
					nextCommand = last2Command;
				}else if(device.extraCommandResult < 0 && lastCommand > 0) {
					nextCommand = lastCommand;
				}
				break;
			case 64768:
				if(device.transducerCode<0) {
					nextCommand = 14;
				}else if(device.deviceCode<0) {
					nextCommand = 15;
				} else if (device.extraCommandResult < 0|| device.command64770Result<0) {
					// 64770 is repeated while either its own result or the extra result is still
					// negative.
					nextCommand = 64770;
				}
				break;
			case 206:
				// After 206, command 209 comes before the identification reads.
				if(device.command209Result<0) {
					nextCommand = 209;
				} else if(device.transducerCode<0) {
					nextCommand = 14;
				}else if(device.deviceCode<0) {
					nextCommand = 15;
				}
				
				break;
			default:
				break;
		
		}

		command = nextCommand;

		return command;
	}

	@Override
	public int handleRetry(int nowPageCode) {
		// Reset first, so page codes not handled below return -1.
		CommandState.retryCommand = -1;
		stopWaiting();
		HartDevice device = getProcessor().getDevice();
		if (stopped) {
			return -1;
		}
		boolean needRetry = false;
		switch (nowPageCode) {
		case 14:
			// If the other read is still missing, the page switches to it without using the retry
			// budget.
			if (device.deviceCode < 0) {
				CommandState.retryCommand = 15;
			} else {
				// retryCountLTD is shared by 14 and 15. Values 0 and 1 allow two repeats in total,
				// after which -1 is returned.
				if (retryCountLTD < 2) {
					CommandState.retryCommand= 14;
					retryCountLTD++;
				}
			}
			needRetry = true;
			break;

		case 15:
			if (device.transducerCode < 0) {
				CommandState.retryCommand= 14;
			} else {
				if (retryCountLTD < 2) {
					CommandState.retryCommand = 15;
					retryCountLTD++;
				}
			}
			needRetry = true;
			break;

		
		default:
			break;
		}

		if (needRetry) {
			Log.i(logTag, J(StringRes.retryLogMessage, nowPageCode));
		}

		return CommandState.retryCommand;
	}

}
