/*
 * Shows one configured section of the app in a WebView, chosen by the "section_pos" extra, and
 * builds the chrome around it from the shared configuration held by the application object. A
 * non-empty "html_url" extra is loaded directly behind a progress dialog. Otherwise the Base64
 * "html_data" extra is decoded and placed into the htmlBody.txt asset template. Menu type "0"
 * gives a tab layout and "4" a side navigation drawer, and the optional header and footer images
 * open a video player or a browser when tapped. onPause and onResume start and stop the
 * application's transition timer, and onResume reloads the configuration when the app was in the
 * background.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class WebViewController extends SherlockActivity implements ISideNavigationCallback {

	/**
	 * Web content view; it is assigned in onCreate and read by onKeyDown for back navigation
	 * through its history.
	 */
	WebView wv;
	MainConfig appState;
	
	private ProgressDialog progressDialog;
	/**
	 * Base64 HTML passed in by the caller; onCreate replaces it with the decoded UTF-8 text before
	 * it goes into the template.
	 */
	private String data;
	private String weburl;
    private Drawable iconDraw;
    /**
     * Index into the configured sections list, used for this screen's title, header, footer and
     * settings, and for the tab selection.
     */
    int section_pos;
    
    /**
     * Assigned only when the menu type is "4", so every use is guarded by that same check.
     */
    private SideNavigationView sideNavigationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application object doubles as the shared configuration holder for all screens.
		appState = ((MainConfig)getApplicationContext());

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState,Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		getSupportActionBar().setLogo(iconDraw);
				
		Bundle b = getIntent().getExtras();
		section_pos = b.getInt("section_pos");
		data = b.getString("html_data");
		weburl = b.getString("html_url");

		// The dialog exists only in URL mode, and the onPageFinished handler that dismisses it is
		// installed under the same condition.
		if (weburl!=null && !weburl.equals("")){
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(appState.getWs().getSections().get(section_pos).getWaitingMessage());
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		// Tabbed layout; overridePendingTransition(0, 0) makes switching between tab screens
		// happen without an animation.
		if (appState.getWs().getConfig().getMenuType().equals("0")){
			setContentView(R.layout.htmlclient_tab);

			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);

			TabMenu tbm = new TabMenu(this,appState,mTabHost);
			tbm.setupViews(section_pos);

			overridePendingTransition(0, 0);
		} else {
			setContentView(R.layout.htmlclient);
			
			if (appState.getWs().getConfig().getMenuType().equals("4")){
                Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				// The configured row height is parsed as an integer and scaled through
				// Utils.getRelativeHeight before reaching the drawer.
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()),1));
				// Colours are stored without the leading "#", so it is added before parsing, and
				// the font size is parsed as a float and truncated, so "14.7" becomes 14.
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#"+appState.getWs().getConfig().getMenuFontColor()), (int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
				sideNavigationView.setMenuClickCallback(this);
			}
		}
		
        ImageView iv = (ImageView) findViewById(R.id.picture);
		TextView tv = (TextView) findViewById(R.id.title);
		// Both layouts carry a picture and title view that this screen hides; the action bar shows
		// the title instead.
		tv.setVisibility(View.GONE);
		iv.setVisibility(View.GONE);

		String title = appState.getWs().getSections().get(section_pos).getName();

		String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Resources r = getResources();
		
		// A header image is set up only when the section has a non-empty header path, and a tap
		// listener only when it also has a non-empty link.
		if(appState.getWs().getSections().get(section_pos).getHeader()!=null && !appState.getWs().getSections().get(section_pos).getHeader().equals("")){
			ImageView headerImage = (ImageView) findViewById(R.id.header_img);
			// Header height is configured in dp and converted to pixels, so "50" on a screen with
			// density 2.0 becomes 100 px.
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getHeaderHeight()), r.getDisplayMetrics());
			headerImage.getLayoutParams().height = height;
			UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getHeader(), 1, section_pos), R.drawable.pixel);
			
			if(appState.getWs().getSections().get(section_pos).getHeaderLink()!=null){
				if (!appState.getWs().getSections().get(section_pos).getHeaderLink().equals("")) {
					headerImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A link of the form "youtube:ID" opens the in-app player; any other
							// link opens in WebBrowserView.
							if (appState.getWs().getSections().get(section_pos).getHeaderLink().startsWith("youtube:")) {
								
								String[] separated = appState.getWs().getSections().get(section_pos).getHeaderLink().split(":");

								String url = "ytv://" + separated[1];
								Intent lVideoIntent = new Intent(null, Uri.parse(url), WebViewController.this, OpenYouTubePlayerActivity.class);
								startActivity(lVideoIntent);
							} else {
								Intent i = new Intent(WebViewController.this, WebBrowserView.class);
								Bundle bundle = new Bundle();
								bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getHeaderLink());
								i.putExtras(bundle);
								startActivity(i);								
							}
						}
					});
				}				
			}
		}
		
		// The footer follows the same steps as the header, using the footer image, height and
		// link.
		if(appState.getWs().getSections().get(section_pos).getFooter()!=null && !appState.getWs().getSections().get(section_pos).getFooter().equals("")){
			ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getFooterHeight()), r.getDisplayMetrics());
			footerImage.getLayoutParams().height = height;
			UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getFooter(), 1, section_pos), R.drawable.pixel);
			
			if(appState.getWs().getSections().get(section_pos).getFooterLink()!=null){
				if (!appState.getWs().getSections().get(section_pos).getFooterLink().equals("")) {
					footerImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (appState.getWs().getSections().get(section_pos).getFooterLink().startsWith("youtube:")) {
								String[] separated = appState.getWs().getSections().get(section_pos).getFooterLink().split(":");
								String url = "ytv://" + separated[1];
								Intent lVideoIntent = new Intent(null, Uri.parse(url), WebViewController.this, OpenYouTubePlayerActivity.class);
								startActivity(lVideoIntent);
							} else {
								Intent i = new Intent(WebViewController.this, WebBrowserView.class);
								Bundle bundle = new Bundle();
								bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getFooterLink());
								i.putExtras(bundle);
								startActivity(i);								
							}
						}
					});
				}				
			}
		}

		wv = (WebView) findViewById(R.id.webview);
		
		// The default client keeps page navigation inside this WebView; each mode below replaces
		// it with its own client.
		wv.setWebViewClient(new WebViewClient());
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		
		// With "1", the wide viewport and overview mode zoom the page out to fit the screen width.
		if (appState.getWs().getSections().get(section_pos).getScalesPageToFit().equals("1")){
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setUseWideViewPort(true);
		}
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		if (weburl!=null && !weburl.equals("")) {
			wv.loadUrl(weburl);
			// After each page finishes, a script hides the first element with class "aclb" and the
			// element with id "u_0_c", then the progress dialog is dismissed.
			wv.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					// Hide some page elements once the page has loaded
					wv.loadUrl("javascript:(function() { document.getElementsByClassName('aclb')[0].style.display = 'none';document.getElementById('u_0_c').style.display = 'none';})()");
					if (!weburl.equals("")) {
						progressDialog.dismiss();
					}
				}
			});
		} else {

			// Inline HTML mode: the content arrives Base64 encoded and is decoded to UTF-8 text.
			final byte[] bytes = Base64.decode(data, Base64.DEFAULT);

			try {
				data = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}

			byte[] buffer = null;
			try {
				// The template is read in one call sized by available(), which relies on the asset
				// stream reporting its full length.
				InputStream is = getAssets().open("htmlBody.txt");
				int size = is.available();
				buffer = new byte[size];
				is.read(buffer);
				is.close();
			} catch (IOException e) {
			}

			// Fill the HTML template with the configured styles and content
			String str = new String(buffer);
			// Each "__name__" placeholder in the template is replaced with the matching
			// configuration value, and the body colour is always transparent.
			str = str.replace("__fontName__",appState.getWs().getConfig().getDescriptionFont());
			str = str.replace("__fontSize__",appState.getWs().getConfig().getDescriptionFontSize());
			str = str.replace("__fontColor__",appState.getWs().getConfig().getDescriptionFontColor());
			str = str.replace("__linkColor__",appState.getWs().getConfig().getLinkFontColor());
			str = str.replace("__bodyColor__","transparent");
			str = str.replace("__borderColor__",appState.getWs().getConfig().getBorderColor());
			// The content is inserted last, so placeholder names that appear in the content itself
			// are left unchanged.
			str = str.replace("__htmlContent__", data);

			wv.setWebViewClient(new WebViewClient() {				   

	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            	Intent i = new Intent(Intent.ACTION_VIEW);
	                i.setData(Uri.parse(url));
	                startActivity(i);
	                return true;
	            }
	         });

			// With a null base URL, the page is loaded as UTF-8 HTML text.
			wv.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);

			// Together with the transparent body colour, this lets the layout background show
			// through the content.
			wv.setBackgroundColor(Color.TRANSPARENT);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's page history and leaves the screen only when
		// there is no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		Intent intent = new Intent(this,ModuleLauncher.class);
		intent.putExtra("section_pos", itemId);
		// CLEAR_TOP combined with finish() means the chosen section replaces this screen rather
		// than stacking on top of it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();		
	}
	
	@Override
	public void onBackPressed() {
		// The menu-type check comes first and short-circuits, so sideNavigationView is only read
		// when it was assigned.
		if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()){
			sideNavigationView.hideMenu();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
		        // With the drawer menu the home icon toggles the drawer; otherwise it acts like
		        // Back. The method returns true for every item.
		        if (appState.getWs().getConfig().getMenuType().equals("4")){
		        	sideNavigationView.toggleMenu();
		        } else {
		        	onBackPressed();
		        }
				break;
		}
		return true;
	}	
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // Coming back from the background triggers a configuration reload before the timer is
	    // stopped.
	    if (appState.wasInBackground) {
	    	new AsyncConfRetrieve(this).execute();
	    }
	    
	    appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // Starts the application's transition timer, which the next screen's onResume stops.
	    appState.startActivityTransitionTimer();
	}	
	
}
