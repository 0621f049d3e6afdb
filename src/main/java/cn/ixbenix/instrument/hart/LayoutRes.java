/*
 * Aliases layout ids for the screens, list rows and dialogs.
 */
package cn.ixbenix.instrument.hart;

/**
 * Layouts.
 */
public final class LayoutRes {
	public static final int LAYOUT_DEVICE_ITEM = R.layout.layout_device_item;
	public static final int LAYOUT_DISCOVERY = R.layout.layout_discovery;
	public static final int LAYOUT_LIST_SPACER = R.layout.layout_list_spacer;
	public static final int LAYOUT_POLLING = R.layout.layout_polling;
	public static final int LAYOUT_PREVIEW = R.layout.layout_preview;
	public static final int activityContentListEdit = R.layout.activity_content_list_edit;
	public static final int activityDeviceList = R.layout.activity_device_list;
	public static final int content_command = R.layout.content_command;
	public static final int content_date_edit = R.layout.content_date_edit;
	public static final int dotProgressDialog = R.layout.dot_progress_dialog;
	/**
	 * fragmentParamList and fragment_param_list are one layout under two names.
	 */
	public static final int fragmentParamList = R.layout.fragment_param_list;
	public static final int fragment_param_list = R.layout.fragment_param_list;
	/**
	 * layoutFooter is content_list_footer, while listFooter is the device list footer.
	 */
	public static final int layoutFooter = R.layout.content_list_footer;
	public static final int contentListContrl = R.layout.content_list_contrl;
	public static final int listFooter = R.layout.device_list_footer;
	public static final int listHeader = R.layout.device_list_header;
	public static final int mainMenu = R.layout.main_menu;
}
