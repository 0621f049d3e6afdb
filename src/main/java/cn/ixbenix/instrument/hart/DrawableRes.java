/*
 * Maps screen roles to drawables. Many roles share one picture: ic_hart_tag serves ICON_TEXT_ITEM,
 * ic_error_message and longAddressIcon, and ic_hart_measure serves ICON_COMMAND_ITEM and
 * hardwareRevisionIcon. A constant's name often differs from the picture it points to, so check
 * the right-hand side before changing a picture.
 */
package cn.ixbenix.instrument.hart;

/**
 * Icons and pictures.
 */
public final class DrawableRes {
	/**
	 * Changing a shared drawable changes every role that points to it.
	 */
	public static final int ICON_COMMAND_ITEM = R.drawable.ic_hart_measure;
	public static final int ICON_TEXT_ITEM = R.drawable.ic_hart_tag;
	public static final int TITLE_BAR_BACKGROUND = R.drawable.title_bar_background;
	public static final int descriptorIcon = R.drawable.ic_hart_unit;
	public static final int deviceTypeIcon = R.drawable.ic_hart_sensor;
	public static final int extraInfoIcon = R.drawable.ic_hart_frame;
	public static final int hardwareRevisionIcon = R.drawable.ic_hart_measure;
	public static final int ic_command_status = R.drawable.ic_hart_comment;
	public static final int ic_date = R.drawable.ic_hart_frame;
	public static final int ic_error_message = R.drawable.ic_hart_tag;
	public static final int ic_notes = R.drawable.ic_hart_basic;
	public static final int ic_fixed_current_output = R.drawable.ic_hart_current;
	/**
	 * ic_command_prepare and ic_tv_code show the same status picture.
	 */
	public static final int ic_command_prepare = R.drawable.ic_hart_status;
	public static final int ic_trim_current_4ma = R.drawable.ic_hart_sv;
	public static final int ic_trim_current_20ma = R.drawable.ic_hart_tv;
	public static final int ic_set_upper_range = R.drawable.ic_hart_qv;
	public static final int ic_set_lower_range = R.drawable.ic_hart_upper;
	/**
	 * sensorNumberIcon uses this same PV picture.
	 */
	public static final int ic_set_pv_zero = R.drawable.ic_hart_pv;
	public static final int ic_device_reset = R.drawable.ic_hart_diag;
	public static final int ic_status_text = R.drawable.ic_hart_journal;
	public static final int ic_tv_code = R.drawable.ic_hart_status;
	/**
	 * The vendor logo constants each point to a logo of their own. logoDefault is what
	 * HartApplication.getDefaultLogo returns before a device is identified.
	 */
	public static final int logoAbb = R.drawable.logo_abb;
	public static final int logoDefault = R.drawable.logo_default;
	public static final int logoHoneywell = R.drawable.logo_honeywell;
	public static final int logoMicroMotion = R.drawable.logo_micro_motion;
	public static final int logoRosemount = R.drawable.logo_rosemount;
	public static final int logoSiemens = R.drawable.logo_siemens;
	public static final int logoYokogawa = R.drawable.logo_yokogawa;
	/**
	 * Uses the tag picture, the same one as ICON_TEXT_ITEM and ic_error_message.
	 */
	public static final int longAddressIcon = R.drawable.ic_hart_tag;
	public static final int manufacturerIcon = R.drawable.ic_hart_error;
	public static final int messageIcon = R.drawable.ic_hart_upper;
	public static final int partCodeIcon = R.drawable.ic_hart_qv;
	public static final int sensorFeatureIcon = R.drawable.ic_hart_display;
	public static final int sensorNumberIcon = R.drawable.ic_hart_pv;
	public static final int softwareRevisionIcon = R.drawable.ic_hart_diag;
	public static final int tagIcon = R.drawable.ic_hart_damp;
	public static final int vendorInfoIcon = R.drawable.ic_hart_value;
}
