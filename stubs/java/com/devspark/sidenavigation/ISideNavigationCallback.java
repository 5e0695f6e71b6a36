// Stand-in for the SideNavigation library (not served by any registry): the listener told which
// side menu row was tapped.
package com.devspark.sidenavigation;

public interface ISideNavigationCallback {

	/**
	 * Called after a tap on a menu row (the menu is already hidden).
	 * @param itemId id of the tapped SideNavigationItem
	 */
	public void onSideNavigationItemClick(int itemId);
}
