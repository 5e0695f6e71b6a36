/*
 * Shows one section's event feed as two pager tabs, next and past events, filled from a list of
 * Message objects. onCreate reads the section id, position and category from the intent, styles
 * the action bar from the MainConfig app config, registers the view with AsyncEventRegister and
 * picks the feed URL. LoadViewTask then loads the list from the ObjectCache entry
 * "section_<pos>_cat_<cat>", downloading and caching it when needed. On the UI thread it picks a
 * layout by menu type and binds EventFragmentAdapter to the pager and indicator. refreshMessages
 * and refreshAdapter redo the fetch and rebind through the same cache key and fields.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.mobappcreator.app_11078_11332.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.util.List;

import org.developerworks.android.Message;

public class EventViewController extends SherlockFragmentActivity  implements ISideNavigationCallback{
	
     /**
      * mPager, tabpageAdapter and mIndicator stay null until LoadViewTask.onPostExecute assigns
      * them, so refreshAdapter must only run after that.
      */
     ViewPager mPager;
     EventFragmentAdapter tabpageAdapter;
     PageIndicator mIndicator;
     /**
      * Only assigned when the menu type is "4"; onBackPressed and onOptionsItemSelected test the
      * same type before touching it.
      */
     private SideNavigationView sideNavigationView;
	
	MainConfig appState;
	private String[] tab_titles;
	String feedURL;
	private ProgressDialog progressDialog;
	int section_pos;
	private String cat_id;
	private ObjectCache oc;
	/**
	 * Written in doInBackground or refreshMessages and read in onPostExecute and refreshAdapter.
	 */
	private List<Message> messages;
	 String progress_text ;
	 private Drawable  iconDraw, backgroundDraw;

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        

			// The array order fixes the tab order: index 0 is next events and index 1 is past
			// events, and its length of 2 becomes the adapter count.
			tab_titles = new String[] {getResources().getString(R.string.next_events),
					getResources().getString(R.string.past_events)};
			
			// The extras must carry section_id, section_pos and cat_id; section_pos then indexes
			// appState's section list in several places.
			Bundle b = getIntent().getExtras();
			String section_id = b.getString("section_id");
			section_pos = b.getInt("section_pos");
			cat_id = b.getString("cat_id");

			appState = ((MainConfig) this.getApplicationContext());
			
			iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
			backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);  
			getWindow().setBackgroundDrawable(backgroundDraw); 
		    getSupportActionBar().setLogo(iconDraw); 
		    
		    oc = new ObjectCache();

		    AsyncEventRegister eventRegister = new AsyncEventRegister(EventViewController.this, "sectionID", section_id);
		    eventRegister.execute();


			// For example, section "12" and category "3" give
			// "?m=getFeed&secID=12&lat=0.000000&lng=0.000000&catID=3&token=…", with the
			// coordinates always zero.
			String params = "?m=getFeed&secID=" + section_id + 
					"&lat=0.000000&lng=0.000000&catID="  + cat_id + 
					"&token=" + appState.getWs().getConfig().getToken() +
					"&user=" + appState.getUserUuid() + "&hash=" + appState.getHash();
					
			// Only the exact string "1" selects the section's external feed; any other value uses
			// the API URL with the params above.
			if(appState.getWs().getSections().get(section_pos).getUseURLFeed().equals("1"))
				feedURL= appState.getWs().getSections().get(section_pos).getUrlExternalFeed();
			else
				feedURL = MainConfig.API_URL + params;	
			
			progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
			String title = appState.getWs().getSections().get(section_pos).getName();
			// The config colour has no leading '#', which Color.parseColor needs; a malformed
			// value makes parseColor throw IllegalArgumentException.
			String navBarColor = "#"+ appState.getWs().getConfig().getNavigationBarColor();

			 getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
			 getSupportActionBar().setTitle(title);
		     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			 // Started last so that progress_text and feedURL are set before onPreExecute and
			 // doInBackground read them.
			 new LoadViewTask().execute();
	  
	 }
	 
	  /**
	   * Always fetches from the network, skipping the cache read, and overwrites the cached list
	   * that LoadViewTask reads; if the write fails, only the in-memory list is updated.
	   */
	  public void refreshMessages(){ 
		  messages = Utils.loadFeed(feedURL);   		  
		  try {
			  oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, messages);
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	  }
	  
	  /**
	   * Rebinds only for a non-empty list, so an empty fetch leaves the previous pages showing;
	   * messages must not be null here.
	   */
	  public void refreshAdapter(){
  		  if(messages.size() > 0){  
  		 //refresh the tabpager adapter data
  	        tabpageAdapter.setData( tab_titles, messages);
  	        tabpageAdapter.setCount(tab_titles.length);
  	        tabpageAdapter.notifyDataSetChanged();
  	        
  	        // The indicator and pager are refreshed after the adapter so the tab labels and pages
  	        // follow the new data.
  	        mIndicator.notifyDataSetChanged(); 
  	        mPager.invalidate();
  		  }
	  }
  
		@Override
		public void onSideNavigationItemClick(int itemId) {
			// Relaunches through ModuleLauncher with the chosen item index as section_pos;
			// CLEAR_TOP plus finish() remove this screen, and overridePendingTransition(0, 0)
			// turns off the animation.
			Intent i = new Intent(EventViewController.this, ModuleLauncher.class);
			i.putExtra("section_pos", itemId);		
		    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			overridePendingTransition(0, 0);
			finish();
			
		}
		
		@Override
		public void onBackPressed() {
			  // Under menu type "4", back first closes an open side menu; otherwise it does the
			  // normal back.
			  if(appState.getWs().getConfig()
					  .getMenuType().equals("4") 
					  	&& sideNavigationView.isShown()){
				  sideNavigationView.hideMenu();	
			 }else{
		   	     super.onBackPressed();
		     }
		}
		

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		   // Home toggles the side menu under type "4" and acts as back otherwise; every item
		   // returns true.
		   if (item.getItemId() == android.R.id.home) {
			 if(appState.getWs().getConfig().getMenuType().equals("4"))
				 sideNavigationView.toggleMenu();
			 else
				 onBackPressed();
		   }	 
		    return true;            
		}
	  	
		@Override
		protected void onResume() {
		    super.onResume();
		    // Config is fetched again when appState flags a return from the background; the
		    // transition timer runs from onPause until the next onResume stops it.
		    if(appState.wasInBackground)
		        new AsyncConfRetrieve(this).execute();
			appState.stopActivityTransitionTimer();
		}
		
		@Override
		public void onPause() {
			super.onPause();
		    appState.startActivityTransitionTimer();
		}

 private class LoadViewTask extends AsyncTask<Void, Integer, Void>{
 		
 		@Override
 		protected void onPreExecute() {
 			// Not cancelable, so it stays until the dismiss at the end of onPostExecute.
 			progressDialog = new ProgressDialog(EventViewController.this);
 			progressDialog.setMessage(progress_text);
 			progressDialog.setCancelable(false);
 			progressDialog.setIndeterminate(false);
 			progressDialog.show();
 			
 		}
 		@Override
 		protected void onProgressUpdate(Integer... values) {}
 		@Override
 		protected Void doInBackground(Void... params) {
 			synchronized (this){
 				
				try {
				    // If the read throws, messages keeps its earlier value, null on a first run,
				    // and the check below falls through to the network.
				    messages = (List<Message>)oc.readObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id);
				} catch (IOException e) {
				    e.printStackTrace();
				} catch (ClassNotFoundException e) {
				    e.printStackTrace();
				}
				// The network is hit when no cached list could be read or the cached list is
				// empty; any other cached list is shown as is.
				if(messages == null || messages.isEmpty()){
					messages = Utils.loadFeed(feedURL);   		  
					try {
						// An empty fetch is cached too, but an empty cached list triggers a new
						// fetch next time.
						oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, messages);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
	
 			return null;
 			} 	
 		}
 		
 		@Override
 		protected void onPostExecute(Void page) {
 			   			
  		  // The toast only warns; the pager is still built, with an empty list.
  		  if(messages.size() <= 0)
  			  Toast.makeText(EventViewController.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
  		  
 		   // Menu type "0" uses the tab layout with TabMenu; every other type uses event_view,
 		   // adding the side menu under "4".
 		   if(appState.getWs().getConfig().getMenuType().equals("0")){
 	          setContentView(R.layout.event_view_tab);
 	          TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
 	          TabMenu tbm =  new TabMenu(EventViewController.this,  appState,mTabHost);
 	          tbm.setupViews(section_pos);  		   		 	
 	          overridePendingTransition(0, 0);

 		   }else{
 			  setContentView(R.layout.event_view);
 			  if(appState.getWs().getConfig().getMenuType().equals("4")){
 		        	Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);  
 		        	sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);  					    		        	
 					sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
 				    // The row height string is parsed to int and scaled; the font size is parsed
 				    // as a float and truncated, so "14.7" becomes 14.
 				    sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
 				    sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()), (int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
 					sideNavigationView.setMenuClickCallback(EventViewController.this);  					 	
   		   		}
 		   		
 		   }

            // Looked up after setContentView, so both layouts must contain the pager and indicator
            // ids.
            mPager = (ViewPager)findViewById(R.id.pager);
            mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
                  
 	          //initialise the tabpager adapter
 	          tabpageAdapter = new EventFragmentAdapter(getSupportFragmentManager(), tab_titles, messages, section_pos);
 	          //set the adapter
 	          mPager.setAdapter(tabpageAdapter);	  	      

 	        //set the indicator for the tabpager adapter
 	        mIndicator.setViewPager(mPager);
 	        // Dismissed only after the pager and indicator are bound.
 	        progressDialog.dismiss();
 		}	
 }
	  
	  
}
