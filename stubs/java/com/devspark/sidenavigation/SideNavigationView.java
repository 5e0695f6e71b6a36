// Stand-in for the SideNavigation library (not served by any registry): a sliding side menu.
// A list of SideNavigationItem rows on the left and a dimmed area on the right (a tap there closes
// the menu). It covers the screen content and stays hidden (GONE) until showMenu/toggleMenu.
package com.devspark.sidenavigation;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class SideNavigationView extends LinearLayout {

	private static final int MENU_WIDTH_DP = 260;
	private static final int ANIMATION_DURATION = 250;

	private ListView menuList;
	private View outsideView;
	private MenuAdapter adapter;
	private ArrayList<SideNavigationItem> menuItems = new ArrayList<SideNavigationItem>();
	private ISideNavigationCallback callback;
	private int rowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private Typeface typeface = Typeface.DEFAULT;
	private int fontColor = Color.WHITE;
	private int fontSize = 18;

	public SideNavigationView(Context context) {
		super(context);
		// Built in code there are no layout attributes: cover the whole parent, as the layouts do.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		load();
	}

	public SideNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		load();
	}

	private void load() {
		setOrientation(HORIZONTAL);
		setVisibility(View.GONE);

		menuList = new ListView(getContext());
		menuList.setBackgroundColor(0xF0262626);
		menuList.setCacheColorHint(Color.TRANSPARENT);
		adapter = new MenuAdapter();
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideMenu();
				if (callback != null) {
					callback.onSideNavigationItemClick(menuItems.get(position).getId());
				}
			}
		});
		addView(menuList, new LinearLayout.LayoutParams(dp(MENU_WIDTH_DP), ViewGroup.LayoutParams.MATCH_PARENT));

		outsideView = new View(getContext());
		outsideView.setBackgroundColor(0x88000000);
		outsideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		addView(outsideView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	public void setMenuItems(ArrayList<SideNavigationItem> items) {
		menuItems = items;
		adapter.notifyDataSetChanged();
	}

	public void setRowHeight(int px) {
		rowHeight = px;
		adapter.notifyDataSetChanged();
	}

	/**
	 * @param fontName font in assets/fonts/<fontName>.ttf (Verdana when missing)
	 * @param color text colour
	 * @param textSize text size in sp
	 */
	public void setFontSpecs(String fontName, int color, int textSize) {
		typeface = loadFont(fontName);
		fontColor = color;
		fontSize = textSize;
		adapter.notifyDataSetChanged();
	}

	private Typeface loadFont(String fontName) {
		try {
			return Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName + ".ttf");
		} catch (RuntimeException e) {
			return "Verdana".equals(fontName) ? Typeface.DEFAULT : loadFont("Verdana");
		}
	}

	public void setMenuClickCallback(ISideNavigationCallback callback) {
		this.callback = callback;
	}

	/**
	 * @return true while the menu is open
	 */
	@Override
	public boolean isShown() {
		return getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		if (isShown()) {
			return;
		}
		setVisibility(View.VISIBLE);
		Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		slideIn.setDuration(ANIMATION_DURATION);
		menuList.startAnimation(slideIn);
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(ANIMATION_DURATION);
		outsideView.startAnimation(fadeIn);
	}

	public void hideMenu() {
		// Hides at once with no slide-out or fade, unlike the library, whose hideMenu animates the
		// menu and the dimmed area out as it hides them.
		setVisibility(View.GONE);
	}

	public void toggleMenu() {
		if (isShown()) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return menuItems.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = (TextView) convertView;
			if (row == null) {
				row = new TextView(getContext());
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(dp(12), 0, dp(12), 0);
				row.setCompoundDrawablePadding(dp(12));
			}
			SideNavigationItem item = menuItems.get(position);
			row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
			row.setText(item.getText());
			row.setTypeface(typeface);
			row.setTextColor(fontColor);
			row.setTextSize(fontSize);

			// The icon is scaled to two thirds of the row height (32dp for rows of free height).
			Drawable icon = item.getIcon();
			if (icon != null) {
				int size = rowHeight > 0 ? rowHeight * 2 / 3 : dp(32);
				icon.setBounds(0, 0, size, size);
			}
			row.setCompoundDrawables(icon, null, null, null);
			return row;
		}
	}
}
