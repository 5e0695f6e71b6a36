package com.rallalia.mobappcreator.ML;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TVCArrayAdapter;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.WebService;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The class for the view of items under a section (item list).
 * 
 */
public class ItemsViewController extends SherlockListActivity implements ISideNavigationCallback, SearchView.OnQueryTextListener {
	/** The app state */
	private MainConfig appState;

	/** Request item list from server */
	private WebService webService;

	/** The progress dialog (Shown when waiting for server) */
	private ProgressDialog progressDialog;

	/** Contains the title string for each cell */
	private ArrayList<String[]> titles;

	/** Object cache for local storage of server data */
	private ObjectCache oc;

	/** The query parameters */
	private Map<String, String> params;

	/** The custom list view adapter */
	private TVCArrayAdapter mAdapter;

	/** The custom list view to contain pull-to-refresh and listView */
	private PullToRefreshListView mPullRefreshListView;

	/** The index position of the section in appState.getWs().getSections() array */
	private int section_pos;

	/** The category that we are viewing (maybe null) */
	private String cat_id;

	/** The search string used for the list (empty if none) */
	private String searchStr;

	/** Controls loading of search vs the regular loading */
	private boolean fromSearch;

	/** True while a search request is running */
	private boolean searching;

	/** The message for the progress dialog for loading item list */
	private String progress_text;

	/** The sliding side-menu view */
	private SideNavigationView sideNavigationView;

	/** Background image drawable */
	private Drawable backgroundDraw;

	/** The navigation bar icon Drawable */
	private Drawable iconDraw;

	/** The list of items (read from cache or server) */
	private ItemO[] items;


	/** Called when class is called */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		String section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");
		searchStr = b.getString("search_str");
		appState = ((MainConfig) getApplicationContext());
		fromSearch = false;
		searching = false;

		// load in background image and icon image
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);

		// Apply background and icon to view
		getWindow().setBackgroundDrawable(backgroundDraw);
		getSupportActionBar().setLogo(iconDraw);
		
		// ActionBar customization
		String title = appState.getWs().getSections().get(section_pos).getName();
		// The configuration stores colours without the leading "#", which Color.parseColor
		// requires.
		String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show the home button

		oc = new ObjectCache();

		// Register this event with the server
		new AsyncEventRegister(this, "sectionID", section_id).execute();

		webService = new WebService(MainConfig.API_URL);
		params = new HashMap<String, String>();
		params.put("secID", section_id);
		if (cat_id != null) {
			params.put("MLID", cat_id);
		}
		if (searchStr != null) {
			params.put("searchString", searchStr);
		} else {
			// The search string is stored as "" instead of null so that Utils.md5 and the cache
			// key always get a string. In this case no searchString parameter is sent.
			searchStr = "";
		}
		params.put("lat", String.valueOf(appState.getLat()));
		params.put("lon", String.valueOf(appState.getLng()));
		params.put("m", "getMLItems");
		// Every request carries the config token, user and hash along with the device position.
		params.put("token", appState.getWs().getConfig().getToken());
		params.put("user", appState.getUserUuid());
		params.put("hash", appState.getHash());
		progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();

		// See if we use tabs or what would normally display for a generic header/footer situation
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			setContentView(R.layout.tvc_header_footer_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
			// Passing zero for both animations makes switching between tabs appear instant.
			overridePendingTransition(0, 0);
		}
		else {
			setContentView(R.layout.tvc_header_footer);

			// For slide menu
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				// Adjust the home icon (UP direction) to have a menu icon
				Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				// The configured row height is a numeric string, and Integer.parseInt throws if it
				// holds anything else.
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()),
						(int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
				sideNavigationView.setMenuClickCallback(this);
			}
		}

		Resources r = getResources();

		// A header is only shown when its image name is neither null nor empty. Otherwise
		// header_img keeps its layout size and gets no listener.
		if ( appState.getWs().getSections().get(section_pos).getHeader() != null && !appState.getWs().getSections().get(section_pos).getHeader().equals("")) {
			ImageView headerImage = (ImageView) findViewById(R.id.header_img);
			// The header height is given in dp and converted to pixels. For example, "50" on a
			// screen with density 2.0 gives 100 px.
			headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					Float.parseFloat( appState.getWs().getSections().get(section_pos).getHeaderHeight()), r.getDisplayMetrics());
			// R.drawable.pixel is shown until the remote image loads, or if it fails to load.
			UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getHeader(), 1, section_pos), R.drawable.pixel);

			if ( appState.getWs().getSections().get(section_pos).getHeaderLink() != null && !appState.getWs().getSections().get(section_pos).getHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Header image has link to another url. Check if it is a youtube link because we have a special processing.
						if ( appState.getWs().getSections().get(section_pos).getHeaderLink().startsWith("youtube:")) {
							String[] separated = appState.getWs().getSections().get(section_pos).getHeaderLink().split(":");
							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null, Uri.parse(url), ItemsViewController.this, OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else { // Not a youtube link. Assume regular link to display on internal webviewer
							Intent i = new Intent(ItemsViewController.this, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getHeaderLink());
							i.putExtras(bundle);
							startActivity(i);
						}
					}
				});
			}
		}
		// The footer follows the same rules as the header: an empty name means no image, and the
		// height is given in dp.
		if ( appState.getWs().getSections().get(section_pos).getFooter() != null && !appState.getWs().getSections().get(section_pos).getFooter().equals("")) {
			ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
			footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					Float.parseFloat( appState.getWs().getSections().get(section_pos).getFooterHeight()), r.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getFooter(), 1, section_pos), R.drawable.pixel);

			if ( appState.getWs().getSections().get(section_pos).getFooterLink() != null && !appState.getWs().getSections().get(section_pos).getFooterLink().equals("")) {
				footerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Footer image has link to another url. Check if it is a youtube link because we have a special processing.
						if ( appState.getWs().getSections().get(section_pos).getFooterLink().startsWith("youtube:")) {
							String[] separated = appState.getWs().getSections().get(section_pos).getFooterLink().split(":");
							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null, Uri.parse(url), ItemsViewController.this, OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else { // Not a youtube link. Assume regular link to display on internal webviewer
							Intent i = new Intent(ItemsViewController.this, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getFooterLink());
							i.putExtras(bundle);
							startActivity(i);
						}
					}
				});
			}
		}

		// AsyncTask for loading the view
		new LoadViewTask().execute();
	} // end OnCreate


	/**
	 * This is an override for side menu item clicks. It changes the view to the appropriate click item.
	 * */
	@Override
	public void onSideNavigationItemClick(int itemId) {
		Intent intent = new Intent(this, ModuleLauncher.class);
		intent.putExtra("section_pos", itemId);
		// CLEAR_TOP together with finish() means the launched section replaces this screen instead
		// of stacking on top of it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		overridePendingTransition(0, 0);
		this.finish();
	} // end onSideNavigationItemClick


	/**
	 * This is an override for when the menu is open and user presses "back" button. It makes sure view stays and just
	 * slides the menu closed. This is part of side menu functionality
	 * */
	@Override
	public void onBackPressed() {
		// sideNavigationView is only assigned when the menu type is "4". The type check must stay
		// first so isShown() is never called on an unset view.
		if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
			sideNavigationView.hideMenu();
		}
		else {
			super.onBackPressed();
		}
	} // end onBackPressed


	/**
	 * Processes the click on the Navigation Bar Icon
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// For the slide menu, the home icon opens and closes the side menu instead of going
			// back.
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				sideNavigationView.toggleMenu();
			} else {
				onBackPressed();
			}
		}
		return true;
	} // end onOptionsItemSelected


	/**
	 * Async task for building the item list view, loading items from the cache or, if missing, from the server.
	 * 
	 */
	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			// Create and show the progress dialog
			progressDialog = new ProgressDialog(ItemsViewController.this);
			progressDialog.setMessage(progress_text);
			// The dialog cannot be dismissed by the user. It is only closed in onPostExecute once
			// the list is built.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(final Void... param) {
			synchronized (this) {
				try {
					// The cache key combines the MD5 of the search string, the section index and
					// the category, for example "id_<md5>_section_3_cat_null". A null cat_id
					// becomes the text "null", so lists with and without a category get different
					// entries.
					items = (ItemO[]) oc.readObject(getApplicationContext(), ("id_" + Utils.md5(searchStr) + "_section_" + section_pos + "_cat_" + cat_id));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				// The server is only asked when the cache gave nothing, either because no entry
				// exists or because reading it threw. Whatever the server returns is then written
				// back under the same key.
				if (items == null) {
					String response = webService.webGet("", params);
					Gson gson = new Gson();
					items = gson.fromJson(response, ItemO[].class);

					try {
						oc.writeObject(getApplicationContext(), ("id_" + Utils.md5(searchStr) + "_section_" + section_pos + "_cat_" + cat_id), items);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// No answer from the server counts as an empty result
			if (items == null) {
				items = new ItemO[0];
			}
			// An empty result only shows a notice. The list and its listeners are still set up, so
			// pull-to-refresh can retry.
			if (items.length <= 0) {
				Toast.makeText(ItemsViewController.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
			}

			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

			// When user clicks on a list item
			ListView mListView = mPullRefreshListView.getRefreshableView();
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The pull-to-refresh header occupies position 0, so shift back by one
					int msg_pos = position - 1;

					Bundle b = new Bundle();
					b.putInt("section_pos", section_pos);
					b.putInt("msg_pos", msg_pos);
					b.putString("cat_id", cat_id);
					b.putString("search_str", searchStr);
					Intent i = new Intent(ItemsViewController.this, ProductViewer.class);
					i.putExtras(b);
					startActivity(i);
				}
			});

			// Pull-to-refresh functionality
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshBase refreshView) {
					// Do work to refresh the list here.
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					mPullRefreshListView.setLastUpdatedLabel(label);

					new GetDataTask().execute();

				}
			});

			// To retrieve the ListView from the Pull-To-Refresh
			ListView actualListView = mPullRefreshListView.getRefreshableView();
			// We have to remove separators for icons to display properly
			actualListView.setDivider(null);

			titles = new ArrayList<String[]>();

			// Loop through all the items
			for (ItemO msg : items) {
				// Row columns, in order, are title, price, thumbnail and an empty fourth value,
				// which is the layout TVCArrayAdapter receives.
				String[] x = {msg.getTitle(), msg.getPrice(), msg.getThumbnail(), ""};
				titles.add(x);
			}

			mAdapter = new TVCArrayAdapter(ItemsViewController.this, titles, section_pos);
			actualListView.setAdapter(mAdapter);
			actualListView.setScrollingCacheEnabled(false);

			// Turn off progress dialog now because we are done loading data
			progressDialog.dismiss();
		}
	} // end AsyncTask class


	/**
	 * Async task for reloading the item list from the server (refresh or search).
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// The list is cached under the query it is loaded with, and rows open from that entry
			searchStr = params.containsKey("searchString") ? params.get("searchString") : "";
			// Create and show the progress dialog
			if (fromSearch) {
				// Set on the UI thread before the background work starts and cleared in
				// onPostExecute. While it is set, onQueryTextSubmit ignores further queries.
				searching = true;
				progressDialog = new ProgressDialog(ItemsViewController.this);
				progressDialog.setMessage(progress_text);
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(false);
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(final Void... param) {
			String response = webService.webGet("", params);
			Gson gson = new Gson();
			items = gson.fromJson(response, ItemO[].class);
			try {
				oc.writeObject(getApplicationContext(), ("id_" + Utils.md5(searchStr) + "_section_" + section_pos + "_cat_" + cat_id), items);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (fromSearch) {
				// Turn off progress dialog now because we are done loading data
				progressDialog.dismiss();
				fromSearch = false;
				// The query is dropped from params after a search finishes, so a later
				// pull-to-refresh asks for the unfiltered list again.
				params.remove("searchString");
				searching = false;
			}
			// titles is the same list the adapter was built with, so it is cleared and refilled in
			// place and then notify is called. This task relies on LoadViewTask having already
			// created titles, mAdapter and mPullRefreshListView.
			titles.clear();
			// No answer from the server empties the list
			if (items == null) {
				items = new ItemO[0];
			}

			// Loop through all the items
			for (ItemO msg : items) {
				String[] x = {msg.getTitle(), msg.getPrice(), msg.getThumbnail(), ""};
				titles.add(x);
			}

			mAdapter.notifyDataSetChanged();
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
		}

	} // end AsyncTask class


	@Override
	protected void onResume() {
		super.onResume();
		// When the app returns from the background, the configuration is fetched again.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}

		// This stops the timer started in onPause. Because of this pairing, moving between
		// activities does not count as going to the background.
		appState.stopActivityTransitionTimer();
	} // end onResume


	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
	} // end onPause


	@Override
	public boolean onQueryTextSubmit(String query) {
		// Only allow 1 search at a time, ignore rest. Do not want to have race conditions.
		if (!searching) {
			params.put("searchString", query);
			fromSearch = true;
			new GetDataTask().execute();
		}
		return true;
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false lets SearchView handle typing with its default behaviour, so the list is
		// only reloaded on submit.
		return false;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint("Search...");
		searchView.setOnQueryTextListener(this);

		MenuItem searchItem = menu.add("Search");
		searchItem.setIcon(R.drawable.ic_search);
		searchItem.setActionView(searchView);
		// The search collapses to an icon until it is tapped and is shown in the bar only when
		// there is room.
		searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return true;
	}

} // end public class ItemsViewController
