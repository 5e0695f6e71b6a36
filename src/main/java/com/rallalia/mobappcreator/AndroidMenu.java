/*
 * Lists every configured section in the platform options menu and opens ModuleLauncher for the one
 * picked. onCreate copies each section's name and icon into parallel arrays, and the menu is
 * rebuilt from them each time it is prepared. onPause starts the app-state transition timer and
 * onResume stops it, fetching the config again after a return from the background.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.mobappcreator.app_11078_11332.R;

import java.util.ArrayList;

public class AndroidMenu extends Activity {
    private String[] icon_urls;
    private String[] icon_titles;
    private Drawable menuBackgroundDraw;
	private MainConfig appState;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// A window feature must be requested before any content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(R.drawable.background);

		appState = ((MainConfig) getApplicationContext());
	    // Replaces the resource background set just above.
	    menuBackgroundDraw = Utils.loadBackground(getApplicationContext(), appState, -1);
        getWindow().setBackgroundDrawable(menuBackgroundDraw);
    	
    	ArrayList<String> sectionTitles = new ArrayList<String>();
    	ArrayList<String> sectionIcons = new ArrayList<String>();
        for (int i = 0; i < appState.getWs().getSections().size(); i++) {
        	sectionTitles.add(appState.getWs().getSections().get(i).getName());
        	sectionIcons.add(appState.getWs().getSections().get(i).getIcon());
        }
    	
        icon_titles = new String[sectionTitles.size()];
        icon_urls = new String[sectionIcons.size()];
        // Both arrays keep the section list's indices, so menu item id i leads back to section i.
        for (int i = 0; i < sectionTitles.size(); i++) {
        	icon_titles[i] = sectionTitles.get(i);
        	icon_urls[i] = sectionIcons.get(i);
        }
        
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AndroidDefaultMenu adm = new AndroidDefaultMenu(this, menu, this.icon_urls, this.icon_titles);
        adm.buildMenu();
        return true;
    }
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared first because onCreateOptionsMenu has already added the same items.
        menu.clear();
        AndroidDefaultMenu adm = new AndroidDefaultMenu(this, menu, this.icon_urls, this.icon_titles);
        adm.buildMenu();
		return true;
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	// start module launcher activity
        int section_pos = item.getItemId();

      	// The item id is the section index that AndroidDefaultMenu assigned, passed on as
      	// section_pos.
      	Bundle bundle = new Bundle();
        bundle.putInt("section_pos", section_pos);
        Intent i = new Intent(this, ModuleLauncher.class);
        i.putExtras(bundle);
        startActivity(i);
    	return super.onMenuItemSelected(featureId, item);
    }

    @Override
  protected void onResume()
  {
  	super.onResume();
 	if (appState.wasInBackground) {
   		new AsyncConfRetrieve(this).execute();
    }
  	appState.stopActivityTransitionTimer();
  }
  @Override
  public void onPause()
  {
  	super.onPause();
  	appState.startActivityTransitionTimer();
  }
}
