/*
 * Builds a login screen from the configuration held by MainConfig: the action bar takes the
 * navigation bar colour, the login section's name and the app icon. LoadFeedTask loads that
 * section's feed, and its images fill a pager that is made visible only when the feed has items.
 * On submit, the e-mail format is checked locally, then postTask sends the credentials with the
 * app token, user uuid and hash. An "ok" status stores the e-mail in shared preferences, opens the
 * home menu and closes this screen. onResume and onPause drive MainConfig's transition timer.
 */
package com.rallalia.mobappcreator.Login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FormValidation;
import com.rallalia.mobappcreator.MainActivity;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebService;
import com.mobappcreator.app_11078_11332.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.developerworks.android.Message;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Login screen of the LoginVC section, shown by MainActivity before the home menu while nobody
 * has logged in: the section's feed images above an e-mail / password form.
 */
public class LoginFormView extends SherlockFragmentActivity {
    private EditText mUserText;
    private EditText mPassText;
    private ProgressDialog progressDialog;
    private MainConfig appState;
    private WebService ws;
    private String email;
    /**
     * Copied from the form on the UI thread before postTask starts, then read by its background
     * step.
     */
    private String password;
    private String progress_text;
    private String section_id;
    private String feedURL;
    /**
     * Result of the last login attempt, set in doInBackground and read in onPostExecute. desc
     * carries the server's description when the status is "err".
     */
    private Boolean posted_ok = false;
    private String desc;
    /**
     * Set by LoadFeedTask off the UI thread and read in its onPostExecute.
     */
    private List<Message> messages;
    private ViewPager mPager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The application object is MainConfig, which supplies the parsed configuration, location
        // and user values used below.
        appState = ((MainConfig) getApplicationContext());
        ws = new WebService(MainConfig.API_URL);
        // The configuration must contain a login section, since its id, waiting message and name
        // are read here.
        section_id = appState.getWs().getLoginVCSection().getSectionID();
        progress_text = appState.getWs().getLoginVCSection().getWaitingMessage();
        // The configured colour lacks '#', so one is added. Color.parseColor throws
        // IllegalArgumentException on a value it cannot parse.
        String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
        Drawable iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(appState.getWs().getLoginVCSection().getName());
        getSupportActionBar().setLogo(iconDraw);

        // Same query as TableViewController's getFeed, for the login section and no category.
        feedURL = MainConfig.API_URL + "?m=getFeed&secID=" + section_id + "&lat=" + appState.getLat() + "&lng=" + appState.getLng() + "&catID=&token=" + appState.getWs().getConfig().getToken() + "&user="
                + appState.getUserUuid() + "&hash=" + appState.getHash();

        setContentView(R.layout.login_form_view);
        mPager = (ViewPager) findViewById(R.id.pager);
        Button btnLogin = (Button) findViewById(R.id.confirm_button);
        mUserText = (EditText) findViewById(R.id.username_edit);
        mPassText = (EditText) findViewById(R.id.password_edit);
        ColorFilter cfIcons = new PorterDuffColorFilter(Color.parseColor("#c8c7cc"), PorterDuff.Mode.SRC_ATOP);
        ImageView ivLogo = (ImageView) findViewById(R.id.logo);
        ivLogo.setImageDrawable(iconDraw);
        ImageView ivMail = (ImageView) findViewById(R.id.login_mail_img);
        Drawable mDrawable = getResources().getDrawable(R.drawable.ic_login_mail);
        // mutate() gives this drawable its own state, so the grey filter does not reach other
        // users of the same resource.
        mDrawable.mutate().setColorFilter(cfIcons);
        ivMail.setImageDrawable(mDrawable);

        TextView tvForgot = (TextView) findViewById(R.id.forgot_pass_link);
        tvForgot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginFormView.this, ForgotPassFormView.class));
            }
        });

		btnLogin.setOnClickListener(new View.OnClickListener() {

	        public void onClick(View v) {
	        	email = mUserText.getText().toString();
	        	password = mPassText.getText().toString();
	            // Only the e-mail format is checked here, and the password is sent as typed.
	            if (!FormValidation.IsValidEmail(email)) {
	            	Toast.makeText(LoginFormView.this, R.string.wrong_email, Toast.LENGTH_LONG).show();
	            } else {
                    new postTask().execute();
	            }
	        }
	    });

        // The feed starts loading at once and runs alongside typing. The form works whether or not
        // the feed arrives.
        new LoadFeedTask().execute();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // When MainConfig's wasInBackground flag is set, AsyncConfRetrieve is started for this
        // activity.
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(LoginFormView.this).execute();
        }
        // onPause starts the timer and onResume stops it. The flag above is read before the timer
        // is stopped.
        appState.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
    }

    /**
     * Loads the login section's feed; its images are shown as pager pages above the form.
     */
    private class LoadFeedTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... theparams) {
            messages = Utils.loadFeed(feedURL);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty feed leaves the pager without an adapter and its visibility unchanged.
            if (messages.size() > 0) {
                mPager.setAdapter(new FeedImageAdapter(getSupportFragmentManager(), messages));
                mPager.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Being static, it holds no reference to the activity. It gets the message list in its
     * constructor.
     */
    private static class FeedImageAdapter extends FragmentStatePagerAdapter {
        private List<Message> items;

        public FeedImageAdapter(FragmentManager fm, List<Message> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates one ImageFragment per message, in feed order. FragmentStatePagerAdapter
            // destroys off-screen pages and keeps their saved state.
            return ImageFragment.newInstance(items.get(position));
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }

    /**
     * Sends the login behind a dialog that cannot be cancelled; "ok" remembers the user and opens
     * the home menu.
     */
    private class postTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(LoginFormView.this);
            progressDialog.setMessage(progress_text);
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... theparams) {
            synchronized (this) {
                Map<String, String> params = new HashMap<String, String>();
                // Both results are reset before each request, so a second attempt never shows the
                // first one's outcome.
                desc = "";
                posted_ok = false;
                params.put("m", "loginModule_login");
                params.put("email", email);
                params.put("password", password);
                params.put("secID", section_id);
                params.put("user", appState.getUserUuid());
                params.put("hash", appState.getHash());
                params.put("token", appState.getWs().getConfig().getToken());
                // A null answer leaves posted_ok false and desc empty, which ends in the generic
                // error toast.
                String json = ws.webGet("", params);
                if (json != null) {
                    JSONObject jsonObject = null;
                    String api_res = "";
                    try {
                        jsonObject = (JSONObject) new JSONParser().parse(json);
                        // A reply that is not JSON, or has no status, leaves api_res empty, which
                        // counts as neither "ok" nor "err".
                        api_res = jsonObject.get("status").toString();
                    } catch (Exception e) {
                    }
                    if (jsonObject != null && api_res.equals("ok")) {
                        posted_ok = true;
                    } else if (jsonObject != null && api_res.equals("err") && jsonObject.get("description") != null) {
                        desc = jsonObject.get("description").toString();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (posted_ok) {
                // Stores the login e-mail under "loginUser". commit writes it before the home
                // screen opens.
                getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit().putString("loginUser", email).commit();
                MainActivity.openHome(LoginFormView.this, appState);
                // finish closes the login screen after the home menu is started, so it is not left
                // open behind the home menu.
                finish();
            } else if (!desc.equals("")) {
                Toast.makeText(LoginFormView.this, desc, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(LoginFormView.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
            }
        }
    }
}
