/*
 * Aliases view and menu ids under one class. Several names share an id: paramListView and
 * param_list both point to param_list. Names often differ from the ids they point to:
 * menuLoopPower goes to action_set, menuReconnect to action_reconnect, titleText to list_title and
 * title_text to content_title.
 */
package cn.ixbenix.instrument.hart;

/**
 * View and menu item ids.
 */
public final class IdRes {
	/**
	 * These four ids belong to one device row: its bond state, MAC, name and list.
	 */
	public static final int BOND_TEXT = R.id.device_item_bond;
	public static final int DEVICE_LIST = R.id.device_list;
	public static final int LIST_VIEW = R.id.page_list;
	public static final int MAC_TEXT = R.id.device_item_mac;
	public static final int MENU_RESCAN = R.id.menu_rescan;
	public static final int MENU_SHOW_ALL = R.id.menu_show_all;
	public static final int MENU_SHOW_FILTERED = R.id.menu_show_filtered;
	public static final int NAME_TEXT = R.id.device_item_name;
	public static final int PROGRESS_BAR = R.id.scan_progress;
	public static final int STATUS_TEXT = R.id.scan_status;
	public static final int TITLE_BAR = R.id.page_title_bar;
	public static final int WEB_VIEW = R.id.web_view;
	public static final int action_button = R.id.action_button;
	public static final int cancel_button = R.id.cancel_button;
	public static final int command_title_bar = R.id.command_title_bar;
	public static final int datepicker = R.id.datepicker;
	public static final int detail_text = R.id.detail_text;
	public static final int deviceListView = R.id.device_list_view;
	public static final int edit_right_button = R.id.edit_right_button;
	public static final int edit_title_bar = R.id.edit_title_bar;
	/**
	 * The four dot ids, first to fourth, are declared in separate places through the class:
	 * first_dot, second_dot, third_dot, fourth_dot.
	 */
	public static final int firstDot = R.id.first_dot;
	public static final int footerText = R.id.footer_text;
	public static final int fourthDot = R.id.fourth_dot;
	public static final int hint_text = R.id.hint_text;
	public static final int listView = R.id.list_view;
	public static final int loadingView = R.id.loading_view;
	public static final int messageText = R.id.message_text;
	public static final int menuData = R.id.menu_data;
	public static final int menuExit = R.id.menu_exit;
	/**
	 * The reconnect, polling and loop power items use action_ ids while the other menu items use
	 * menu_ ids.
	 */
	public static final int menuReconnect = R.id.action_reconnect;
	public static final int menuRecords = R.id.menu_records;
	public static final int menuPolling = R.id.action_polling;
	public static final int menuLoopPower = R.id.action_set;
	public static final int menuSettings = R.id.menu_settings;
	public static final int menuShare = R.id.menu_share;
	public static final int paramListView = R.id.param_list;
	public static final int param_list = R.id.param_list;
	/**
	 * Points to realtabcontent.
	 */
	public static final int realTabContent = R.id.realtabcontent;
	public static final int secondDot = R.id.second_dot;
	public static final int thirdDot = R.id.third_dot;
	/**
	 * titleBar is list_title_bar, while TITLE_BAR is page_title_bar and command_title_bar and
	 * edit_title_bar are separate ids.
	 */
	public static final int titleBar = R.id.list_title_bar;
	public static final int titleText = R.id.list_title;
	public static final int title_text = R.id.content_title;
}
