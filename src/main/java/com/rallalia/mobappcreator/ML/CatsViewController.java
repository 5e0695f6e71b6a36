/*
 * Shows one level of a section's category tree. onCreate reads the section and category from the
 * launching extras, builds a getMLCategories feed URL, styles the bar and menu, and starts
 * LoadViewTask. That task reads the category list from ObjectCache, or from the feed when the
 * cache is empty, and builds the pull-to-refresh list. messages, titles and mAdapter are shared by
 * LoadViewTask, GetDataTask and the row click listener, and both tasks use the cache key
 * "ml_cat_section_<pos>_cat_id_<id>", e.g. "ml_cat_section_3_cat_id_null" for the top level of
 * section 3.
 */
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
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.CVCArrayAdapter;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;

/**
 * MercadoLibre categories of a section, one level at a time. A category with subcategories
 * (link "1") opens the next level through ModuleLauncher, a leaf opens its items.
 */
public class CatsViewController extends SherlockListActivity implements ISideNavigationCallback {

	private Drawable iconDraw;
	private Drawable backgroundDraw;
	/**
	 * The full getMLCategories request, built once in onCreate and reused by both load tasks.
	 */
	String feedURL;
	/**
	 * The category list, replaced as a whole by each load and indexed by the row click listener
	 * after the header offset.
	 */
	private List<Message> messages;
	private int section_pos;
	/**
	 * Passed through unchanged to ModuleLauncher when a row opens the next level.
	 */
	private int cat_level;
	private MainConfig appState;
	String progress_text;
	private ProgressDialog progressDialog;
	private CVCArrayAdapter mAdapter;
	/**
	 * Row data backing mAdapter. It is created in LoadViewTask.onPostExecute and afterwards only
	 * refilled in place, because the adapter keeps this same list.
	 */
	private ArrayList<String[]> titles;
	private SideNavigationView sideNavigationView;
	private String section_id;
	/**
	 * null at the top level of a section, which leaves MLID out of the feed URL and puts "null"
	 * into the cache key.
	 */
	private String cat_id;
	private PullToRefreshListView mPullRefreshListView;
	private ObjectCache oc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extras must be present; absent keys give null strings and 0 ints, so a launch
		// without cat_id opens the top level.
		Bundle b = getIntent().getExtras();
		section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");
		cat_level = b.getInt("cat_level");
		appState = ((MainConfig) getApplicationContext());

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		getWindow().setBackgroundDrawable(backgroundDraw);
		getSupportActionBar().setLogo(iconDraw);

		// the section view is registered once, on its top level
		if (cat_id == null) {
			new AsyncEventRegister(this, "sectionID", section_id).execute();
		}

		oc = new ObjectCache();

		// Values go in as they are, without URL encoding, like the other hand-built feed URLs.
		String params = "?m=getMLCategories" +
				"&secID=" + section_id +
				(cat_id != null ? "&MLID=" + cat_id : "") +
				"&user=" + appState.getUserUuid() +
				"&hash=" + appState.getHash() +
				"&token=" + appState.getWs().getConfig().getToken();
		// Example: secID 12 at the top level gives API_URL +
		// "?m=getMLCategories&secID=12&user=...&hash=...&token=...". One level down, "&MLID=<guid
		// of the tapped row>" follows secID.
		feedURL = MainConfig.API_URL + params;
		// Must be set before LoadViewTask starts, since its onPreExecute shows this text.
		progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();

		String title = appState.getWs().getSections().get(section_pos).getName();
		String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		// The configured color is stored without "#", so "1A2B3C" becomes "#1A2B3C";
		// Color.parseColor throws IllegalArgumentException on a value that is not a color.
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Menu type "0" uses the tab layout, "4" adds the side menu to the plain one.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			setContentView(R.layout.tvc_header_footer_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
			overridePendingTransition(0, 0);
		} else {
			setContentView(R.layout.tvc_header_footer);
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				// The row height is parsed as an integer, so "48" works and "48.5" throws
				// NumberFormatException.
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
				// The font size is parsed as a float and truncated, e.g. "14.5" becomes 14.
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()), (int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
				sideNavigationView.setMenuClickCallback(this);
			}
		}

		// header and footer images of the section, as on its item list
		showImage((ImageView) findViewById(R.id.header_img), appState.getWs().getSections().get(section_pos).getHeader(),
				appState.getWs().getSections().get(section_pos).getHeaderHeight(), appState.getWs().getSections().get(section_pos).getHeaderLink());
		showImage((ImageView) findViewById(R.id.footer_img), appState.getWs().getSections().get(section_pos).getFooter(),
				appState.getWs().getSections().get(section_pos).getFooterHeight(), appState.getWs().getSections().get(section_pos).getFooterLink());

		// Runs after setContentView, so the task's onPostExecute finds pull_refresh_list in the
		// inflated layout.
		new LoadViewTask().execute();
	}

	/**
	 * Loads a header/footer image (height in dp); a link opens YouTube ("youtube:<id>") or the
	 * in-app browser. Nothing happens for an empty image name.
	 */
	private void showImage(ImageView iv, String image, String height, final String link) {
		// With no image the view keeps its layout height and gets no click listener.
		if (image == null || image.equals("")) {
			return;
		}
		Resources r = getResources();
		// Converts dp to pixels for this screen: height "50" at density 2.0 gives 100 px.
		// Float.parseFloat throws on a height that is not a number.
		iv.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(height), r.getDisplayMetrics());
		// R.drawable.pixel is shown while the image downloads.
		UrlImageViewHelper.setUrlDrawable(iv, Utils.makeImageURL(appState, image, 1, section_pos), R.drawable.pixel);
		if (link != null && !link.equals("")) {
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (link.startsWith("youtube:")) {
						// "youtube:abc123" splits into {"youtube", "abc123"}, so index 1 is the
						// video id.
						String[] separated = link.split(":");
						Intent lVideoIntent = new Intent(null, Uri.parse("ytv://" + separated[1]), CatsViewController.this, OpenYouTubePlayerActivity.class);
						startActivity(lVideoIntent);
					} else {
						Intent i = new Intent(CatsViewController.this, WebBrowserView.class);
						Bundle bundle = new Bundle();
						// Any other link goes to WebBrowserView under the key html_url.
						bundle.putString("html_url", link);
						i.putExtras(bundle);
						startActivity(i);
					}
				}
			});
		}
	}

	/** Rows {title, thumbnail} for CVCArrayAdapter (an empty thumbnail hides the icon). */
	private void fillTitles() {
		// Clearing in place, rather than making a new list, keeps the adapter's reference valid;
		// without it a refresh would append a second copy of the rows.
		titles.clear();
		for (Message msg : messages) {
			String[] x = {msg.getTitle(), msg.getMediaThumb() != null ? msg.getMediaThumb() : ""};
			titles.add(x);
		}
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// Opens the chosen section through ModuleLauncher. CLEAR_TOP removes screens above an
		// existing ModuleLauncher instance, and finish drops this one.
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
		// wasInBackground is set by MainConfig's timer when the previous pause outlasted its
		// limit. It must be read before stopActivityTransitionTimer, which resets it to false.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Starts the timer that the next screen's onResume stops; if no screen resumes in time,
		// the app counts as backgrounded.
		appState.startActivityTransitionTimer();
	}

	/** Pull to refresh: always fetches and overwrites the cache. */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Skips the cache read and overwrites the cache under the key LoadViewTask reads, so
			// the next opening of this level shows the refreshed list.
			messages = Utils.loadFeed(feedURL);
			try {
				oc.writeObject(getApplicationContext(), "ml_cat_section_" + section_pos + "_cat_id_" + cat_id, messages);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread: rebuilds the rows, redraws them, then hides the refresh
			// header.
			fillTitles();
			mAdapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
		}
	}

	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(CatsViewController.this);
			progressDialog.setMessage(progress_text);
			// Not cancelable, so the screen cannot be used before the adapter exists.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {
			synchronized (this) {
				// cache first, then the backend
				try {
					// On a read error messages keeps its previous value, which is null on a first
					// load, and the feed is used below.
					messages = (List<Message>) oc.readObject(getApplicationContext(), "ml_cat_section_" + section_pos + "_cat_id_" + cat_id);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				// An empty cached list counts as a miss, so a stored empty answer is fetched
				// again.
				if (messages == null || messages.isEmpty()) {
					messages = Utils.loadFeed(feedURL);
					try {
						oc.writeObject(getApplicationContext(), "ml_cat_section_" + section_pos + "_cat_id_" + cat_id, messages);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The list is still built when empty, so a pull to refresh can retry.
			if (messages.size() <= 0) {
				Toast.makeText(CatsViewController.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
			}
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
			ListView actualListView = mPullRefreshListView.getRefreshableView();
			actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position 0 is the pull-to-refresh header
					Message msg = messages.get(position - 1);
					Bundle b = new Bundle();
					b.putInt("section_pos", section_pos);
					// The tapped category's guid becomes cat_id: the MLID of the next request, or
					// the category of the items.
					b.putString("cat_id", msg.getGuid());
					Intent i;
					// Comparing from the literal tolerates a null link, which is treated as a
					// leaf.
					if ("1".equals(msg.getLink())) {
						// ModuleLauncher raises cat_level by one
						b.putInt("cat_level", cat_level);
						i = new Intent(CatsViewController.this, ModuleLauncher.class);
					} else {
						b.putString("section_id", section_id);
						b.putString("search_str", null);
						i = new Intent(CatsViewController.this, ItemsViewController.class);
					}
					i.putExtras(b);
					startActivity(i);
				}
			});

			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshBase refreshView) {
					mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					new GetDataTask().execute();
				}
			});

			actualListView.setDivider(null);
			// The refresh listener above can fire only after this method returns, so titles and
			// mAdapter exist before GetDataTask's onPostExecute uses them.
			titles = new ArrayList<String[]>();
			fillTitles();
			mAdapter = new CVCArrayAdapter(CatsViewController.this, titles, false);
			actualListView.setAdapter(mAdapter);
			actualListView.setScrollingCacheEnabled(false);
			// Dismissed last, after the adapter is attached.
			progressDialog.dismiss();
		}
	}
}
