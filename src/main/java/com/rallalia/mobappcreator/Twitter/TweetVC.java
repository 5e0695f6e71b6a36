/*
 * Shows a single tweet passed in through intent extras, styled with the app's configured colors
 * and icon and the section's background. The message goes into a ClickableTextView whose link
 * clicks come back to onTextLinkClick. That method opens either WebBrowserView or TwitterVC with
 * the clicked text as a query. LoadViewTask only shows a progress dialog with the section's
 * waiting message and then dismisses it.
 */
package com.rallalia.mobappcreator.Twitter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.RoundedImageView;
import com.mobappcreator.app_11078_11332.R;

public class TweetVC extends SherlockActivity implements TextLinkClickListener {
	/**
	 * Index into the configured sections. It picks the background, title and waiting message and
	 * is passed on to the screens opened from links.
	 */
	int section_pos;
	MainConfig appState;
	private ProgressDialog progressDialog;
	private ClickableTextView messageView;
	private String progress_text;
	private Drawable iconDraw, backgroundDraw;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		Bundle b = getIntent().getExtras();
		section_pos = b.getInt("section_pos");
		String message = b.getString("message");
		String user = b.getString("user");
		String scr_name = b.getString("scr_name");
		String image_url = b.getString("image_url");
		appState = ((MainConfig) getApplicationContext());
		
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
 		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
 		getWindow().setBackgroundDrawable(backgroundDraw);
 		getSupportActionBar().setLogo(iconDraw);

		progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
		String title = appState.getWs().getSections().get(section_pos).getName();
		// Colors in the configuration are stored without the leading "#" that Color.parseColor
		// needs.
		String navBarColor = "#"+appState.getWs().getConfig().getNavigationBarColor();
		String titleColor = "#"+appState.getWs().getConfig().getTitleFontColor();
		String descColor = "#"+appState.getWs().getConfig().getDescriptionFontColor();

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Started before the view is built. onPreExecute runs on the UI thread before the
		// background step, so it can show the dialog here.
		new LoadViewTask().execute();

		messageView = new ClickableTextView(this, null);
		messageView.setOnTextLinkClickListener(this);
		messageView.gatherLinksForText(message);

		messageView.setTextColor(Color.BLACK);
		messageView.setLinkTextColor(Color.BLUE);
		messageView.setPadding(7, 7, 7, 7);

		// LinkMovementMethod is what makes taps on link spans fire. It is set only when links are
		// clickable and no such method is already in place.
		MovementMethod m = messageView.getMovementMethod();
		if ((m == null || !(m instanceof LinkMovementMethod))
				&& messageView.getLinksClickable()) {
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// The content view is set after messageView is built, because messageView is added to tweet_message
		// from this layout further down.
		setContentView(R.layout.tweet_view);
		
		TextView username = (TextView) findViewById(R.id.tweet_user);
		TextView screen_name = (TextView) findViewById(R.id.tweet_scr_name);
		username.setTextColor(Color.parseColor(descColor));
		username.setText("@"+user);
		screen_name.setTextColor(Color.parseColor(titleColor));
		screen_name.setText(scr_name);
		
		RoundedImageView image = (RoundedImageView) findViewById(R.id.tweet_logo);
		image.setCornerRadius(50f);
		UrlImageViewHelper.setUrlDrawable(image, image_url, R.drawable.pixel);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.tweet_message);
		ll.addView(messageView);
	}

	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TweetVC.this);
			progressDialog.setMessage(progress_text);
			// Not cancelable, so the user cannot dismiss it; it stays until onPostExecute.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The background step does no work, so the dialog closes as soon as the task returns
			// to the UI thread.
			synchronized (this) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onTextLinkClick(View textView, String clickedString) {
		Bundle b = new Bundle();
		b.putInt("section_pos", section_pos);
		Intent i;
		// Text starting with "http" opens WebBrowserView on that URL, and any other clicked text
		// goes to TwitterVC as twitter_query. Both intents carry section_pos.
		if (clickedString.startsWith("http")) {
			i = new Intent(this, WebBrowserView.class);
			b.putString("html_url", clickedString);
		} else {
			b.putString("twitter_query", clickedString);
			i = new Intent(this, TwitterVC.class);
		}
		i.putExtras(b);
		startActivity(i);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	this.onBackPressed();
	        break;
	    }

	    // Returns true for every item, so all menu selections count as handled. Only home does
	    // anything, and it acts as back.
	    return true;
	}
	
	 @Override
     protected void onResume() {
       super.onResume();
       
       if(appState.wasInBackground)
    	   new AsyncConfRetrieve(this).execute();
       
       // Stops the timer that onPause starts.
       appState.stopActivityTransitionTimer();
     }
  
     @Override
     public void onPause() {
             super.onPause();
             appState.startActivityTransitionTimer();
     }
}
