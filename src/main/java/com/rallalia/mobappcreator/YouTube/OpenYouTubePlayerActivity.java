/*
 * Plays a YouTube video in a full-window WebView. The video id is taken from the intent's data
 * URI, and YouTube's embed page for that id is loaded with autoplay, JavaScript and a
 * WebChromeClient. As in the other screens, onPause starts the transition timer and onResume stops
 * it, after starting an AsyncConfRetrieve if the app was in the background.
 */
package com.rallalia.mobappcreator.YouTube;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.MainConfig;

/**
 * Plays a YouTube video started as "ytv://<videoId>" by loading YouTube's embed page for that id.
 */
public class OpenYouTubePlayerActivity extends Activity {

	private MainConfig appState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		appState = ((MainConfig) getApplicationContext());

		// "ytv://abc123" gives "//abc123"; the id is what follows the slashes.
		String videoId = getIntent().getData().getEncodedSchemeSpecificPart();
		if (videoId.startsWith("//"))
			videoId = videoId.substring(2);

		WebView wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new WebChromeClient());
		// A plain WebViewClient keeps navigation inside this WebView.
		wv.setWebViewClient(new WebViewClient());
		setContentView(wv);
		wv.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
	}

	@Override
	protected void onResume() {
		super.onResume();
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
