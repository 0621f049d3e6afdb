package cn.ixbenix.instrument.hart;

/**
 * Menus.
 */
public final class ViewIds {
	public static final int idSecond = R.menu.discovery_menu;
	public static final int mainMenu = R.menu.hart_main_menu;
}
