/*
 * Collects free-form feedback and posts it to the API as a "postFeedback" request from a
 * background task, then reports the outcome with toasts. The confirm button copies the text into
 * feedback_txt and starts LoadViewTask. doInBackground sends the text with the app ID, device UUID
 * and an MD5 hash, then sets connected, validApp and replyText. onPostExecute reads those flags on
 * the UI thread. The activity finishes only when the JSON reply has an "ok" key, whose value is
 * shown.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mobappcreator.app_11078_11332.R;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class FeedBackView extends SherlockActivity {
	

	private EditText mBodyText;
	private ProgressDialog progressDialog;
	/**
	 * Written by doInBackground and read by onPostExecute.
	 */
	private Boolean connected = false;
	private Boolean validApp = false;
	private String replyText;
	MainConfig appState;
	private String feedback_txt;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

 	   	setContentView(R.layout.feedback_view);

        mBodyText = (EditText) findViewById(R.id.body);
        Button confirmButton = (Button) findViewById(R.id.confirm);


		//set up the action bar title and logo
		appState = ((MainConfig) this.getApplicationContext());
		String title = "Feedback";
		getSupportActionBar().setTitle(title);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setLogo(R.drawable.icon); 
	    
	    confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read on the UI thread before the task starts, so the background
				// thread only uses this string, not the view.
				feedback_txt = mBodyText.getText().toString();
 				new LoadViewTask().execute();

			}
		});

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
    
	@Override
	protected void onResume() {
	    super.onResume();
	    // Config is fetched again when appState flags a return from the background; the transition
	    // timer runs from onPause until the next onResume stops it.
	    if(appState.wasInBackground)
	        new AsyncConfRetrieve(this).execute();
		appState.stopActivityTransitionTimer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	    appState.startActivityTransitionTimer();
	}
    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   if (item.getItemId() == android.R.id.home) {
		 // Home acts as back; every item returns true.
		 onBackPressed();
	   }	 
	    return true;            
	}
	
	 private class LoadViewTask extends AsyncTask<Void, Integer, Void>{
	 		
	 		@Override
	 		protected void onPreExecute() {
	 			// Each send starts unconnected, so a retry without connection says so.
	 			connected = false;
	 			progressDialog = new ProgressDialog(FeedBackView.this);
	 			progressDialog.setMessage("Enviando feedback...");
	 			progressDialog.setCancelable(false);
	 			progressDialog.setIndeterminate(false);
	 			progressDialog.show();
	 			
	 		}
	 		@Override
	 		protected void onProgressUpdate(Integer... values) {}
	 		@Override
	 		protected Void doInBackground(Void... theparams) {
	 			String response;
	 			synchronized (this){			

					WebService webService = new WebService(MainConfig.API_URL);
		 			DeviceIdentify di = new DeviceIdentify(FeedBackView.this);

		 			Map<String,String> params = new HashMap<String, String>();
		 			params.put("m", "postFeedback");
		 			params.put("feedback", feedback_txt);

		 			// Falls back to "-1" when the config lookup throws for any reason.
		 			String appID = "-1";
		 			try{appID = appState.getWs().getConfig().getAppID();}catch(Exception e){}
		 			params.put("appID", appID);
		 			params.put("user", di.getDeviceUuid().toString());
		 			// The hash is the MD5 of "HASH " joined with the device UUID string.
		 			params.put("hash", Utils.md5("HASH" + " " + di.getDeviceUuid().toString()));
					// A null response counts as no connection, so connected stays false and no
					// parsing happens.
					response = webService.webGet("", params); 			

					if(response != null){
						connected = true;

 					try {

						JSONParser parser = new JSONParser();
						try {
							JSONObject jsonObject = (JSONObject) parser.parse(response);

							// Only the presence of "ok" counts as success; parse errors are
							// swallowed, so a malformed reply ends up as could-not-send.
							if(jsonObject.get("ok") != null){
							   replyText = jsonObject.get("ok").toString();
							   validApp = true;
							}
						} catch (Exception e) {}
						publishProgress(1);
					} catch (Exception e) {}
					}

	 			return null;
	 			} 	
	 		}
	 		
	 		@Override
	 		protected void onPostExecute(Void page) {
	 			progressDialog.dismiss();
	 			
				// When there was no response, the else branch below also shows its toast unless
				// validApp was already set.
				if(!connected)
					Toast.makeText(FeedBackView.this, R.string.connection_error, Toast.LENGTH_LONG).show();
	
				// Finishing only on success keeps the typed text on screen, so a failed send can
				// be retried.
				if(validApp){
					Toast.makeText(FeedBackView.this, replyText, Toast.LENGTH_LONG).show();
					finish();
				}else{
					Toast.makeText(FeedBackView.this, R.string.could_not_send_feedback, Toast.LENGTH_LONG).show();
				}
	 		  }  	  
	  }
}
