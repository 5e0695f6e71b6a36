/*
 * Password recovery screen. It styles the action bar and logo from the app configuration, shows a
 * gray-tinted mail icon and checks the email on each click. A valid email starts postTask, which
 * sends a "loginModule_forgot" request with the email, user UUID, hash, token and login section
 * id. The task reads the JSON "status" and passes its outcome to onPostExecute through the
 * posted_ok and desc fields. onResume and onPause drive the app's background-transition timer, and
 * the section config is reloaded when the app returns from the background.
 */
package com.rallalia.mobappcreator.Login;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FormValidation;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebService;
import com.mobappcreator.app_11078_11332.R;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ForgotPassFormView extends SherlockActivity {
    private EditText mUserText;
    private ProgressDialog progressDialog;
    private MainConfig appState;
    private WebService ws;
    private String email;
    private String progress_text;
    private String section_id;
    private Boolean posted_ok = false;
    private ColorFilter cfIcons;
    private Drawable mDrawable;
    private String desc;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        appState = ((MainConfig) getApplicationContext());
        // Requests go through a new WebService built on the API URL. appState.getWs() is used only
        // to read configuration.
        ws=new WebService(MainConfig.API_URL);
        section_id=appState.getWs().getLoginVCSection().getSectionID();
        progress_text=appState.getWs().getLoginVCSection().getWaitingMessage();
        // The config stores colors without '#', so the prefix is added before parseColor.
        String navBarColor="#"+appState.getWs().getConfig().getNavigationBarColor();
        Drawable iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState,appState.getWs().getConfig().getIcon(),0,-1));
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));          
        getSupportActionBar().setTitle(R.string.forgot_password);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setLogo(iconDraw);

        setContentView(R.layout.login_form_forgot_pass_view);	
		Button btnLogin = (Button) findViewById(R.id.confirm_button);
		mUserText = (EditText) findViewById(R.id.username_edit);
        cfIcons = new PorterDuffColorFilter(Color.parseColor("#c8c7cc"),PorterDuff.Mode.SRC_ATOP);
        ImageView ivLogo=(ImageView) findViewById(R.id.logo);
        ivLogo.setImageDrawable(iconDraw);
        ImageView ivMail=(ImageView) findViewById(R.id.login_mail_img);
        mDrawable= getResources().getDrawable(R.drawable.ic_login_mail);
        // mutate() gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        mDrawable.mutate().setColorFilter(cfIcons);
        ivMail.setImageDrawable(mDrawable);        

		btnLogin.setOnClickListener(new View.OnClickListener() {

	        public void onClick(View v) {
	        	email=mUserText.getText().toString();
	            // An invalid email only shows a toast, and no request is sent.
	            if (!FormValidation.IsValidEmail(email)){
	            	Toast.makeText(ForgotPassFormView.this, R.string.wrong_email, Toast.LENGTH_LONG).show();
	            }else{
                    // The progress dialog shown in onPreExecute cannot be cancelled, so it covers
                    // the screen until the task finishes.
                    new postTask().execute();	            	
	            }
	        }
	    });
	}
	@Override
    public void onBackPressed() {      	
		super.onBackPressed();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button acts as back. The method returns true for every item, so the selection is
        // always treated as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed(); 
        }
        return true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(appState.wasInBackground){
            //if we are coming from background, reload section config
            new AsyncConfRetrieve(ForgotPassFormView.this).execute();
        }        
    
        // Resuming stops the timer that onPause started.
        appState.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer(); 
    }   
    private class postTask extends AsyncTask<Void, Integer, Void>{
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ForgotPassFormView.this);
            progressDialog.setMessage(progress_text);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false); 
            progressDialog.show();
        }            

        @Override
        protected void onProgressUpdate(Integer... values) {
            
        }

        @Override
        protected Void doInBackground(Void... theparams) {
            synchronized (this) {
                Map<String,String> params = new HashMap<String,String>();
                // desc is cleared before each request, so an earlier error text cannot be shown
                // for this one.
                desc="";
                params.put("m", "loginModule_forgot");
                params.put("email", email);
                params.put("user", appState.getUserUuid());
                params.put("hash", appState.getHash());
                params.put("token", appState.getWs().getConfig().getToken());
                params.put("secID", section_id);                
                // A null response skips parsing, and the result is the generic "could not obtain
                // data" message.
                String json = ws.webGet("",params);
                if (json!=null){
                   //got result from webservice, check result
                    JSONParser parser = new JSONParser();
                    JSONObject jsonObject=null;
                    String api_res="";
                    try {
                        
                        // Parse errors and a missing "status" are caught silently and leave
                        // api_res empty. That case also ends in the generic message.
                        jsonObject=(JSONObject)parser.parse(json);
                        api_res=jsonObject.get("status").toString();     
                    }catch (Exception e) {
                    }
                    
                    // "ok" marks success. "err" keeps the server's description to show. Any other
                    // status leaves both fields unchanged.
                    if(jsonObject!=null&&api_res.equals("ok")){
                        //API reported success
                        posted_ok=true;
                       
                    }else if(jsonObject!=null&&api_res.equals("err")){
                        desc=jsonObject.get("description").toString();
                    }

                }  
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success the confirmation toast is shown and the screen closes. On failure the
            // server description is shown if there is one, otherwise the generic message.
            progressDialog.dismiss();
            if (posted_ok){
                Toast.makeText(ForgotPassFormView.this, R.string.recovery_email_sent, Toast.LENGTH_LONG).show();
                finish();
            }else{
                if(!desc.equals("")){
                    Toast.makeText(ForgotPassFormView.this, desc, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(ForgotPassFormView.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
