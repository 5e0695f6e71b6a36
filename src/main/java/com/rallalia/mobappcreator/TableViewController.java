/*
 * Shows one feed section as a pull-to-refresh list of messages, each of which opens a detail
 * screen. onCreate reads the section index and category from the launching intent, styles the
 * screen from the app config held in MainConfig, builds the feed URL and starts LoadViewTask.
 * LoadViewTask fills messages from the per-section cache or the network and then calls
 * drawActivity, which either jumps straight to the detail screen for a lone message or builds the
 * header, footer and list rows. The messages and titles lists are kept in step, index for index,
 * by the first load, by LoadNextPage when scrolling reaches the end and by GetDataTask on
 * pull-to-refresh. A loading flag stops a second page request while one is in flight.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.developerworks.android.Message;

/**
 * Activity for one feed section; it implements the side-menu callback so that menu type "4" can
 * switch sections from here.
 */
public class TableViewController extends SherlockListActivity implements ISideNavigationCallback {

    /**
     * Application object cast from getApplicationContext; every config value (sections, colors,
     * menu type) and the location and user values for the feed URL come from it.
     */
    private MainConfig appState;
    private long current_time;
    /**
     * One String[4] per list row: title, plain-text summary, image URL and extra label. The
     * adapter holds this same list, so after drawActivity it is only cleared and added to, never
     * replaced.
     */
    private ArrayList<String[]> titles;
    /**
     * Feed items in row order; row i of titles always describes messages.get(i), which is what the
     * tap handler relies on.
     */
    private List<Message> messages;
    /**
     * Shown by LoadViewTask before loading starts and dismissed by drawActivity once the screen is
     * built.
     */
    private ProgressDialog progressDialog;
    /**
     * Index into appState.getWs().getSections(); it also forms part of the cache key and is passed
     * to the detail screens.
     */
    int section_pos;
    private Drawable backgroundDraw, iconDraw;
    private ObjectCache oc;
    /**
     * Dates that don't match this pattern fail to parse, and such rows simply get no time label.
     */
    private SimpleDateFormat df;
    /**
     * Base feed URL; LoadNextPage appends paging parameters to it and GetDataTask reloads it
     * unchanged.
     */
    String feedURL;
    /**
     * Label text put into the detail screen's extras as "extraInfo"; GetDataTask also reuses it
     * while rebuilding rows.
     */
    private String extra_info;
    private Boolean is_map = false;
    private Boolean is_video = false;
    private PullToRefreshListView mPullRefreshListView;
    private TVCArrayAdapter mAdapter;
    private String cat_id;
    /**
     * showExtra gates the per-row labels; loading is true from the moment a next-page request
     * starts until it finishes.
     */
    private Boolean showExtra, loading;
    /**
     * The "load more" row, attached to the list only while LoadNextPage is running.
     */
    private LinearLayout footerView;
    /**
     * Assigned only when the menu type is "4"; every other use checks that type first.
     */
    private SideNavigationView sideNavigationView;
    String progress_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent is expected to carry section_id, section_pos and cat_id.
        Bundle b = getIntent().getExtras();
        String section_id = b.getString("section_id");
        section_pos = b.getInt("section_pos");
        cat_id = b.getString("cat_id");

        appState = ((MainConfig) getApplicationContext());

        // Captured when the screen opens and again on refresh, so every "time ago" label is
        // measured against that moment, including rows added later by paging.
        current_time = System.currentTimeMillis();

        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        getWindow().setBackgroundDrawable(backgroundDraw);
        getSupportActionBar().setLogo(iconDraw);
        // The config color is stored without a leading '#', so one is added for Color.parseColor;
        // for example "336699" becomes "#336699".
        String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        String title = appState.getWs().getSections().get(section_pos).getName();
        getSupportActionBar().setTitle(title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registers the section visit in the background; nothing here waits for or reads its
        // result.
        new AsyncEventRegister(this, "sectionID", section_id).execute();

        oc = new ObjectCache();

        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        loading = false;

        // The subtype fixes how rows are labelled: "map" gives address and distance, "video" uses
        // the media image and a video id, and anything else gives a time-ago label.
        if (appState.getWs().getSections().get(section_pos).getSubtype().equals("map")) {
            is_map = true;
        }
        if (appState.getWs().getSections().get(section_pos).getSubtype().equals("video")) {
            is_video = true;
        }

        // Query string for the app's own API: section, device location, category, config token,
        // user id and hash.
        String params = "?m=getFeed&secID=" + section_id + "&lat=" + appState.getLat() + "&lng=" + appState.getLng() + "&catID=" + cat_id + "&token=" + appState.getWs().getConfig().getToken() + "&user="
                + appState.getUserUuid() + "&hash=" + appState.getHash();

        // The external feed is used only when the flag is "1" and a URL is set; it is taken as is,
        // without the params built above.
        if (appState.getWs().getSections().get(section_pos).getUseURLFeed().equals("1") && !appState.getWs().getSections().get(section_pos).getUrlExternalFeed().equals("")) {
            feedURL = appState.getWs().getSections().get(section_pos).getUrlExternalFeed();
        } else {
            feedURL = MainConfig.API_URL + params;
        }

        // Section-specific text shown in the progress dialog while the feed loads.
        progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();

        // Menu type "0" uses the tab layout with TabMenu; every other type uses the plain layout,
        // and type "4" also sets up the side menu.
        if (appState.getWs().getConfig().getMenuType().equals("0")) {
            setContentView(R.layout.tvc_header_footer_tab);
            final TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
            // Passing 0, 0 turns off the transition animation.
            overridePendingTransition(0, 0);
        } else {
            setContentView(R.layout.tvc_header_footer);
            if (appState.getWs().getConfig().getMenuType().equals("4")) {
                // Replaces the up arrow with the side-menu icon, since the home button toggles
                // that menu instead of going back.
                Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
                sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
                sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
                // The configured row height is scaled by Utils.getRelativeHeight before use.
                sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
                // The font size is parsed as a float and truncated, so "14.5" becomes 14.
                sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(),Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()),(int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
                sideNavigationView.setMenuClickCallback(this);
            }
        }
        // Started only after setContentView, because drawActivity looks up views in the chosen
        // layout.
        new LoadViewTask().execute();
    }

    /**
     * Loads messages off the UI thread behind a modal dialog, then hands over to drawActivity on
     * the UI thread.
     */
    private class LoadViewTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(TableViewController.this);
            progressDialog.setMessage(progress_text);
            // Not cancelable, so the user can't dismiss it with back; it stays up until
            // drawActivity dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (this) {
                try {
                    // Cache key per section and category; for example section_pos 2 and cat_id "7"
                    // give "section_2_cat_7", and a null cat_id gives "section_2_cat_null".
                    messages = (List<Message>) oc.readObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id);
                } catch (IOException e) {
                } catch (ClassNotFoundException e) {
                }
                // A read error leaves messages null, which is handled like a cache miss, and so is
                // an empty list: the feed is fetched and written back for the next visit.
                if (messages == null || messages.isEmpty()) {
                    messages = Utils.loadFeed(feedURL);
                    try {
                        oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, messages);
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            // Runs on the UI thread, which drawActivity needs because it builds and changes views.
            drawActivity();
        }
    }

    /**
     * Builds the screen from messages: with no messages it warns and still draws an empty list,
     * with one it may go straight to the detail screen, and otherwise it sets up the header and
     * footer images, the rows, tapping, pull-to-refresh and paging.
     */
    private void drawActivity() {
        // After the toast the code still goes on to draw an empty list and dismiss the dialog,
        // since only the single-message branch returns early.
        if (!(messages.size() > 0)) {
            Toast.makeText(this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
        } else if (messages.size() == 1 && appState.getWs().getSections().get(section_pos).getDisableOpenDetailsAutomatically().equals("0")) {
            // Reached with exactly one message and the auto-open flag at "0"; msg_pos is 1 - 1 =
            // 0, the same position-minus-one step the tap handler uses.
            int position = 1;
            String title = messages.get(0).getTitle();
            String html_data = messages.get(0).getDescription();
            String imgUrl = messages.get(0).getMediaContent();
            String guid = messages.get(0).getGuid();
            final int msg_pos = position - 1;
            Bundle b = new Bundle();
            b.putString("html_data", html_data);
            b.putString("title", title);
            b.putString("img_url", imgUrl);
            b.putInt("section_pos", section_pos);
            b.putInt("msg_pos", msg_pos);
            b.putBoolean("isMap", is_map);
            b.putBoolean("isVideo", is_video);
            b.putString("guid", guid);
            if (is_map) {
                if (messages.get(0).getDistance() != null) {
                    // The distance is in km and truncated: "3.7" shows as 3km, while "0.45"
                    // truncates to 0 and is redone in metres as 450m.
                    int dist = (int) Float.parseFloat(messages.get(0).getDistance());
                    String unit = "km";
                    if (dist == 0) {
                        dist = (int) (Float.parseFloat(messages.get(0).getDistance()) * 1000);
                        unit = "m";
                    }

                    extra_info = messages.get(0).getAddress() + " (" + dist + unit + ")";

                    b.putString("extraInfo", extra_info);
                }
            } else {
                Date pubDate = null;
                try {
                    pubDate = df.parse(messages.get(0).getDate());
                } catch (Exception e) {
                }
                // A missing or unreadable date gives no time label.
                if (pubDate != null) {
                    // Age in milliseconds; it is divided by 1000 so, for example, 90 000 ms is
                    // passed as 90 seconds.
                    long post_time = current_time - pubDate.getTime();
                    extra_info = Utils.getTimeAsString((int) (post_time / 1000), true);

                    b.putString("extraInfo", extra_info);
                }

            }
            if (is_video) {
                // The video id is the "v" query parameter of the media URL: "...watch?v=abc" gives
                // "abc", and a URL without it gives null.
                Uri uri = Uri.parse(messages.get(0).getMedia());
                String vidImg = messages.get(0).getMediaContent();
                String vidId = uri.getQueryParameter("v");
                b.putString("videoId", vidId);
                b.putString("videoImage", vidImg);
            }

            // Single-entry lists carry this message's location under the same keys that
            // onOptionsItemSelected fills for the whole feed.
            ArrayList<String> map_data_lng = new ArrayList<String>(1);
            ArrayList<String> map_data_lat = new ArrayList<String>(1);
            ArrayList<String> map_data_address = new ArrayList<String>(1);
            ArrayList<String> map_data_title = new ArrayList<String>(1);
            map_data_lng.add(messages.get(msg_pos).getLng());
            map_data_lat.add(messages.get(msg_pos).getLat());
            map_data_address.add(messages.get(msg_pos).getAddress());
            map_data_title.add(messages.get(msg_pos).getTitle());
            b.putStringArrayList("map_data_address", map_data_address);
            b.putStringArrayList("map_data_lng", map_data_lng);
            b.putStringArrayList("map_data_lat", map_data_lat);
            b.putStringArrayList("map_data_title", map_data_title);
            Intent i = new Intent(TableViewController.this, HTMLClient.class);
            i.putExtras(b);
            // The dialog is dismissed before finish, and finish takes this screen off the back
            // stack, so back from the detail screen skips the list.
            progressDialog.dismiss();
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        Resources r = getResources();
        // The header image is shown only when the section has a non-empty header configured.
        if (appState.getWs().getSections().get(section_pos).getHeader() != null && !appState.getWs().getSections().get(section_pos).getHeader().equals("")) {
            ImageView headerImage = (ImageView) findViewById(R.id.header_img);
            // The configured height is in dp and is turned into pixels; for example "50" on a
            // screen of density 2.0 gives 100 px.
            headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getHeaderHeight()), r.getDisplayMetrics());
            // R.drawable.pixel is shown until the image has loaded.
            UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getHeader(), 1, section_pos), R.drawable.pixel);
            if (appState.getWs().getSections().get(section_pos).getHeaderLink() != null && !appState.getWs().getSections().get(section_pos).getHeaderLink().equals("")) {
                headerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appState.getWs().getSections().get(section_pos).getHeaderLink().startsWith("youtube:")) {
                            String[] separated = appState.getWs().getSections().get(section_pos).getHeaderLink().split(":");
                            String url = "ytv://"+separated[1];
                            Intent lVideoIntent = new Intent(null, Uri.parse(url),TableViewController.this, OpenYouTubePlayerActivity.class);
                            TableViewController.this.startActivity(lVideoIntent);
                        }
                        else {
                            // Any other link opens in WebBrowserView, passed as html_url.
                            Intent i = new Intent(TableViewController.this, WebBrowserView.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getHeaderLink());
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });
            }
        }

        // Footer image: the same rules as the header, using the footer fields.
        if (appState.getWs().getSections().get(section_pos).getFooter() != null && !appState.getWs().getSections().get(section_pos).getFooter().equals("")) {
            ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
            footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(appState.getWs().getSections().get(section_pos).getFooterHeight()), r.getDisplayMetrics());
            UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getFooter(), 1, section_pos), R.drawable.pixel);
            if (appState.getWs().getSections().get(section_pos).getFooterLink() != null && !appState.getWs().getSections().get(section_pos).getFooterLink().equals("")) {
                footerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appState.getWs().getSections().get(section_pos).getFooterLink().startsWith("youtube:")) {
                            String[] separated = appState.getWs().getSections().get(section_pos).getFooterLink().split(":");
                            String url = "ytv://"+separated[1];
                            Intent lVideoIntent = new Intent(null, Uri.parse(url),TableViewController.this, OpenYouTubePlayerActivity.class);
                            TableViewController.this.startActivity(lVideoIntent);
                        }
                        else {
                        Intent i = new Intent(TableViewController.this, WebBrowserView.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("html_url", appState.getWs().getSections().get(section_pos).getFooterLink());
                        i.putExtras(bundle);
                        startActivity(i);
                        }
                    }
                });
            }
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; the scroll listener attaches it only while a page is loading.
        footerView = (LinearLayout) inflater.inflate(R.layout.footer_load_more, null, false);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

        // Tapping a row opens HTMLClient with the same extras that the single-message path builds.
        mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                                                             @Override
                                                                             public void onItemClick(AdapterView parent, View view, int position, long id) {


                                                                                 // The list position is one ahead of the message
                                                                                 // index, so position 1 maps to messages.get(0).
                                                                                 final String title = messages.get(position - 1).getTitle();

                                                                                 final String html_data = messages.get(position - 1).getDescription();
                                                                                 final String img_url = messages.get(position - 1).getMediaContent();
                                                                                 final String guid = messages.get(position - 1).getGuid();
                                                                                 final int msg_pos = position - 1;
                                                                                 Bundle b = new Bundle();
                                                                                 b.putString("html_data", html_data);
                                                                                 b.putString("title", title);
                                                                                 b.putString("img_url", img_url);
                                                                                 b.putInt("section_pos", section_pos);
                                                                                 b.putInt("msg_pos", msg_pos);

                                                                                 b.putBoolean("isMap", is_map);
                                                                                 b.putBoolean("isVideo", is_video);
                                                                                 b.putString("guid", guid);
                                                                                 // The distance and date labels follow the same rules
                                                                                 // as the single-message path above.
                                                                                 if (is_map) {

                                                                                     if (messages.get(position - 1).getDistance() != null) {
                                                                                         int dist = (int) Float.parseFloat(messages.get(position - 1).getDistance());
                                                                                         String unit = "km";
                                                                                         if (dist == 0) {
                                                                                             dist = (int) (Float.parseFloat(messages.get(position - 1).getDistance()) * 1000);
                                                                                             unit = "m";
                                                                                         }

                                                                                         extra_info = messages.get(position - 1).getAddress() + " (" + dist + unit + ")";

                                                                                         b.putString("extraInfo", extra_info);
                                                                                     }
                                                                                 } else {
                                                                                     Date pubDate = null;
                                                                                     try {
                                                                                         pubDate = df.parse(messages.get(position - 1).getDate());
                                                                                     } catch (Exception e) {
                                                                                     }
                                                                                     if (pubDate != null) {
                                                                                         long post_time = current_time - pubDate.getTime();
                                                                                         extra_info = Utils.getTimeAsString((int) (post_time / 1000), true);

                                                                                         b.putString("extraInfo", extra_info);
                                                                                     }

                                                                                 }
                                                                                 if (is_video) {
                                                                                     Uri uri = Uri.parse(messages.get(position - 1).getMedia());
                                                                                     String vidImg = messages.get(position - 1).getMediaContent();
                                                                                     String vidId = uri.getQueryParameter("v");
                                                                                     b.putString("videoId", vidId);
                                                                                     b.putString("videoImage", vidImg);
                                                                                 }

                                                                                 ArrayList<String> map_data_lng = new ArrayList<String>(1);
                                                                                 ArrayList<String> map_data_lat = new ArrayList<String>(1);
                                                                                 ArrayList<String> map_data_address = new ArrayList<String>(1);
                                                                                 ArrayList<String> map_data_title = new ArrayList<String>(1);
                                                                                 map_data_lng.add(messages.get(msg_pos).getLng());
                                                                                 map_data_lat.add(messages.get(msg_pos).getLat());
                                                                                 map_data_address.add(messages.get(msg_pos).getAddress());
                                                                                 map_data_title.add(messages.get(msg_pos).getTitle());
                                                                                 b.putStringArrayList("map_data_address", map_data_address);
                                                                                 b.putStringArrayList("map_data_lng", map_data_lng);
                                                                                 b.putStringArrayList("map_data_lat", map_data_lat);
                                                                                 b.putStringArrayList("map_data_title", map_data_title);
                                                                                 Intent i = new Intent(TableViewController.this, HTMLClient.class);
                                                                                 i.putExtras(b);
                                                                                 // Unlike the single-message path, this screen is not
                                                                                 // finished, so back returns to the list.
                                                                                 startActivity(i);
                                                                             }
                                                                         }

        );

        // Pull-to-refresh stamps the time of this pull and reloads the whole feed through
        // GetDataTask.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

                                                      @Override
                                                      public void onRefresh(PullToRefreshBase refreshView) {

                                                          // The label shows the current time of this pull as
                                                          // an abbreviated date and time.
                                                          mPullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

                                                          // Do work to refresh the list here.
                                                          new GetDataTask().execute();
                                                      }
                                                  }

        );

        // Set before any rows are built; every row builder, including the paging and refresh
        // tasks, checks it.
        showExtra = true;
        ListView actualListView = mPullRefreshListView.getRefreshableView();

        actualListView.setDivider(null);

        titles = new ArrayList<String[]>();

        // One titles entry per message in the same order, keeping row and message indices aligned.
        for (Message msg : messages) {
            String img_url = msg.getMediaThumb();
            String extra_info = "";
            if (is_video) {
                // Video rows show the full media image instead of the thumbnail.
                img_url = msg.getMediaContent();
            }
            if (showExtra) {
                if (is_map) {

                    if (msg.getDistance() != null) {
                        int dist = (int) Float.parseFloat(msg.getDistance());

                        String unit = "km";
                        if (dist == 0) {
                            dist = (int) (Float.parseFloat(msg.getDistance()) * 1000);
                            unit = "m";
                        }

                        extra_info = msg.getAddress() + " (" + dist + unit + ")";
                    }
                } else {
                    Date pubDate = null;
                    try {
                        pubDate = df.parse(msg.getDate());
                    } catch (Exception e) {
                    }
                    if (pubDate != null)
                        extra_info = Utils.getTimeAsString((int) ((current_time - pubDate.getTime()) / 1000), true);
                }
            }
            // The summary drops <img> tags, turns the HTML into plain text and replaces newlines
            // with spaces; for example "<b>Sale</b><img src=a.png> today" becomes "Sale today".
            String[] f = {msg.getTitle(), android.text.Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n", " "), img_url, extra_info};
            titles.add(f);
        }

        // The adapter keeps this titles list, so later changes reach the screen once
        // notifyDataSetChanged is called.
        mAdapter = new TVCArrayAdapter(TableViewController.this, titles,
                section_pos);

        actualListView.setAdapter(mAdapter);

        actualListView.setScrollingCacheEnabled(false);
        actualListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // True when the last row, counting header and footer rows, is on screen.
                boolean lastItem = firstVisibleItem + visibleItemCount == totalItemCount;


                // The adapter count is taken minus 2 extra rows; another page is asked for only
                // when that count is a whole multiple of the page size. For example, with maxRows
                // 20, a count of 22 gives 20 % 20 == 0 and requests more, while 17 gives 15 % 20
                // != 0 because a short page means the feed has ended.
                boolean any_more = (mPullRefreshListView.getRefreshableView().getAdapter().getCount() - 2) % Integer.parseInt(appState.getWs().getSections().get(section_pos).getMaxRows()) == 0;
                // The loading flag keeps repeated scroll events from starting a second request
                // before the first one finishes.
                if (!loading && lastItem && any_more) {
                    loading = true;
                    // Adding the footer raises the adapter count by one, which LoadNextPage takes
                    // into account when it works out the offset.
                    mPullRefreshListView.getRefreshableView().addFooterView(footerView, null, false);
                    new LoadNextPage().execute("");
                }
            }
        });


        // Ends the dialog shown by LoadViewTask once the list is in place.
        progressDialog.dismiss();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only map sections get the map action, with item id 0, which onOptionsItemSelected opens.
        if (is_map) {
            menu.add(Menu.NONE, 0, 0, R.string.map)
                    .setIcon(R.drawable.ic_maps)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    /**
     * itemId is the section position to open; CLEAR_TOP brings back an existing ModuleLauncher,
     * and this screen finishes so it does not stay behind it.
     */
    @Override
    public void onSideNavigationItemClick(int itemId) {
        Intent intent = new Intent(this, ModuleLauncher.class);
        intent.putExtra("section_pos", itemId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Only menu type "4" creates sideNavigationView; because && stops early, other types never
        // touch it and go straight to the normal back.
        if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
            sideNavigationView.hideMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the side menu for type "4" and acts as back for every other type.
        if (item.getItemId() == android.R.id.home) {
            if (appState.getWs().getConfig().getMenuType().equals("4")) {
                sideNavigationView.toggleMenu();
            } else {
                onBackPressed();
            }
        }
        // Id 0 is the map action; the four lists are filled in message order, so index i in each
        // list describes the same message.
        if (item.getItemId() == 0) {
            Bundle b = new Bundle();
            b.putString("title", getResources().getString(R.string.map));
            ArrayList<String> map_data_lng = new ArrayList<String>(messages.size());
            ArrayList<String> map_data_lat = new ArrayList<String>(messages.size());
            ArrayList<String> map_data_address = new ArrayList<String>(messages.size());
            ArrayList<String> map_data_title = new ArrayList<String>(messages.size());
            for (Message msg : messages) {
                map_data_lng.add(msg.getLng());
            }
            for (Message msg : messages) {
                map_data_lat.add(msg.getLat());
            }
            for (Message msg : messages) {
                map_data_address.add(msg.getAddress());
            }
            for (Message msg : messages) {
                map_data_title.add(msg.getTitle());
            }
            b.putStringArrayList("map_data_address", map_data_address);
            b.putStringArrayList("map_data_lng", map_data_lng);
            b.putStringArrayList("map_data_lat", map_data_lat);
            b.putStringArrayList("map_data_title", map_data_title);
            Intent mapIntent = new Intent(TableViewController.this, MapViewController.class);
            mapIntent.putExtras(b);
            startActivity(mapIntent);
            return true;
        }
        // Returns true for every item, whether or not it was handled.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the app is coming back from the background, the config is fetched again.
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        // Stops the timer that this or another screen started in onPause.
        appState.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Started on every pause; the next screen's onResume stops it.
        appState.startActivityTransitionTimer();
    }

    /**
     * Fetches the next page when the list is scrolled to its end and appends it to messages and
     * titles.
     */
    private class LoadNextPage extends AsyncTask<String, Void, String> {
        private List<Message> new_messages;

        @Override
        protected String doInBackground(String... params) {

            // The offset is the number of messages already shown: for example 20 rows plus 2 extra
            // rows plus the loading footer give 23, and 23 - 3 = 20.
            String newFeedURL = feedURL + "&more=1&count=" + (mPullRefreshListView.getRefreshableView().getAdapter().getCount() - 3);


            new_messages = Utils.loadFeed(newFeedURL);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // An empty page only removes the footer and clears loading, leaving the list
            // unchanged.
            if (new_messages.size() > 0) {

                for (Message msg : new_messages) {
                    // Each new message is added to messages and titles in the same order, so tap
                    // positions stay correct.
                    messages.add(msg);
                    String img_url = msg.getMediaThumb();
                    String extra_info = "";
                    if (is_video) {
                        img_url = msg.getMediaContent();
                    }
                    if (showExtra) {
                        if (is_map) {

                            if (msg.getDistance() != null) {
                                int dist = (int) Float.parseFloat(msg.getDistance());

                                String unit = "km";
                                if (dist == 0) {
                                    dist = (int) (Float.parseFloat(msg.getDistance()) * 1000);
                                    unit = "m";
                                }

                                extra_info = msg.getAddress() + " (" + dist + unit + ")";
                            }
                        } else {
                            Date pubDate = null;
                            try {
                                pubDate = df.parse(msg.getDate());
                            } catch (Exception e) {
                            }
                            if (pubDate != null)
                                extra_info = Utils.getTimeAsString((int) ((current_time - pubDate.getTime()) / 1000), true);
                        }
                    }
                    String[] f = {msg.getTitle(), android.text.Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n", " "), img_url, extra_info};
                    titles.add(f);
                }
                mAdapter.notifyDataSetChanged();

                // The footer is removed before loading is cleared, so the offset of the next
                // request counts only real rows.
                mPullRefreshListView.onRefreshComplete();
                mPullRefreshListView.getRefreshableView().removeFooterView(footerView);
                loading = false;
            } else {
                mPullRefreshListView.getRefreshableView().removeFooterView(footerView);
                loading = false;
            }
        }
    }

    /**
     * Pull-to-refresh: reloads the first page of the feed, stores it in the cache and replaces
     * every row.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private List<Message> new_messages;

        @Override
        protected Void doInBackground(Void... params) {
            new_messages = Utils.loadFeed(feedURL);
            try {
                // Overwrites the cache entry that LoadViewTask reads, so the next visit opens with
                // this refreshed feed.
                oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, new_messages);
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Titles are cleared and rebuilt from the new messages so row indices keep matching
            // message indices for the tap handler; ages count from now.
            messages = new_messages;
            current_time = System.currentTimeMillis();
            titles.clear();
            for (Message msg : messages) {
                String img_url = msg.getMediaThumb();
                // Reset for each row, so a row that gets no distance or date ends up with an empty
                // label.
                extra_info = "";
                if (is_video) {
                    img_url = msg.getMediaContent();
                }
                if (showExtra) {
                    if (is_map) {

                        if (msg.getDistance() != null) {
                            int dist = (int) Float.parseFloat(msg.getDistance());

                            String unit = "km";
                            if (dist == 0) {
                                dist = (int) (Float.parseFloat(msg.getDistance()) * 1000);
                                unit = "m";
                            }

                            extra_info = msg.getAddress() + " (" + dist + unit + ")";
                        }
                    } else {
                        Date pubDate = null;
                        try {
                            pubDate = df.parse(msg.getDate());
                        } catch (Exception e) {
                        }
                        if (pubDate != null) {
                            long post_time = current_time - pubDate.getTime();
                            extra_info = Utils.getTimeAsString((int) (post_time / 1000), true);
                        }
                    }
                }
                String[] f = {msg.getTitle(), android.text.Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n", " "), img_url, extra_info};
                titles.add(f);
            }
            // Redraws from the rebuilt titles, then hides the pull-to-refresh indicator.
            mAdapter.notifyDataSetChanged();
            mPullRefreshListView.onRefreshComplete();
        }
    }
}
