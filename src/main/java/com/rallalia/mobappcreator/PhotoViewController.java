/*
 * Shows a section's photo feed as a grid of rounded thumbnails, with pull-to-refresh and a tap
 * that opens the swipe viewer at the tapped photo. onCreate reads the section and category from
 * the intent, styles the window and action bar from MainConfig, builds the feed URL, picks the tab
 * or plain layout, and then starts LoadViewTask. That task reads the message list from the
 * ObjectCache, or downloads it, and then wires the grid and its ImageAdapter on the UI thread. The
 * adapter reads the shared messages field on every call. GetDataTask later downloads the feed
 * again, rewrites the cache and swaps in the new list.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.RoundedImageView;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.util.List;

import org.developerworks.android.Message;

public class PhotoViewController extends SherlockActivity implements
		ISideNavigationCallback {

	private PullToRefreshGridView mPullRefreshGridView;
	private ImageAdapter mAdapter;
	/**
	 * Written by LoadViewTask's background work and by GetDataTask's onPostExecute. ImageAdapter
	 * reads it for its count and thumbnails.
	 */
	private List<Message> messages = null;
	/**
	 * Set once in onCreate and used by both LoadViewTask and GetDataTask to download the feed.
	 */
	String feedURL;
	MainConfig appState;
	private Drawable iconDraw;
	private Drawable backgroundDraw;
	private String section_id;
	private String cat_id;
	private ObjectCache oc;
	int section_pos;
	private ProgressDialog progressDialog;
	String progress_text;
	private SideNavigationView sideNavigationView;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		section_id = b.getString("section_id");
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");

		appState = ((MainConfig) getApplicationContext());
		iconDraw = Utils.loadDrawableFromFile(
				getApplicationContext(),
				appState,
				Utils.makeImageURL(appState, appState.getWs().getConfig()
						.getIcon(), 0, -1));

		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),
				appState, section_pos);

		getWindow().setBackgroundDrawable(backgroundDraw);
		getSupportActionBar().setLogo(iconDraw);

		oc = new ObjectCache();

		// Starts AsyncEventRegister with this section's id under the key "sectionID" as soon as
		// the screen is created.
		AsyncEventRegister eventReg = new AsyncEventRegister(this, "sectionID",
				section_id);
		eventReg.execute();

		// Coordinates are always sent as zeros. A null cat_id is concatenated as the text "null",
		// so the query ends up with catID=null.
		String params = "?m=getFeed&secID=" + section_id + "&lat=0.000000&lng=0.000000&catID="+cat_id+"&token="
				+ appState.getWs().getConfig().getToken() + "&user="
				+ appState.getUserUuid() + "&hash="
				+ appState.getHash();

		// When the section's use-URL-feed flag is "1", its external feed URL is used as given and
		// the query built above is not used.
		if (appState.getWs().getSections().get(section_pos).getUseURLFeed()
				.equals("1")) {
			feedURL = appState.getWs().getSections().get(section_pos)
					.getUrlExternalFeed();
		} else {
			feedURL = MainConfig.API_URL + params;
		}

		// This text becomes the message of the progress dialog that LoadViewTask shows.
		progress_text = appState.getWs().getSections().get(section_pos)
				.getWaitingMessage();

		String title = appState.getWs().getSections().get(section_pos)
				.getName();

		String navBarColor = "#"
				+ appState.getWs().getConfig().getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Menu type "0" uses the tabbed grid layout and all other types use the plain one. Type
		// "4" also sets up the side navigation drawer.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			setContentView(R.layout.photo_gallery_grid_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);

			this.overridePendingTransition(0, 0);

		} else {
			setContentView(R.layout.photo_gallery_grid);
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				Utils.getHomeAndUpIndicator(getWindow().getDecorView())
						.setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) this
						.findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				sideNavigationView.setRowHeight(Utils
						.getRelativeHeight(appState, Integer
								.parseInt(appState.getWs().getConfig()
										.getMenuRowHeight()), 1));
				sideNavigationView.setFontSpecs(appState.getWs().getConfig()
						.getMenuFont(),
						Color.parseColor("#"
								+ appState.getWs().getConfig()
										.getMenuFontColor()),
						(int) Float.parseFloat(appState.getWs().getConfig()
								.getMenuFontSize()));

				// assign the activity to receive callbacks when a menu is
				// clicked
				sideNavigationView.setMenuClickCallback(this);
			}
		}

		// Started last so that the layout chosen above exists when onPostExecute looks up the grid
		// by its id.
		LoadViewTask loadViewTask = new LoadViewTask();
		loadViewTask.execute();

	}

	@Override
	public void onSideNavigationItemClick(int itemId) {

		// Opens the chosen section through ModuleLauncher with its index as section_pos. finish
		// removes this gallery from the back stack.
		Intent i = new Intent(this, ModuleLauncher.class);
		i.putExtra("section_pos", itemId);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		this.overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public void onBackPressed() {
		// sideNavigationView exists only for menu type "4". There, back closes an open drawer
		// before it leaves the screen.
		if (appState.getWs().getConfig().getMenuType().equals("4")) {
			if (sideNavigationView.isShown()) {
				sideNavigationView.hideMenu();
			} else {
				super.onBackPressed();
			}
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
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When appState reports that the app was in the background, AsyncConfRetrieve fetches the
		// configuration again. The transition timer started in onPause is stopped here.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
	}

	/**
	 * Loads the feed off the UI thread behind a progress dialog, then builds the grid on the UI
	 * thread once the list is ready.
	 */
	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
		// Before running code in the separate thread
		@Override
		protected void onPreExecute() {

			// Create a new progress dialog
			progressDialog = new ProgressDialog(PhotoViewController.this);
			progressDialog.setMessage(progress_text);
			// This dialog can't be canceled by pressing the back key
			progressDialog.setCancelable(false);
			// This dialog isn't indeterminate
			progressDialog.setIndeterminate(false);
			// Display the progress dialog
			progressDialog.show();
		}

		// The code to be executed in a background thread.
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Void... params) {

			synchronized (this) {
				// use the cached feed if there is one, otherwise download it
				try {
					// The cache key combines section index and category, so each category of a
					// section is cached separately. For example, section_pos 3 with cat_id "12"
					// gives "section_3_cat_12". A read error is printed and leaves messages
					// unchanged.
					messages = (List<Message>) oc.readObject(
							getApplicationContext(), "section_"+section_pos+"_cat_"
									+ cat_id);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				
				// An empty cached list is treated like a missing one. The feed is downloaded and
				// the result is written back under the same key, replacing the old entry.
				if (messages == null || messages.isEmpty()) {
					messages = Utils.loadFeed(feedURL);
					try {
						oc.writeObject(getApplicationContext(),
								"section_"+section_pos+"_cat_" + cat_id, messages);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		// after executing the code in the thread

		@Override
		protected void onPostExecute(Void result) {

			// An empty feed shows a toast, but the grid is still set up, so pull-to-refresh can
			// try again.
			if (messages.size() <= 0) {
				// error
				Toast.makeText(PhotoViewController.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
			}

			mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
			GridView gridView = mPullRefreshGridView.getRefreshableView();
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View view,
						int position, long id) {
					// The swipe viewer receives the same section and category, plus the tapped
					// position as photo_pos.
					Intent intent = new Intent(PhotoViewController.this, SwypePhotoView.class);
                    
					Bundle b = new Bundle();
					b.putString("section_id", section_id);
					b.putInt("section_pos", section_pos);
					b.putString("cat_id", cat_id);
					b.putInt("photo_pos", position);

					intent.putExtras(b);
					startActivity(intent);
				}
			});

			mPullRefreshGridView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
						@Override
						public void onRefresh(PullToRefreshBase refreshView) {
							// Do work to refresh the list here.

							String label = DateUtils.formatDateTime(
									getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);

							// Update the LastUpdatedLabel
							mPullRefreshGridView
									.setLastUpdatedLabel(label);

							// Do Work
							new GetDataTask().execute();
						}
					});

			GridView actualGridView = mPullRefreshGridView
					.getRefreshableView();
			// The adapter keeps no copy of the list and reads messages on every call. Replacing
			// that field and calling notifyDataSetChanged is therefore enough to refresh the grid.
			mAdapter = new ImageAdapter(PhotoViewController.this);
			actualGridView.setAdapter(mAdapter);

			// The dialog is dismissed only after the grid, its listeners and the adapter are in
			// place.
			progressDialog.dismiss();
		}

	}

	/**
	 * Adapts the messages list to square thumbnail views. getItem and getItemId both return the
	 * position itself rather than a message.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return messages.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RoundedImageView imageView;

			if (convertView == null) { // if it's not recycled, initialize some
										// attributes

				Resources r = this.mContext.getResources();
				int default_size = 75;

				// Converts 75 dp to pixels for the screen density, so a density of 2.0 gives
				// 150-pixel squares.
				int size = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, default_size,
						r.getDisplayMetrics());

				imageView = new RoundedImageView(mContext);
				imageView.setLayoutParams(new GridView.LayoutParams(size, size));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				// A recycled view keeps the size and scale type set when it was created. Only its
				// image is replaced below.
				imageView = (RoundedImageView) convertView;
			}

			// Loads the message's thumbnail URL into the view and shows the pixel drawable until
			// the image arrives.
			UrlImageViewHelper.setUrlDrawable(imageView, messages.get(position)
					.getMediaThumb(), R.drawable.pixel);
			return imageView;
		}
	}

	/**
	 * Runs on each pull-to-refresh: it downloads the feed, overwrites the cache entry for this
	 * section and category, and then replaces the list the grid shows.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		private List<Message> new_messages;

		@Override
		protected String[] doInBackground(Void... params) {
			// The result is held in this task's own field until onPostExecute hands it over to
			// messages.
			new_messages = Utils.loadFeed(feedURL);
			try {
				oc.writeObject(getApplicationContext(),
						"section_"+section_pos+"_cat_" + cat_id, new_messages);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return new String[] {"s"};
		}

		@Override
		protected void onPostExecute(String[] result) {
			// The grid's list changes on the UI thread, just before the grid is told
			messages = new_messages;
			mAdapter.notifyDataSetChanged();

			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshGridView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

}
