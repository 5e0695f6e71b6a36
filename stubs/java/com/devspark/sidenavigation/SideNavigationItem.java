// Stand-in for the SideNavigation library (not served by any registry): one row of the side menu.
package com.devspark.sidenavigation;

import android.graphics.drawable.Drawable;

public class SideNavigationItem {

	private int id;
	private String text;
	private Drawable icon;

	public SideNavigationItem(int id, String text, Drawable icon) {
		this.id = id;
		this.text = text;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public Drawable getIcon() {
		return icon;
	}
}
