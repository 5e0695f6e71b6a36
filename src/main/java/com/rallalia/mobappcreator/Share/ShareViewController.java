/*
 * Entry screen of the share section. It lists two options, Facebook and contacts, and opens the
 * matching activity with this section's extras. onCreate records a visit event for the section and
 * themes the action bar and window from MainConfig. It sets up a tab or side menu by menu type and
 * builds [title, icon] pairs for a ShareMenuAdapter. Back, home and side-menu handling and the
 * resume and pause timer calls follow the same pattern as the Facebook friends screen.
 */
package com.rallalia.mobappcreator.Share;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.mobappcreator.app_11078_11332.R;

import java.util.ArrayList;

public class ShareViewController extends SherlockActivity implements ISideNavigationCallback{
	private Drawable backgroundDraw;
	String progress_text;
	private String[] _icons,_titles;
	private int section_pos;
	private String section_id;
	private MainConfig appState;
    private Drawable iconDraw;
    private ArrayList<String[]> titles;
    private SideNavigationView sideNavigationView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        // The launching intent must carry extras with section_id and section_pos, and both are
        // passed on to the chosen option.
        Bundle b=getIntent().getExtras();
        section_id=b.getString("section_id");
        section_pos=b.getInt("section_pos");
        
        appState = ((MainConfig)getApplicationContext());
		
		// _titles and _icons are parallel by index. A new option needs an entry in both arrays and
		// a matching title check in the click listener.
		this._titles=new String[]{"Facebook","Contactos"};
		// Raw drawable resource ids, parsed back by ShareMenuAdapter
		this._icons=new String[]{"2130837698","2130837695"};
		
		// Registers a "sectionID" event for this section's id in the background.
		new AsyncEventRegister(this,"sectionID",section_id).execute();
        
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState,
        		Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(),0,-1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),appState,section_pos);
        getWindow().setBackgroundDrawable(backgroundDraw);
        getSupportActionBar().setLogo(iconDraw);
		
		progress_text=appState.getWs()
				.getSections().get(section_pos).getWaitingMessage();
		
		String title=appState.getWs().getSections().get(section_pos).getName();
		String navBarColor="#"+appState.getWs().getConfig().getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Menu type "0" uses the tab layout, and any other type uses the plain one. Only "4"
        // creates sideNavigationView, which later code guards by testing the type again.
        if(appState.getWs().getConfig().getMenuType().equals("0")){
        	setContentView(R.layout.share_view_tab);
            TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);			
			overridePendingTransition(0, 0);
        } else {
        	setContentView(R.layout.share_view);
        	if(appState.getWs().getConfig().getMenuType().equals("4")){
        		Utils.getHomeAndUpIndicator(
        				getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
        		sideNavigationView = (SideNavigationView)findViewById(R.id.side_navigation_view);
        		sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
        		sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, 
        				Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()),1));
        		sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), 
        				Color.parseColor("#"+appState.getWs().getConfig().getMenuFontColor()), 
        				(int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
        		sideNavigationView.setMenuClickCallback(this); 
        	}
        }
                
        // Pairs each title with the icon at the same index, as [name, id text], the shape
        // ShareMenuAdapter reads.
        titles = new ArrayList<String[]>();
		for(int i=0;i<_titles.length;i++){
			String[] x=new String[]{_titles[i],_icons[i]};
			titles.add(x);
		}
		
        ListView lv = (ListView) findViewById(R.id.iconContainer);
        lv.setAdapter(new ShareMenuAdapter(this, appState, titles));
        lv.setDivider(null);
        lv.setDividerHeight(2);            

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Bundle b=new Bundle();
				b.putInt("section_pos", section_pos);
				b.putString("section_id", section_id);
				Intent i=null;
				// The target is chosen by the title text at the clicked position rather than by
				// the position itself. The same section_pos and section_id go in the extras that
				// the child activity reads in onCreate.
				if(_titles[position].equals("Facebook")){
					i = new Intent(ShareViewController.this,FBViewController.class);
				} else if(_titles[position].equals("Contactos")){
					i = new Intent(ShareViewController.this,ContactsViewController.class);
				}
				i.putExtras(b);
				startActivity(i);
			}
		});

	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// Opens the chosen section through ModuleLauncher with CLEAR_TOP and no animation, then
		// finishes this screen.
		Intent intent = new Intent(this, ModuleLauncher.class);
		intent.putExtra("section_pos", itemId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
    
    @Override
    public void onBackPressed() {    
    	// Testing the menu type first keeps sideNavigationView from being read when it was never
    	// created.
    	if(appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()){
    		sideNavigationView.hideMenu();
    	} else {
    		super.onBackPressed();
    	}
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Home toggles the side menu for menu type "4" and otherwise acts as back. Every item
		// reports itself handled.
		switch (item.getItemId()){
		case android.R.id.home:
			if(appState.getWs().getConfig().getMenuType().equals("4")){
				sideNavigationView.toggleMenu();
			} else {
				onBackPressed();
			}
			break;
		default:
			break;
		}
		return true;
	}
    
    @Override
	protected void onResume() {
        super.onResume();
        // If MainConfig marks the app as having been in the background, the configuration is
        // fetched again. The transition timer started in onPause is then stopped.
        if(appState.wasInBackground){
        	new AsyncConfRetrieve(this).execute();
        }
        appState.stopActivityTransitionTimer();
    }
	
	@Override 
	public void onPause() { 
	    super.onPause(); 
	    appState.startActivityTransitionTimer(); 
	}

}
