/*
 * Shows a web page inside the app. onCreate reads html_url from the intent extras, styles the
 * action bar from the loaded configuration (icon as logo, navigation bar colour, the URL as title)
 * and loads the page in a WebView. Back walks the WebView's history before closing, and the action
 * bar's home item closes the screen. onPause starts the application's transition timer and
 * onResume stops it, first starting an AsyncConfRetrieve if the app was in the background.
 */
package com.rallalia.mobappcreator;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mobappcreator.app_11078_11332.R;

/**
 * In-app browser for header, footer and text links: loads html_url and keeps the links it follows
 * inside.
 */
public class WebBrowserView extends SherlockActivity {

	WebView wv;
	MainConfig appState;
	private Drawable iconDraw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appState = ((MainConfig) getApplicationContext());

		// section_pos may come too (TweetVC); the page does not depend on it.
		Bundle b = getIntent().getExtras();
		String weburl = b.getString("html_url");

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		getSupportActionBar().setLogo(iconDraw);
		// The configured colour is kept without the leading '#', which Color.parseColor needs: for
		// example 'A0522D' becomes '#A0522D'.
		String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(weburl);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.web_browser_view);

		wv = (WebView) findViewById(R.id.webview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Links open in this WebView, not in another browser.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Returning true tells the WebView the load is handled here, since loadUrl has
				// already started it in the same view.
				return true;
			}
		});
		wv.loadUrl(weburl);
	}

	@Override
	public void onBackPressed() {
		// Back steps through the pages visited here before leaving.
		if (wv != null && wv.canGoBack())
			wv.goBack();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every item is reported as handled, not only the home item.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is read before the timer is stopped. BackgroundTest shows it turns true when a
		// pause is not followed by a resume within the timer's delay.
		if (appState.wasInBackground)
			new AsyncConfRetrieve(this).execute();
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
	}
}
