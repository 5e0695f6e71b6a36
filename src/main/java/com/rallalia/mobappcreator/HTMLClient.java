/*
 * Shows the detail screen for one item of a section, built from intent extras: title, image URL,
 * HTML body, an optional map location, an event date and a video id. onCreate reads those extras,
 * builds colour strings from the app-wide config held by MainConfig, and picks a tab or side-menu
 * layout. It then shows or hides the map, calendar, video and share rows and loads the body into a
 * WebView through an asset template. The fields that onCreate fills (title, data, eventDate,
 * mapBundle, is_map, is_event, sideNavigationView) are read later by the options menu, the click
 * listeners and startCalendar, so all of those rely on onCreate having run first. onPause and
 * onResume start and stop MainConfig's transition timer, and onResume reloads the config when
 * wasInBackground is set.
 */
package com.rallalia.mobappcreator;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements ISideNavigationCallback so the side menu, used only when the menu type is "4", can
 * report item clicks back to this activity.
 */
public class HTMLClient extends SherlockActivity implements ISideNavigationCallback {

	WebView wv;

	/**
	 * Index into appState.getWs().getSections(); it picks the subtype, the background and the tab
	 * that is shown as selected.
	 */
	int section_pos;
	/**
	 * Not used for display here; it is only forwarded inside mapBundle.
	 */
	int msg_pos; 

	/**
	 * Built only when is_map is true and read by the map button, the map picture and menu item 0.
	 */
	Bundle mapBundle;

	private String title,img_url;
	/**
	 * Boxed Booleans; is_video and is_event are filled from getBoolean, which returns false when
	 * the extra is absent.
	 */
	private Boolean is_video,is_event,is_map;
	private String vidId;

	private String eventDate,extra_info,extras;

	/**
	 * These formatters are created only for events; startCalendar builds its own parser.
	 */
	private SimpleDateFormat df,month_date,day_date,year_date,time_date;

	private Drawable iconDraw,backgroundDraw;
	MainConfig appState;

	/**
	 * HTML body of the item. Video iframes are removed from it when is_video is set, and the
	 * result is also what gets shared.
	 */
	String data;

	private SideNavigationView sideNavigationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();

		title = b.getString("title");
		img_url = b.getString("img_url"); 
		is_video = b.getBoolean("isVideo");
		is_event = b.getBoolean("isEvent");
		section_pos = b.getInt("section_pos");
		msg_pos = b.getInt("msg_pos");
		eventDate = b.getString("date");
		data = b.getString("html_data");
		extra_info = b.getString("extraInfo");
		extras = b.getString("extras");
		String guid = b.getString("guid");
		
		is_map = false;

		boolean is_real_map = false;

		// The cast needs the application class to be MainConfig, which holds the parsed web
		// service config.
		appState = ((MainConfig)this.getApplicationContext());

		// get(0) is called straight away, so this list must exist and have at least one entry; a
		// null first entry means there is no location.
		ArrayList<String> full_data_lat = b.getStringArrayList("map_data_lat");

		if(full_data_lat.get(0) != null){
			is_map = true;
		}

		// Only a section whose subtype is "map" gets the map icon in the title overlay; the others
		// get the clock icon.
		if(appState.getWs().getSections().get(section_pos).getSubtype().equals("map")){
			is_real_map = true;
		}

		String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();

		// rowOpacity is a fraction held as a string, scaled to 0–255; "0.5" gives (int)127.5 =
		// 127.
		int opacity = (int)(Float.valueOf(appState.getWs().getConfig().getRowOpacity()) * 255);


		// Color.parseColor reads #AARRGGBB, so two hex digits are put in front as alpha:
		// toHexString(0x1BF) is "1bf", and substring(1) leaves "bf".
		String titleAlphaColor = "#" + Integer.toHexString(0x1BF).substring(1) +
				appState.getWs().getConfig().getTitleFontColor();

		String titleColor = "#" +
				appState.getWs().getConfig().getTitleFontColor();

		// ORing with 0x100 forces three hex digits, so dropping the first always leaves two with
		// any leading zero kept: opacity 127 gives "17f" → "7f", and 5 gives "105" → "05".
		String oddBackColor = "#" + Integer.toHexString(0x100 | opacity).substring(1) +
				appState.getWs().getConfig().getRowOddColor();

		// Same trick as above: 0x1CC → "1cc" → "cc" alpha for the title overlay background.
		String overlayBack = "#" + Integer.toHexString(0x1CC).substring(1) +
				appState.getWs().getConfig().getOverlayBackground();

		String overlayTextExtra = "#" + Integer.toHexString(0x1BF).substring(1) +
				appState.getWs().getConfig().getOverlayText();

		// No alpha prefix, so parseColor reads the six digits as a fully opaque colour.
		String overlayText = "#" +
				appState.getWs().getConfig().getOverlayText();

		// Configure action bar color scheme
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(R.string.detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The size arguments 0 and -1 are passed to Utils.makeImageURL as they stand; the drawable
		// is read from a local file rather than fetched.
		iconDraw = Utils.loadDrawableFromFile(this.getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(this.getApplicationContext(), appState ,section_pos);
		this.getWindow().setBackgroundDrawable(backgroundDraw);
		getSupportActionBar().setLogo(iconDraw);
		
		// Runs in the background with the item's guid under the key "itemID"; onCreate does not
		// wait for it.
		new AsyncEventRegister(this, "itemID", guid).execute();

		// Menu type "0" uses the tab layout. Any other type uses details_view, and only "4" also
		// sets up the side menu, so sideNavigationView stays null otherwise. onBackPressed and
		// onOptionsItemSelected check for "4" before touching it.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			setContentView(R.layout.details_view_tab);

			final TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);

			// Zero animations make the switch between tabbed screens instant.
			overridePendingTransition(0, 0);
		} else {
			setContentView(R.layout.details_view);

			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				// Change home icon
				Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				
				// Initialize side navigation
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				// The configured row height is scaled by Utils.getRelativeHeight before use; the
				// font size string is cut to an int by the cast.
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#"
						+ appState.getWs().getConfig().getMenuFontColor()), (int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
				sideNavigationView.setMenuClickCallback(this);
			}
		}

		// Both layouts must contain every id looked up from here on, since the results are used
		// without null checks.
		TextView tv = (TextView)findViewById(R.id.title);

		TextView extraTv = (TextView)findViewById(R.id.extra_info);
		LinearLayout img_footer = (LinearLayout)findViewById(R.id.img_footer);
		LinearLayout webview_back = (LinearLayout)findViewById(R.id.webview_back);

		LinearLayout date_container = (LinearLayout)findViewById(R.id.date_container);

		RelativeLayout map_container = (RelativeLayout) findViewById(R.id.map_container);

		LinearLayout  share_btn = (LinearLayout)findViewById(R.id.share_btn); 
		LinearLayout  map_btn = (LinearLayout)findViewById(R.id.map_btn); 
		LinearLayout  cal_btn = (LinearLayout)findViewById(R.id.calendar_btn); 

		//Background for back of description and date 

		webview_back.setBackgroundColor(Color.parseColor(oddBackColor));

		// Configure map elements
		if(is_map){

			ImageView map_pic = (ImageView)findViewById(R.id.map_picture);
			LinearLayout map_img_footer = (LinearLayout)findViewById(R.id.map_img_footer);

			// Static map image request: zoom 16, as wide as the display and 130 pixels high, with
			// one red marker at the first latitude and longitude; %7C is an encoded '|' separator.
			String  map_img_url ="http://maps.googleapis.com/maps/api/staticmap?zoom="+16+"&size="+appState.getDisplayWidth()+"x"+ 130 +"&maptype=roadmap&markers=color:red%7Clabel:.%7C"+full_data_lat.get(0)+","+b.getStringArrayList("map_data_lng").get(0) + "&sensor=false";

			UrlImageViewHelper.setUrlDrawable(map_pic, map_img_url, R.drawable.photo_placeholder);		

			TextView gmapTv = (TextView)findViewById(R.id.map_address);

			String  address = b.getStringArrayList("map_data_address").get(0);

			gmapTv.setText(address);
			gmapTv.setTextColor(Color.parseColor(titleAlphaColor));

			map_img_footer.setBackgroundColor(Color.parseColor(oddBackColor));


			// Map thing

			ImageView iconitoView = (ImageView)findViewById(R.id.map_iconito);

			Drawable mDrawable = getResources().getDrawable(R.drawable.ic_map);
			// MULTIPLY tints the icon with the title colour, including its alpha.
			ColorFilter cfOverlay = new PorterDuffColorFilter(Color.parseColor(titleAlphaColor), PorterDuff.Mode.MULTIPLY);

			// mutate() gives this drawable its own state, so the tint does not spread to other
			// drawables loaded from the same resource.
			mDrawable.mutate().setColorFilter(cfOverlay);
			iconitoView.setImageDrawable(mDrawable);

			//Place this shit into bundle to transmit it to map_view

			mapBundle = new Bundle();

			// Whole lists are passed on, so the map screen can show every point while this screen
			// previews only the first.
			mapBundle.putStringArrayList("map_data_address", b.getStringArrayList("map_data_address"));
			mapBundle.putStringArrayList("map_data_lat",b.getStringArrayList("map_data_lat")); 
			mapBundle.putStringArrayList("map_data_lng",b.getStringArrayList("map_data_lng"));
			mapBundle.putStringArrayList("map_data_title",b.getStringArrayList("map_data_title"));
			mapBundle.putString("title", title); 
			mapBundle.putInt("section_pos", section_pos);
			mapBundle.putInt("msg_pos", msg_pos); 

			//BUtton for map
			map_btn.setBackgroundColor(Color.parseColor(oddBackColor));
			map_btn.setClickable(true);

			map_btn.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v){
					Intent mapIntent = new Intent(HTMLClient.this,MapViewController.class);
					mapIntent.putExtras(mapBundle);
					startActivity(mapIntent);
				}	
			});

			map_pic.setClickable(true);
			map_pic.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v){
					Intent mapIntent = new Intent(HTMLClient.this,MapViewController.class);
					mapIntent.putExtras(mapBundle);
					startActivity(mapIntent);
				}	
			});


			TextView map_textTv = (TextView)findViewById(R.id.map_text);
			map_textTv.setTextColor(Color.parseColor(titleAlphaColor));

			TextView map_arrowTv = (TextView)findViewById(R.id.map_arrow);
			map_arrowTv.setTextColor(Color.parseColor(titleAlphaColor));


			ImageView map_iconitoView = (ImageView)findViewById(R.id.map_btn_iconito);

			Drawable map_mDrawable = getResources().getDrawable(R.drawable.ic_map);

			map_mDrawable.mutate().setColorFilter(cfOverlay);
			map_iconitoView.setImageDrawable(map_mDrawable);


		}

		else {

			// No location means both the preview and the map button are removed from the layout.
			map_container.setVisibility(View.GONE);
			map_btn.setVisibility(View.GONE);


		}

		if(is_event) {  	

			// little date munging to get nice date format
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Four or more M letters give the full month name in the default locale; it is
			// upper-cased below.
			month_date = new SimpleDateFormat("MMMMMMMMM");
			day_date = new SimpleDateFormat("dd");
			year_date = new SimpleDateFormat("yyyy");

			Date pubDate = null;

			try {
				pubDate = df.parse(eventDate);
			} catch (ParseException e) {
			}
			Date myDate = new Date(pubDate.getTime());

			String month_name = month_date.format(myDate);
			String year_name = year_date.format(myDate);
			String day_name = day_date.format(myDate);

			TextView yearTv = (TextView)findViewById(R.id.year);
			TextView monthTv = (TextView)findViewById(R.id.month);
			TextView dayTv = (TextView)findViewById(R.id.day);
			TextView hourTv = (TextView)findViewById(R.id.hour);


			monthTv.setBackgroundColor(Color.parseColor(oddBackColor));
			yearTv.setBackgroundColor(Color.parseColor(oddBackColor));
			dayTv.setBackgroundColor(Color.parseColor(oddBackColor));

			yearTv.setText(year_name);
			monthTv.setText(month_name.toUpperCase() );
			dayTv.setText(day_name);

			yearTv.setTextColor(Color.parseColor(titleColor));
			monthTv.setTextColor(Color.parseColor(titleColor));
			dayTv.setTextColor(Color.parseColor(titleColor));

			// extras is a flag string; the clock row appears only when it contains "-showTime-".
			if(extras.contains("-showTime-")){
				time_date = new SimpleDateFormat("HH:mm");

				String clock_name = time_date.format(myDate);

				hourTv.setText(clock_name);		

				hourTv.setBackgroundColor(Color.parseColor(oddBackColor));

				hourTv.setTextColor(Color.parseColor(titleColor));
			}

			else {

				hourTv.setVisibility(View.GONE);
			}

			// The calendar button and the date block both call startCalendar, which parses
			// eventDate again on its own.
			cal_btn.setBackgroundColor(Color.parseColor(oddBackColor));

			TextView cal_textTv = (TextView)findViewById(R.id.calendar_text);
			cal_textTv.setTextColor(Color.parseColor(titleAlphaColor));

			TextView cal_arrowTv = (TextView)findViewById(R.id.calendar_arrow);
			cal_arrowTv.setTextColor(Color.parseColor(titleAlphaColor));

			ImageView cal_iconitoView = (ImageView)findViewById(R.id.calendar_iconito);

			Drawable mDrawable = getResources().getDrawable(R.drawable.ic_calendar_mini);
			ColorFilter cfOverlay = new PorterDuffColorFilter(Color.parseColor(titleAlphaColor), PorterDuff.Mode.MULTIPLY);

			mDrawable.mutate().setColorFilter(cfOverlay);
			cal_iconitoView.setImageDrawable(mDrawable);


			cal_btn.setClickable(true);
			cal_btn.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v){
					startCalendar();
				}	
			});

			date_container.setClickable(true);
			date_container.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v){
					startCalendar();
				}	
			});        
		}

		else {

			date_container.setVisibility(View.GONE); 
			cal_btn.setVisibility(View.GONE);

		}

		// Share BUtton 
		share_btn.setBackgroundColor(Color.parseColor(oddBackColor));

		TextView share_textTv = (TextView)findViewById(R.id.share_text);
		share_textTv.setTextColor(Color.parseColor(titleAlphaColor));

		TextView share_arrowTv = (TextView)findViewById(R.id.share_arrow);
		share_arrowTv.setTextColor(Color.parseColor(titleAlphaColor));

		ImageView share_iconitoView = (ImageView)findViewById(R.id.share_iconito);

		Drawable share_mDrawable = getResources().getDrawable(R.drawable.ic_share);
		ColorFilter share_cfOverlay = new PorterDuffColorFilter(Color.parseColor(titleAlphaColor), PorterDuff.Mode.MULTIPLY);

		share_mDrawable.mutate().setColorFilter(share_cfOverlay);
		share_iconitoView.setImageDrawable(share_mDrawable);



		share_btn.setClickable(true);
		share_btn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v){
				// Shares the current data, which has its iframes removed if the item is a video.
				startActivity(createShareIntent(title,data)); 
			}	
		});




		img_footer.setBackgroundColor(Color.parseColor(overlayBack));
		tv.setText(title);

		tv.setTextColor(Color.parseColor(overlayText));

		extraTv.setText(extra_info);
		extraTv.setTextColor(Color.parseColor(overlayTextExtra));



		ImageView iv = (ImageView)findViewById(R.id.picture);

		// A null or empty image URL hides the picture instead of showing the placeholder.
		if(img_url != null && ! img_url.equals("")) {

			UrlImageViewHelper.setUrlDrawable(iv, img_url, R.drawable.photo_placeholder);
		} else {
			iv.setVisibility(View.GONE);
		}



		ImageView iconitoView = (ImageView) findViewById(R.id.iconito);


		Drawable mDrawable ;

		// The overlay icon is tinted with the extra-info colour, and it is hidden for events
		// because their date block already shows the time.
		if(is_real_map){
			mDrawable = getResources().getDrawable(R.drawable.ic_map);
		} else {
			mDrawable = getResources().getDrawable(R.drawable.ic_clock);
		}
		ColorFilter cfOverlay = new PorterDuffColorFilter(Color.parseColor(overlayTextExtra), PorterDuff.Mode.MULTIPLY);

		mDrawable.mutate().setColorFilter(cfOverlay);
		if(!is_event){
			iconitoView.setImageDrawable(mDrawable);} else {

				iconitoView.setVisibility(View.GONE);
			};





			// The play button is hidden by default in the layout and shown only for videos.
			if(is_video) {

				vidId = b.getString("videoId");

				Button btnPlay = ((Button) findViewById(R.id.play_btn));
				btnPlay.setVisibility(View.VISIBLE);

				btnPlay.setOnClickListener(new View.OnClickListener() {

					public void onClick(final View view) {
						String videoUrl  ="ytv://" + vidId;


						{
							Intent lVideoIntent = new Intent(null, Uri.parse(videoUrl), HTMLClient.this, OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						}

					};


				}
						);

				// remove iframe video embed
				data = data.replaceAll("<iframe.+?>.*?</iframe>", "");
			}


			// Reads the whole template asset into a buffer sized by available(), then closes the
			// stream. Read errors are ignored.
			byte[] buffer = null;
			try {
				InputStream is = getAssets().open("htmlBody.txt");
				int size = is.available();
				buffer = new byte[size];
				is.read(buffer);
				is.close();
			} catch (IOException e) {}


			// The bytes are decoded with the platform default charset.
			String str = new String(buffer);
			// Each placeholder in the template is replaced with a config value, and the colours
			// are inserted as bare hex digits.
			str = str.replace("__fontName__", appState.getWs().getConfig().getDescriptionFont());
			str = str.replace("__fontSize__", appState.getWs().getConfig().getDescriptionFontSize());
			str = str.replace("__fontColor__", appState.getWs().getConfig().getDescriptionFontColor());
			str = str.replace("__linkColor__", appState.getWs().getConfig().getLinkFontColor());
			str = str.replace("__bodyColor__", appState.getWs().getConfig().getRowOddColor());
			str = str.replace("__borderColor__", appState.getWs().getConfig().getBorderColor());
			// img tags are removed from the body because the item picture is shown separately
			// above it.
			str = str.replace("__htmlContent__", data.replaceAll("<img.+?>",""));

			wv = (WebView) findViewById(R.id.webview);


			// JavaScript is switched on so scripts in the template or the body can run.
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

			// A null base URL means relative links in the body have no origin to resolve against.
			wv.loadDataWithBaseURL(null,str, "text/html", "utf-8", null);

			wv.setBackgroundColor(Color.TRANSPARENT);

			// Each link the page tries to follow is handed to an external ACTION_VIEW intent, and
			// returning true stops the WebView from loading it itself.
			wv.setWebViewClient(new WebViewClient(){

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);  
					return true;

				}
			});	

			// The WebView is hidden when the body is empty once images are removed, so an
			// image-only or empty description takes no space.
			if(data.replaceAll("<img.+?>","").equals("")){

				wv.setVisibility(View.GONE);
			}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share provider gets the same intent as the share button, built from title and data
		// when the menu is created.
		getSupportMenuInflater().inflate(R.menu.share_action_provider, menu);
		MenuItem actionItem = menu.findItem(R.id.menu_item_share_action_provider_action_bar);
		ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
		// A null history file name keeps the provider from storing share history.
		actionProvider.setShareHistoryFileName(null);
		actionProvider.setShareIntent(createShareIntent(title,data));

		if(is_map){

			// The ids 0 and 1 given here are the ones onOptionsItemSelected checks, so they must
			// stay in step.
			menu.add(Menu.NONE, 0, 0, R.string.map).setIcon(R.drawable.ic_maps).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		}

		if(is_event) {

			menu.add(Menu.NONE, 1, 1, R.string.event).setIcon(R.drawable.ic_calendar).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		}


		return true;
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// Opens the chosen section through ModuleLauncher with CLEAR_TOP and then finishes, so
		// this detail screen does not stay on the back stack.
		Intent intent = new Intent(HTMLClient.this, ModuleLauncher.class);
		intent.putExtra("section_pos", itemId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// With the side menu open, Back closes it first; otherwise normal back handling finishes
		// the activity.
		if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
			sideNavigationView.hideMenu();
		} else {
			super.onBackPressed();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home toggles the side menu for type "4" and acts as Back otherwise. The later id checks
		// cannot match home, so only one branch runs, and true is returned for every item.
		if (item.getItemId() == android.R.id.home) {
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				sideNavigationView.toggleMenu();
			} else {
				onBackPressed();
			}
		}
		
		if(item.getItemId() == 0) {

			Intent mapIntent = new Intent(HTMLClient.this,MapViewController.class);
			mapIntent.putExtras(mapBundle);
			startActivity(mapIntent);

		}


		if(item.getItemId() == 1) {	
			startCalendar();
		}


		return true;	


	}

	/**
	 * Opens the calendar's edit-event screen for the item's date, with the title filled in and a
	 * length of one hour.
	 */
	private void startCalendar(){
		// android calendar event
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date pubDate = null;

		try {
			pubDate = df.parse(eventDate);
		} catch (ParseException e) {
		}

		Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(pubDate);

		final Intent intent = new Intent(Intent.ACTION_EDIT);
		// This item MIME type asks the platform's calendar app to handle the edit intent.
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("beginTime", cal.getTimeInMillis());
		// One hour is 60*60*1000 = 3,600,000 ms added to the start time.
		intent.putExtra("endTime", cal.getTimeInMillis()+60*60*1000);
		intent.putExtra("title", title);
		startActivity(intent);
	}


	@Override
	//Intercept the back-key to return to the previous page, just like the behavior of a browser
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Back first steps back through the WebView history; only when there is none does it fall
		// through to normal key handling.
		boolean ret = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()){
			wv.goBack();
		}else{
			ret = super.onKeyDown(keyCode, event);
		} 
		return ret;
	}


	/**
	 * Builds the share intent used by the button and the action bar. The title goes into both
	 * EXTRA_TITLE and EXTRA_SUBJECT.
	 */
	private Intent createShareIntent(String title, String html_data) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/html");
		shareIntent.putExtra(Intent.EXTRA_TITLE, title);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		// Html.fromHtml drops the markup, so "<b>Hi</b>" is shared as "Hi" even though the
		// declared type is text/html.
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html_data).toString());
		return shareIntent;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When MainConfig reports the app was in the background, the config is fetched again in
		// the background.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(HTMLClient.this).execute();
		}

		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with stopActivityTransitionTimer in onResume, so each pause starts the timer and
		// each resume stops it.
		appState.startActivityTransitionTimer();
	}

}
