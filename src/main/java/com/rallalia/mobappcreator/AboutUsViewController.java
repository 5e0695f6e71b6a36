/*
 * Shows one app section as HTML in a WebView, styled from the shared MainConfig application state.
 * onCreate reads section_pos from the launching intent and looks up that section's icon,
 * background, colours, title and Base64-encoded HTML body. The menu type picks the layout: "0"
 * builds tabs through TabMenu, and the other values use the plain layout, with "4" adding a side
 * navigation drawer. The home button and the back key both act on that drawer. Links in the page
 * go to an ACTION_VIEW intent, and the pause/resume pair drives MainConfig's transition timer.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.mobappcreator.app_11078_11332.R;

import java.io.UnsupportedEncodingException;

public class AboutUsViewController extends SherlockActivity implements ISideNavigationCallback {

	MainConfig appState;
	String progress_text;
	int section_pos;
	private ProgressDialog progressDialog;
	WebView wv;
	private Drawable iconDraw, backgroundDraw;
	private SideNavigationView sideNavigationView;
	private String title;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	    // The intent must carry extras holding "section_pos", and the value indexes getSections()
	    // throughout this activity.
	    section_pos = getIntent().getExtras().getInt("section_pos");
	    appState = ((MainConfig) getApplicationContext());
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);

		// Logs the section ID through an asynchronous task, so the rest of onCreate does not wait
		// for it.
		new AsyncEventRegister(this, "sectionID", appState.getWs().getSections().get(section_pos).getSectionID()).execute();	
		getWindow().setBackgroundDrawable(backgroundDraw);
		getSupportActionBar().setLogo(iconDraw);
		// Menu types are compared as strings, so a numeric config value must still arrive as text
		// such as "0" or "4".
		if (appState.getWs().getConfig().getMenuType().equals("0")){//Tab
			
			setContentView(R.layout.about_us_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
			overridePendingTransition(0,0);
	    }else{
	    	setContentView(R.layout.about_us);
	    	// sideNavigationView is assigned only in this branch, which is why onBackPressed and
	    	// onOptionsItemSelected touch it only behind the same "4" check.
	    	if(appState.getWs().getConfig().getMenuType().equals("4")){
	    		Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
	    		sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
	    		sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
	    		// The configured row height must be an integer string, because Integer.parseInt
	    		// throws NumberFormatException on anything else.
	    		sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1)); 
	    		// Colours are stored without '#', so one is prefixed before parsing; the font size
	    		// is parsed as a float and truncated, so "14.7" becomes 14.
	    		sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#"+ appState.getWs().getConfig().getMenuFontColor()), (int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
	    		sideNavigationView.setMenuClickCallback(this);
	    	}
	    }
	    
		// progress_text must be set before LoadViewTask runs, because its onPreExecute reads it
		// for the dialog message.
		progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
		String data = appState.getWs().getSections().get(section_pos).getHtmlBody();
		String appName = appState.getWs().getConfig().getAppName();
		String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		title =  appState.getWs().getSections().get(section_pos).getName();
		String titleColor = "#" + appState.getWs().getConfig().getTitleFontColor();
		TextView textView = (TextView) findViewById(R.id.label);
	    textView.setTextColor(Color.parseColor(titleColor));
	    textView.setText(appName);
	    ImageView imageView = (ImageView) findViewById(R.id.logo);
	    imageView.setImageDrawable(Utils.loadImageFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1)));

	    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
	    getSupportActionBar().setTitle(title);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
		wv = (WebView) findViewById(R.id.webview);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.setBackgroundColor(Color.TRANSPARENT);
		// The section body is stored Base64-encoded; it is decoded to bytes and then read as UTF-8
		// text, and if that encoding is refused, data keeps the undecoded string.
		byte[] bytes = Base64.decode(data, Base64.DEFAULT);
		try {
			data = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		// With a null base URL, the HTML loads without a base for resolving relative links.
		wv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
		// Links open in an external viewer instead of inside the WebView
		wv.setWebViewClient(new WebViewClient(){	
	    	
	        // Returning true stops the WebView from loading the URL itself once the external
	        // viewer has been started.
	        public boolean shouldOverrideUrlLoading(WebView view, String url){
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(Uri.parse(url));
	            startActivity(i);
	            return true;
	        }
	        
	    });
		// Shows the non-cancelable progress dialog, which stays up until the task reaches
		// onPostExecute.
		new LoadViewTask().execute();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MainConfig appState = ((MainConfig) getApplicationContext());
		
		// Each button is added only when its section flag is exactly "1"; the item ids 0 and 1 are
		// the ones onOptionsItemSelected matches.
		if(appState.getWs().getSections().get(section_pos).getShowFeedbackButton().equals("1"))
			menu.add(Menu.NONE, 0, 0, "Feedback")
	    	.setIcon(R.drawable.ic_feedback)
	    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		if(appState.getWs().getSections().get(section_pos).getShowReviewButton().equals("1"))
			menu.add(Menu.NONE, 1, 1, "Review")
        		.setIcon(R.drawable.ic_review)
        		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// The clicked item id is passed on as the new section_pos. CLEAR_TOP together with
		// finish() keeps this screen from staying behind the launched section.
		Intent intent = new Intent(AboutUsViewController.this, ModuleLauncher.class);
		intent.putExtra("section_pos", itemId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0,0);
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// With the drawer menu, back first closes an open drawer and leaves the activity only when
		// the drawer is already hidden.
		if (appState.getWs().getConfig().getMenuType().equals("4")){
			if(sideNavigationView.isShown()){
				sideNavigationView.hideMenu();
			}else{
				super.onBackPressed();
			}
		}else{
			super.onBackPressed();
		}	
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The id checks do not return early, and the method returns true for every item, including
		// ones it does not match.
		if (item.getItemId() == android.R.id.home){
			if (appState.getWs().getConfig().getMenuType().equals("4")){
				sideNavigationView.toggleMenu();
			}else{
				onBackPressed();
			}
		}
		if (item.getItemId() == 0) {
			Intent i = new Intent(AboutUsViewController.this, FeedBackView.class);
			startActivity(i);
	    	
	    }
		// Item 1 (Review) opens the same FeedBackView screen as item 0.
		if (item.getItemId() == 1) {
			Intent i = new Intent(AboutUsViewController.this, FeedBackView.class);
			startActivity(i);
	    	
	    }
        return true;
    }
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
        	wv.goBack();
        	return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * The dialog is created and shown on the UI thread before the task starts. The background step
	 * only enters an empty synchronized block and returns null, so onPostExecute dismisses the
	 * dialog right after that round trip.
	 */
	private class LoadViewTask extends AsyncTask<Void, Integer, Void>
	{

		//Before running code in separate thread
		@Override
		protected void onPreExecute(){
			progressDialog = new ProgressDialog(AboutUsViewController.this);
			progressDialog.setMessage(progress_text);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}
		
		//The code to be executed in a background thread.
		@Override
		protected Void doInBackground(Void... params)
		{
			synchronized (this)
			{
			}
			return null;
		}
		 
		//Update the progress
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			
		}
		 
		//after executing the code in the thread
		@Override
		protected void onPostExecute(Void result)
		{
			//close the progress dialog
			progressDialog.dismiss();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(appState.wasInBackground)
	    {
			// When MainConfig's wasInBackground flag is set on resume, the configuration is
			// fetched again through AsyncConfRetrieve.
			new AsyncConfRetrieve(this).execute();
	    }

	    // Pairs with startActivityTransitionTimer in onPause.
	    appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
	}
}
