/*
 * Shows one Twitter section as a list. onCreate styles the window and action bar from the app
 * configuration, picks the tab, plain or side-menu layout by menu type, and then starts
 * LoadViewTask. The task shows a progress dialog, fetches and parses the tweets on a background
 * thread, and hands them to a TweetItemAdapter on the UI thread. The same tweets field backs the
 * row click, which passes the tapped tweet to TweetVC. When twitter_query is set, the request
 * carries it as a search and the action bar shows it as the subtitle.
 */
package com.rallalia.mobappcreator.Twitter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebService;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.mobappcreator.app_11078_11332.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the tweets of a Twitter section, or the result of a search for a tapped @user / #tag
 * (twitter_query), and opens a tapped tweet in TweetVC.
 */
public class TwitterVC extends SherlockActivity implements ISideNavigationCallback {
	private MainConfig appState;
	private int section_pos;
	private String section_id;
	private String twitter_query;
	private String progress_text;
	private ProgressDialog progressDialog;
	private Drawable iconDraw, backgroundDraw;
	private SideNavigationView sideNavigationView;
	private ArrayList<Tweet> tweets;
	private ListView lv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are required: section_pos indexes the configured sections, and twitter_query
		// is null for a plain section feed.
		Bundle b = getIntent().getExtras();
		section_pos = b.getInt("section_pos");
		twitter_query = b.getString("twitter_query");
		appState = ((MainConfig) getApplicationContext());
		// TweetVC sends no section_id, so it is taken from the section itself
		section_id = b.getString("section_id");
		if (section_id == null) {
			section_id = appState.getWs().getSections().get(section_pos).getSectionID();
		}

		// Kind 0 with pos -1 builds the app icon URL at the scaled icon width; the drawable is
		// null when downloadAppFiles did not save that exact URL.
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		getWindow().setBackgroundDrawable(backgroundDraw);
		getSupportActionBar().setLogo(iconDraw);

		progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
		String title = appState.getWs().getSections().get(section_pos).getName();
		// Color.parseColor needs the leading '#', so it is prepended to the stored hex value.
		String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		// a search shows what was searched under the section name
		if (twitter_query != null) {
			getSupportActionBar().setSubtitle(twitter_query);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		new AsyncEventRegister(this, "sectionID", section_id).execute();

		// Menu type "0" uses the tab layout, "4" adds the side menu to the plain one.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			setContentView(R.layout.twitter_view_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
			// Drops the animation of the transition into this screen, so switching tabs looks
			// instant.
			overridePendingTransition(0, 0);
		} else {
			setContentView(R.layout.twitter_view);
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				// getHomeAndUpIndicator never returns null, so this line works even when no action
				// bar view is found.
				Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				// The row height is an integer string in design units; for example, "80" on a 1920
				// high, not tall screen becomes 80*1920/960 = 160 px.
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
				// The font size is parsed as a float and then truncated, so "15.7" gives 15.
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()), (int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
				sideNavigationView.setMenuClickCallback(this);
			}
		}

		lv = (ListView) findViewById(R.id.tweets_list);
		lv.setDivider(null);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// tweets is the same list the adapter was given, so position indexes it directly.
				Tweet tweet = tweets.get(position);
				// TweetVC shows user as "@"+user and scr_name as the display name
				Bundle b = new Bundle();
				b.putInt("section_pos", section_pos);
				b.putString("message", tweet.message);
				b.putString("user", tweet.username);
				b.putString("scr_name", tweet.screenname);
				b.putString("image_url", tweet.image_url);
				Intent i = new Intent(TwitterVC.this, TweetVC.class);
				i.putExtras(b);
				startActivity(i);
			}
		});

		// Loading starts last, after lv and its click listener exist, because onPostExecute sets
		// the adapter on lv.
		new LoadViewTask().execute();
	}

	/**
	 * Reads the getTweets answer ({"statuses":[...]}, Twitter's form). Any failure gives an empty
	 * list.
	 */
	private ArrayList<Tweet> loadTweets() {
		ArrayList<Tweet> list = new ArrayList<Tweet>();
		Map<String, String> params = new HashMap<String, String>();
		// m selects the web service method; query is added only for a search, and user, hash and
		// token come from the app state.
		params.put("m", "getTweets");
		params.put("secID", section_id);
		if (twitter_query != null) {
			params.put("query", twitter_query);
		}
		params.put("user", appState.getUserUuid());
		params.put("hash", appState.getHash());
		params.put("token", appState.getWs().getConfig().getToken());
		String response = new WebService(MainConfig.API_URL).webGet("", params);
		// A null answer gives an empty list, so the caller shows the no-data toast.
		if (response == null) {
			return list;
		}
		try {
			JSONObject root = (JSONObject) new JSONParser().parse(response);
			// Any type other than an array throws ClassCastException, which is caught below.
			JSONArray statuses = (JSONArray) root.get("statuses");
			if (statuses == null) {
				return list;
			}
			for (Object o : statuses) {
				JSONObject status = (JSONObject) o;
				// A status without a user object leaves username, screenname and image_url null.
				JSONObject user = (JSONObject) status.get("user");
				Tweet tweet = new Tweet();
				tweet.created_at = (String) status.get("created_at");
				tweet.message = (String) status.get("text");
				if (user != null) {
					tweet.username = (String) user.get("screen_name");
					tweet.screenname = (String) user.get("name");
					tweet.image_url = (String) user.get("profile_image_url");
				}
				list.add(tweet);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return list;
	}

	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the screen waits until onPostExecute dismisses
			// it.
			progressDialog = new ProgressDialog(TwitterVC.this);
			progressDialog.setMessage(progress_text);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			synchronized (this) {
				// Runs on a worker thread because loadTweets does network I/O; onPostExecute reads
				// the result on the UI thread.
				tweets = loadTweets();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// An empty list covers both a failed request and a section with no tweets; the adapter
			// is still set, with the empty list.
			if (tweets.size() <= 0) {
				Toast.makeText(TwitterVC.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
			}
			lv.setAdapter(new TweetItemAdapter(TwitterVC.this, R.layout.twitter_row, tweets));
			lv.setScrollingCacheEnabled(false);
			progressDialog.dismiss();
		}
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// itemId is the section index from Utils.getMenuItems, passed on as section_pos; CLEAR_TOP
		// together with finish keeps this screen off the back stack.
		Intent intent = new Intent(this, ModuleLauncher.class);
		intent.putExtra("section_pos", itemId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public void onBackPressed() {
		// sideNavigationView exists only for menu type "4"
		if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
			sideNavigationView.hideMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// With the side menu, the home button opens or closes the menu instead of going back.
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				sideNavigationView.toggleMenu();
			} else {
				onBackPressed();
			}
			break;
		}
		// Returns true for every item, so each selection counts as handled here.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the app comes back from the background, the configuration is fetched again.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Started on every pause and stopped in onResume, so only a pause with no resume after it
		// leaves the timer running.
		appState.startActivityTransitionTimer();
	}
}
