/*
 * Builds a tab bar from the app's sections and turns tab presses into activity launches.
 * setupViews adds a tab for each of the first max_tabs sections, plus a "more" tab when further
 * sections exist, and then selects actualTab. Pressing another tab starts ModuleLauncher for that
 * section, or TabMenuList for the "more" tab. The bar is then switched back to actualTab, so the
 * current screen's tab stays selected. appState is static because the static createTabView reads
 * it, so a TabMenu must be constructed before any tab is built.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mobappcreator.app_11078_11332.R;

public class TabMenu {

    private static MainConfig appState;
    Context ctx;
    int max_tabs = 4;
    int actualTab;
    TabHost mTabHost;

    public TabMenu(Context c, MainConfig appstate, TabHost th){
        this.mTabHost = th;
        this.ctx = c;
        this.appState = appstate;
    }
    
    public void setupViews(int pos){
        mTabHost.setup();
        mTabHost.getTabWidget().setDividerDrawable( R.drawable.tab_divider );
        this.actualTab = pos;
            // With six sections, indices 0 to 3 become section tabs and index 4 adds the "more"
            // tab and stops, giving five tabs; with four or fewer sections no "more" tab is added.
            for(int i = 0; i < this.appState.getWs().getSections().size(); i++){
                if (i >= this.max_tabs){
                    addMethodTab(new TextView(ctx), ctx.getResources().getString(R.string.more),"");
                    break;
                } else {
                    addMethodTab(new TextView(ctx), this.appState.getWs().getSections().get(i).getName(), Utils.makeImageURL(this.appState, this.appState.getWs().getSections().get(i).getIcon(), 0, i));
                }
            }
            // A position past the "more" tab is clamped to it, so 6 becomes 4.
            if (this.appState.getWs().getSections().size() > this.max_tabs && this.actualTab > this.max_tabs){
                this.actualTab = this.max_tabs;
            }
            mTabHost.setCurrentTab(this.actualTab);
            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() { 
                @Override
                public void onTabChanged(String tabId) {
                    if (TabMenu.this.actualTab != TabMenu.this.mTabHost.getCurrentTab()) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("section_pos" , TabMenu.this.mTabHost.getCurrentTab());
                        Intent i = new Intent(ctx, ModuleLauncher.class);
                        i.putExtras(bundle);
                        // The "more" tab's index equals max_tabs; its replacement intent carries
                        // no section_pos.
                        if (TabMenu.this.appState.getWs().getSections().size() > TabMenu.this.max_tabs && TabMenu.this.mTabHost.getCurrentTab() == TabMenu.this.max_tabs){
                            i = new Intent(ctx, TabMenuList.class);
                        }                    
                        ctx.startActivity(i);
                    }    
                    // If this reset fires the listener again, the current tab then equals
                    // actualTab, so no second activity is started.
                    TabMenu.this.mTabHost.setCurrentTab(TabMenu.this.actualTab);
                }
            });
    }

    private void addMethodTab(View view, String tag, String iconURL) {
        View tabview = createTabView(mTabHost.getContext(), tag, iconURL);
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview)
                .setContent(new TabHost.TabContentFactory() {
                    public View createTabContent(String tag) {
                        return view;
                    }
                });
                mTabHost.addTab(tabSpec);
    }

    private static View createTabView(Context context, String text, String iconURL) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_layout, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	        tv.setText(text);
	    ImageView icon = (ImageView) view.findViewById(R.id.tabsIcon);
            // The "more" tab is built with an empty icon URL and gets the three-dot image.
            if (iconURL.equals(""))
                icon.setImageResource(R.drawable.three_blue_dot);
            else
                icon.setImageDrawable(Utils.loadImageFromFile(context, appState, iconURL));
        return view;
    }

}
