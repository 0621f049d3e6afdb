/*
 * Gives the discovery and main menu resource ids names outside the generated R class.
 */
package cn.ixbenix.instrument.hart;

/**
 * Menus.
 */
public final class MenuRes {
	public static final int discoveryMenu = R.menu.discovery_menu;
	public static final int mainMenu = R.menu.hart_main_menu;
}
