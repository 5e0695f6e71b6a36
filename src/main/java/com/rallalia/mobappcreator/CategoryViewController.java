/*
 * Shows one section's categories as a pull-to-refresh list, built from a feed fetched with the
 * getCategories call and cached per section and category. onCreate reads section_id, section_pos
 * and cat_id from the intent, styles the action bar, picks a tab or plain layout (adding side
 * navigation for menu type "4"), sets up header and footer images, then starts LoadViewTask.
 * LoadViewTask fills messages from the cache or the network and builds titles, the adapter and the
 * list listeners. A pull starts GetDataTask, which replaces messages and rebuilds titles in place.
 * GetDataTask depends on titles, mAdapter and mPullRefreshListView, which LoadViewTask sets up
 * first.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;

public class CategoryViewController extends SherlockListActivity implements ISideNavigationCallback {
	
	private Drawable iconDraw;
	private Drawable backgroundDraw;
	String feedURL;
	/**
	 * Feed entries in list order; list position n (n ≥ 2) maps to messages.get(n-2).
	 */
	private List<Message> messages;
	private int section_pos;
	private MainConfig appState;
	String viewAllTitle;
	String progress_text;
	private ProgressDialog progressDialog;
	private CVCArrayAdapter mAdapter;
	/**
	 * Rows handed to the adapter as {title, thumbnail}; index 0 is always the view-all row with an
	 * empty thumbnail.
	 */
	private ArrayList<String[]> titles;
	private SideNavigationView sideNavigationView;
	private String section_id;
	private String cat_id;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Keyed by section position and category id, so each category of each section has its own
	 * cached feed.
	 */
	private ObjectCache oc;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Resources r = getResources();
		viewAllTitle = r.getString(R.string.view_all);
		
		Bundle b = this.getIntent().getExtras();
		section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");
		appState = ((MainConfig)this.getApplicationContext());
		
		//load our images and keep them saved
		iconDraw = Utils.loadDrawableFromFile(this.getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0,-1));
		backgroundDraw = Utils.loadBackgroundFromFile(this.getApplicationContext(), appState, section_pos);
		//set the background
		this.getWindow().setBackgroundDrawable(backgroundDraw);
		//set the action bar icon
		this.getSupportActionBar().setLogo(iconDraw);
		
		//oc is for caching the loaded feed
		oc = new ObjectCache();
		
		// lat and lng are sent as fixed zeros; hash, token and user id come from the shared
		// application state.
		String params = "?m=getCategories&" +
				"secID="+section_id+
				"&lat=0.000000&lng=0.000000" +
				"&catID="+cat_id+
				"&hash="+appState.getHash()+
				"&token="+appState.getWs().getConfig().getToken()+
				"&user="+appState.getUserUuid();
		
		//we'll need these in the AsyncTasks
		feedURL = MainConfig.API_URL+params;
		// Shown in the progress dialog that LoadViewTask opens while the feed loads.
		progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
		
		String title = appState.getWs().getSections().get(section_pos).getName();
		
		//set the action bar color and title
		String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		// The configured color is stored without '#', e.g. "FF0000" becomes "#FF0000"; a malformed
		// value makes parseColor throw IllegalArgumentException.
		this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		this.getSupportActionBar().setTitle(title);
		//make the action bar icon clickable
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//create the menu
        if(appState.getWs().getConfig().getMenuType().equals("0")) {
			// Menu type "0" uses the tab layout; every other type uses the plain header/footer
			// layout, and type "4" adds the side navigation below.
			setContentView(R.layout.tvc_header_footer_tab);
			
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
			
			//no animation
			overridePendingTransition(0, 0);
		} else {
			setContentView(R.layout.tvc_header_footer);
			
			//side menu
			if(appState.getWs().getConfig().getMenuType().equals("4")) {
				Utils.getHomeAndUpIndicator(this.getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) this.findViewById(R.id.side_navigation_view);
		    	sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
		    	// The row height must be an integer string, or parseInt throws
		    	// NumberFormatException.
		    	sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
		    	// The font size is parsed as a float and truncated, e.g. "14.7" becomes 14.
		    	sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#"+appState.getWs().getConfig().getMenuFontColor()), (int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
		    	sideNavigationView.setMenuClickCallback(this);
			}
		}
		
		//check for header image
		if(appState.getWs().getSections().get(section_pos).getCategoryHeader() != null && !appState.getWs().getSections().get(section_pos).getCategoryHeader().equals("")) {
			final ImageView headerImage = (ImageView) this.findViewById(R.id.header_img);
			// The configured height is in dp and converted to pixels, e.g. 50 dp at density 2.0
			// gives 100 px.
			headerImage.getLayoutParams().height=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getCategoryHeaderHeight()), r.getDisplayMetrics());
			// The pixel drawable is shown until the header image finishes downloading.
			UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getCategoryHeader(), 1, section_pos), R.drawable.pixel);
			
			if(appState.getWs().getSections().get(section_pos).getHeaderLink() != null && !appState.getWs().getSections().get(section_pos).getHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	//system level for youtube vids
	    	        	if(appState.getWs().getSections().get(section_pos).getHeaderLink().startsWith("youtube:")) {
	    	        		String[] separated = appState.getWs().getSections().get(section_pos).getHeaderLink().split(":");
	    	        		String url = "ytv://"+separated[1];
	    	        		Intent lVideoIntent = new Intent(null, Uri.parse(url),
	    	        					CategoryViewController.this, OpenYouTubePlayerActivity.class);
	    	        		startActivity(lVideoIntent);
	    	        	} else {
			                // Any other link opens in WebBrowserView, which receives it as the
			                // html_url extra.
			                Intent i = new Intent(CategoryViewController.this, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getHeaderLink());
							i.putExtras(bundle);
							startActivity(i);
	    	        	}
	                }
	            });
			}
		}
		
		//check for footer image
		if(appState.getWs().getSections().get(section_pos).getCategoryFooterImage() != null && !appState.getWs().getSections().get(section_pos).getCategoryFooterImage().equals("")) {
			final ImageView footerImage = (ImageView) this.findViewById(R.id.footer_img);
			footerImage.getLayoutParams().height=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getCategoryFooterHeight()), r.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getCategoryFooterImage(), 1, section_pos), R.drawable.photo_placeholder);
			
			if(appState.getWs().getSections().get(section_pos).getFooterLink() != null && !appState.getWs().getSections().get(section_pos).getFooterLink().equals("")) {
				footerImage.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	//system level for youtube vids
	    	        	if(appState.getWs().getSections().get(section_pos).getFooterLink().startsWith("youtube:")) {
	    	        		String[] separated = appState.getWs().getSections().get(section_pos).getFooterLink().split(":");
	    	        		String url = "ytv://"+separated[1];
	    	        		Intent lVideoIntent = new Intent(null, Uri.parse(url),
	    	        					CategoryViewController.this, OpenYouTubePlayerActivity.class);
	    	        		startActivity(lVideoIntent);
	    	        	} else {
			                Intent i = new Intent(CategoryViewController.this, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getFooterLink());
							i.putExtras(bundle);
							startActivity(i);
	    	        	}
	                }
	            });
			}
		}
		
		// Started last, because its onPostExecute looks up the list view from the layout set
		// above.
		new LoadViewTask().execute();
	}
	
	@Override
	public void onSideNavigationItemClick(int itemId) {
		// CLEAR_TOP plus finish swaps this screen for the chosen section instead of stacking
		// another activity.
		Intent intent = new Intent(this, ModuleLauncher.class);
		intent.putExtra("section_pos", itemId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		//no transition for clearing top
		overridePendingTransition(0, 0);
	    finish();
	}
	
	@Override
	public void onBackPressed() {
		    // sideNavigationView is only assigned for menu type "4", so the type check must come
		    // first to avoid touching a null view.
		    if(appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
		    	sideNavigationView.hideMenu();
		    } else {
		    	super.onBackPressed();
		    }
		}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
                case android.R.id.home:
                		// With a side menu the home icon opens or closes it; otherwise it acts
                		// like the back key.
                		if(appState.getWs().getConfig().getMenuType().equals("4")) {
            				sideNavigationView.toggleMenu();
            			} else {
            				onBackPressed();
            			}
                break;
          }
         // Returns true for every item, including ones the switch does not handle.
         return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // After a return from the background the configuration is fetched again.
        if (appState.wasInBackground) {
	    	//refresh the configuration after coming back from the background
	    	new AsyncConfRetrieve(this).execute();
	    }
        appState.stopActivityTransitionTimer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	    // Paired with stopActivityTransitionTimer in onResume; the timer runs only while no
	    // activity of the app is in front.
	    appState.startActivityTransitionTimer();
	}
	
	/**
	 * Pull-to-refresh reload: always downloads the feed without reading the cache, then overwrites
	 * the cached copy.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private List<Message> new_messages;

		@Override
		protected Void doInBackground(Void... params) {
			new_messages = Utils.loadFeed(feedURL);
			
			//resave our file
			try {
				// Same key format as LoadViewTask, e.g. section_pos 2 and cat_id "7" give
				// "cat_section_2_cat_id_7".
				oc.writeObject(getApplicationContext(), "cat_section_"+section_pos+"_cat_id_"+cat_id, new_messages);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The list and its titles change together, on the UI thread
			messages = new_messages;
			//rebuild the list titles
    		titles.clear();
	    	// titles is cleared and refilled rather than replaced, because mAdapter holds this
	    	// same list object.
	    	String [] f = {viewAllTitle, ""};
			titles.add(f);
			
			for(Message msg: messages) {
				//run through the messages to add them to the list
				String [] x = {msg.getTitle(), msg.getMediaThumb()};
				titles.add(x);
			}
			mAdapter.notifyDataSetChanged();
			// Hides the refresh header that the pull gesture opened.
			mPullRefreshListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}
	
	/**
	 * First load: shows a non-cancelable dialog, fills messages in the background, then builds the
	 * list and its listeners.
	 */
	private class LoadViewTask extends AsyncTask<Void,Integer,Void> {
		@Override
		protected void onPreExecute() {
			//initialize and display the progress dialog
			progressDialog = new ProgressDialog(CategoryViewController.this);
			progressDialog.setMessage(progress_text);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			synchronized(this) {
				//try to read from ObjectCache
				try {
					// A failed read only logs, leaving messages as it was (null on first load),
					// which then falls through to the network fetch below.
					messages = (List<Message>) oc.readObject(CategoryViewController.this.getApplicationContext(), "cat_section_"+section_pos+"_cat_id_"+cat_id);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (ClassNotFoundException e1) {
					e1.printStackTrace();
				}
				//load the feed - nothing was in the ObjectCache
				if(messages == null || messages.isEmpty()) {
					messages = Utils.loadFeed(feedURL);
					
					//resave our file
					try {
						oc.writeObject(CategoryViewController.this.getApplicationContext(), "cat_section_"+section_pos+"_cat_id_"+cat_id, messages);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// With no entries the list is still built, holding just the view-all row.
			if(messages.size() <= 0) {
				Toast.makeText(CategoryViewController.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
			}
			// Get a handle to the Pull refresh list view
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
			//set the ListView's item click listener
			mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view,int position, long id) {
					// Position 1 (the view-all row) keeps these defaults, so the next screen gets
					// an empty cat_id.
					String title = viewAllTitle;
					String cat_id = "";
					String has_more_cats = "";
					
					//View All is position 1
					if(position > 1) {
					//Pull Refresh list throws off the alignment..
						title = messages.get(position-2).getTitle();
						// Position 0 is the refresh header and position 1 the view-all row, so
						// position 3 maps to messages.get(1).
						cat_id = messages.get(position-2).getGuid();
						
						if(messages.get(position-2).getLink() != null) {
							//the link tells whether there are further cats
							has_more_cats = messages.get(position-2).getLink();
						}
					}

					//get the title of the item selected and pass it to the next activity
					Bundle b=new Bundle();
					// has_more_cats stays empty when the entry has no link.
					b.putString("title", title);
					b.putString("cat_id", cat_id);
					b.putString("has_more_cats", has_more_cats);
					b.putInt("section_pos", section_pos);
					b.putString("section_id", section_id);
					
					Intent i = new Intent(CategoryViewController.this, ModuleLauncher.class);
					i.putExtras(b);
					startActivity(i);
				}
			});
			
			// Set a listener to be invoked when the list should be refreshed.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshBase refreshView) {

					// Do work to refresh the list here.
					mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					new GetDataTask().execute();
				}
			});

			ListView actualListView = mPullRefreshListView.getRefreshableView();
			//get rid of the dividers as we have some between our list view items
			actualListView.setDivider(null);
			
	    	// Created here once; GetDataTask later clears and refills this same list.
	    	titles = new ArrayList<String[]>();
	    	//View All comes first
	    	String [] f = {viewAllTitle, ""};
			titles.add(f);
			for(Message msg: messages) {
				//run through the messages to add them to the list
				String [] x = {msg.getTitle(), msg.getMediaThumb()};
				titles.add(x);
			}
			
			mAdapter = new CVCArrayAdapter(CategoryViewController.this, titles, false);
			actualListView.setAdapter(mAdapter);
			
			//false stops the images from flickering while scrolling
			actualListView.setScrollingCacheEnabled(false);
			// Dismissed only after the adapter is attached, so the dialog covers the whole first
			// load.
			progressDialog.dismiss();
		}
	}
}
