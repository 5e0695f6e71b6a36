/*
 * Fills an options menu with one item per section title, using the index as both the item id and
 * the order.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.view.Menu;
import android.widget.ImageView;

public class AndroidDefaultMenu {
	private Context context;
	private String[] icons;
	private Menu menu;
	private String[] titles;
	private MainConfig appState;

	public AndroidDefaultMenu (Context context, Menu menu, String[] icons, String[] titles){
		this.context = context;
		this.menu = menu;
		this.icons = icons;
		this.titles = titles;
		appState = ((MainConfig) context.getApplicationContext());
	}

	/**
	 * Loops over the icons' length, so titles needs at least as many entries; the item id i is
	 * what AndroidMenu reads back as the section position.
	 */
	public Menu buildMenu() {
		for ( int i = 0; i < this.icons.length; i++ ) {
			ImageView iv = new ImageView(this.context);
			iv.setImageDrawable(Utils.loadImageFromFile(context, appState, this.icons[i]));
			this.menu.add(Menu.NONE, i, i, this.titles[i]);
		}
		return this.menu;
	}
}
