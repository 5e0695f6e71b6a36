/*
 * Shows a section's photo feed as a swipeable gallery that opens at the "photo_pos" extra.
 * onCreate chooses the feed URL (the section's external feed when it is enabled, otherwise the API
 * getFeed call), styles the action bar and places a HackyViewPager, plus a side menu for menu type
 * "4", in a RelativeLayout. LoadViewTask fills the static messages field from the on-disk
 * ObjectCache or, when that yields nothing, from the network. It then installs SamplePagerAdapter,
 * which reads the same field to build one zoomable PhotoView per message.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.HelperClasses.HackyViewPager;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_11078_11332.R;

import java.io.IOException;
import java.util.List;

import org.developerworks.android.Message;

import uk.co.senab.photoview.PhotoView;

public class SwypePhotoView extends SherlockActivity implements ISideNavigationCallback {

    private ViewPager mViewPager;
    private ProgressDialog progressDialog;
    private String feedURL;
    private ObjectCache oc;
    private int section_pos;
    private String cat_id;
    private int photo_pos;
    private String progress_text;
    /**
     * Static so the static SamplePagerAdapter can read it. LoadViewTask fills it before the
     * adapter is set, and every instance of this activity shares it.
     */
    private static List<Message> messages;
    MainConfig appState;
    private String title;
    private Drawable iconDraw;
    private SideNavigationView sideNavigationView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String section_id = extras.getString("section_id");
        section_pos = extras.getInt("section_pos");
        cat_id = extras.getString("cat_id");

        appState = ((MainConfig)this.getApplicationContext());

        // Falls back to the first photo when the extra is absent.
        photo_pos = extras.getInt("photo_pos", 0);

        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState,
                appState.getWs().getConfig().getIcon(), 0, -1));
        getSupportActionBar().setLogo(iconDraw);

        oc = new ObjectCache();

        // Query string for the built-in API. Latitude and longitude are fixed at zero, and the
        // section, category, token, user and hash values identify the request.
        String params = "?m=getFeed&secID="+section_id+"&lat=0.000000&lng=0.000000&catID="+cat_id
                +"&token="+appState.getWs().getConfig().getToken()+"&user="+appState.getUserUuid()+"&hash="+appState.getHash();

        // The external feed is used only when the flag is "1" and its URL is not empty; otherwise
        // the API URL is used.
        if (appState.getWs().getSections().get(section_pos).getUseURLFeed().equals("1")
                && !appState.getWs().getSections().get(section_pos).getUrlExternalFeed().equals("")) {
            feedURL = appState.getWs().getSections().get(section_pos).getUrlExternalFeed();
        } else {
            feedURL = MainConfig.API_URL + params;
        }

        progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
        title = appState.getWs().getSections().get(section_pos).getName();
        String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RelativeLayout layout = new RelativeLayout(this);
        // The pager goes first in the RelativeLayout, so a side menu added after it draws on top.
        mViewPager = new HackyViewPager(this);
        layout.addView(mViewPager);

        if(appState.getWs().getConfig().getMenuType().equals("4")) {
            //slide menu specific initialization stuff
            Utils.getHomeAndUpIndicator(this.getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
            sideNavigationView = new SideNavigationView(this);

            sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
            sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().
                    getMenuRowHeight()), 1));
            sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().
                    getMenuFontColor()), (int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
            sideNavigationView.setMenuClickCallback(this);
            // The side menu is created in code and added to the layout here, because this screen
            // has no XML layout to hold it.
            layout.addView(sideNavigationView);
            //end of slide menu
        }

        setContentView(layout);

        new LoadViewTask().execute();
    }

    @Override
    public void onSideNavigationItemClick(int itemId) {
        Intent iMain = new Intent(SwypePhotoView.this, ModuleLauncher.class);
        iMain.putExtra("section_pos", itemId);
        iMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SwypePhotoView.this.startActivity(iMain);
        overridePendingTransition(0, 0);
        SwypePhotoView.this.finish();
    }

    @Override
    public void onBackPressed() {

        // sideNavigationView exists only for menu type "4", so the type check has to come first.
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
                if(appState.getWs().getConfig().getMenuType().equals("4")) {
                    sideNavigationView.toggleMenu();
                } else {
                    onBackPressed();
                }
                break;

        }

        // Returns true for every item, so the selection is always consumed.
        return true;
    }

    protected void onResume(){
        super.onResume();
        // Fetches the configuration again if the application was in the background, then stops the
        // transition timer that onPause starts.
        if(appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        appState.stopActivityTransitionTimer();
    }
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
    }

    /**
     * Static nested class, so it holds no implicit reference to the activity, only the Context
     * passed in.
     */
    static class SamplePagerAdapter extends PagerAdapter {

        private MainConfig appState;
        private Context c;
        private int section_pos;

        public SamplePagerAdapter(Context c, MainConfig appState, int section_pos) {

            this.appState = appState;
            this.c = c;
            this.section_pos = section_pos;
        }

        @Override
        public int getCount() {
            // The count comes straight from the shared list, so the adapter must not be installed
            // until LoadViewTask has filled it.
            return messages.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            PhotoView photoView = new PhotoView(container.getContext());

            String url_img;

            // Uses the same external-feed test as onCreate. External feeds hold full image URLs in
            // the media content, while API feeds hold a file name that is fetched through getFile.
            // For example, "a.jpg" becomes API_URL + "?m=getFile&user=...&hash=...&image=a.jpg".
            if(appState.getWs().getSections().get(section_pos).getUseURLFeed().equals("1")
                    && !appState.getWs().getSections().get(section_pos).getUrlExternalFeed().equals("")) {

                url_img = messages.get(position).getMediaContent();

            } else {
                url_img = MainConfig.API_URL + "?m=getFile&user="+appState.getUserUuid()+"&hash="
                        +appState.getHash()+"&image="+messages.get(position).getMediaContent();
            }

            // The placeholder is shown until the image arrives, and the callback then switches the
            // page to FIT_CENTER scaling.
            UrlImageViewHelper.setUrlDrawable(photoView, url_img, R.drawable.photo_placeholder, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            });

            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Logs an item view each time the pager creates this page. That includes neighbouring
            // pages built before they are shown and pages rebuilt after being destroyed.
            new AsyncEventRegister(c, "itemID", messages.get(position).getGuid()).execute();
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the PhotoView itself, so identity comparison is enough.
            return view == object;
        }

    }

    private class LoadViewTask extends AsyncTask<Void, Integer, Void>
    {
        //Before running code in separate thread
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SwypePhotoView.this);
            progressDialog.setMessage(progress_text);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            synchronized(this)
            {
                try {
                    // The cache key joins the section position and category, so section 3 with
                    // category "12" gives "section_3_cat_12". A read error is only logged and
                    // leaves messages unchanged.
                    messages = (List<Message>) oc.readObject(getApplicationContext(), "section_"+ section_pos +"_cat_"+cat_id);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                // On a cache miss (or an empty cached list) the feed is downloaded and written
                // back, so later opens of the same section and category read from disk.
                if(messages==null || messages.isEmpty()) {
                    messages = Utils.loadFeed(feedURL);

                    try {
                        oc.writeObject(getApplicationContext(), "section_"+ section_pos +"_cat_"+cat_id, messages);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) { }

        @Override
        protected void onPostExecute(Void result) {
            // An empty list warns the user and finishes the activity.
            if (messages.size() <= 0) {
                Toast.makeText(SwypePhotoView.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
                finish();
            }

            // The adapter is created only after messages is loaded, and setCurrentItem then jumps
            // to the requested photo.
            SwypePhotoView.this.mViewPager.setAdapter(new SamplePagerAdapter(SwypePhotoView.this, appState, section_pos));
            SwypePhotoView.this.mViewPager.setCurrentItem(photo_pos);
            progressDialog.dismiss();

        }
    }
}
