/*
 * Plays an audio stream from the URL of the section chosen by the "section_pos" extra, with one
 * button that switches between starting and stopping. onCreate reads section data and styling from
 * the application-wide MainConfig and picks a layout by the configured menu type: a tabbed layout,
 * or a plain one that can also have a side menu. The button calls execPlay, which flips isTuning
 * and, when starting, calls play; play reuses or creates the one MediaPlayer and prepares it
 * asynchronously. onPrepared starts playback, while onCompletion and onError put the button back
 * in its play state.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.mobappcreator.app_11078_11332.R;

public class StreamPlayerActivity extends SherlockActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, ISideNavigationCallback {

    private Button play;
    private ProgressBar progressBar;
    /**
     * Created on the first call to play, reused by later calls and released in onDestroy; it stays
     * null until the first press.
     */
    private MediaPlayer mp=null;

    String streamURL="http://";
    int section_pos;
    MainConfig appState;
    private ProgressDialog progressDialog;
    String progress_text;
    /**
     * Set when playback is requested and cleared on stop, on completion or on error; execPlay
     * reads it to decide whether a press means start or stop.
     */
    boolean isTuning;
    private Drawable iconDraw;
    private Drawable backgroundDraw;
    private SideNavigationView sideNavigationView;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // section_pos indexes the configured section list, which is used throughout for the URL,
        // waiting message, title and event registration.
        section_pos = getIntent().getExtras().getInt("section_pos");
        appState = ((MainConfig)getApplicationContext());

        streamURL = appState.getWs().getSections().get(section_pos).getURL();

        progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();

        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState,
                appState.getWs().getConfig().getIcon(), 0, -1));

        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        this.getWindow().setBackgroundDrawable(backgroundDraw);

        getSupportActionBar().setLogo(iconDraw);
        String title = appState.getWs().getSections().get(section_pos).getName();

        // The config stores the color without a leading hash, so one is prefixed before
        // Color.parseColor, which throws IllegalArgumentException on a malformed value.
        String navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));

        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        new AsyncEventRegister(this, "sectionID", appState.getWs().getSections().get(section_pos).getSectionID()).execute();

        // Menu type "0" uses a layout holding a TabHost filled by TabMenu, and
        // overridePendingTransition(0, 0) turns off the switch animation. Other types use the
        // plain player layout, and type "4" also sets up the side navigation view.
        if(appState.getWs().getConfig().getMenuType().equals("0")) {
            setContentView(R.layout.radioplayer_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);

            overridePendingTransition(0, 0);
        } else {
            setContentView(R.layout.radioplayer);
            if(appState.getWs().getConfig().getMenuType().equals("4")) {
                //slide menu specific initialization stuff
                Utils.getHomeAndUpIndicator(this.getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);

                sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
                sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
                // Row height is an integer string scaled by Utils.getRelativeHeight. Font size is
                // parsed as a float and truncated, so "14.7" becomes 14.
                sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().
                        getMenuRowHeight()), 1));
                sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().
                        getMenuFontColor()), (int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
                sideNavigationView.setMenuClickCallback(this);
                //end of slide menu
            }
        }
        // Both layouts must define the play button and the marker_progress bar, since they are
        // looked up by the same ids whatever the menu type.
        play = (Button)findViewById(R.id.play);

        isTuning = false;

        progressBar = (ProgressBar)findViewById(R.id.marker_progress);
        progressBar.setVisibility(View.GONE);
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                execPlay();
            }
        });
        // Shows the section's waiting message in a non-cancelable dialog; the background step
        // holds no work, so onPostExecute dismisses it right away.
        new LoadViewTask().execute();
    }



    private void play() {
        Uri myUri = Uri.parse(streamURL);
        try {
            // An existing player is stopped and reset to the idle state before reuse, because
            // setDataSource is only allowed in that state.
            if(mp==null) {
                mp = new MediaPlayer();
            } else {
                mp.stop();
                mp.reset();
            }

            mp.setDataSource(this, myUri);

            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnBufferingUpdateListener(this);
            mp.setOnErrorListener(this);
            // Returns at once; the result arrives later through onPrepared, or through onError on
            // failure.
            mp.prepareAsync(); // prepare async to not block main thread
        } catch (Throwable t) {
            // Any setup failure, such as an unparsable URL or an illegal player state, goes
            // through onError so the UI resets the same way as for a playback error.
            onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * While tuning, a press restores the play image and stops the player. Otherwise it shows the
     * stop image, hides the button behind the spinner and starts preparing. Because the button
     * stays hidden until onPrepared, it cannot be pressed during preparation.
     */
    public void execPlay() {
        synchronized(this) {
            if(isTuning) {
                isTuning = false;
                progressBar.setVisibility(View.GONE);
                play.setBackgroundResource(R.drawable.playbtn);
                stop();
            } else {
                isTuning=true;
                play.setBackgroundResource(R.drawable.stopbtn);
                play.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                play();
            }
        }
    }
    @Override
    public void onPrepared(MediaPlayer mp) {

        // Brings back the button, which now shows the stop image, and starts playback.
        play.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        mp.start();
    }

    private void pause() {
        mp.pause();
    }
    /**
     * Only reached from execPlay while isTuning is true, and that state is only entered through a
     * call to play, so mp exists here.
     */
    private void stop() {
        mp.stop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where play was never pressed.
        if(mp!=null) {
            mp.stop();
            mp.release();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // isTuning is still true here, so execPlay takes its stop branch and shows the play button
        // again.
        execPlay();
    }



    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Builds the toast text from the codes. For example, what = MEDIA_ERROR_SERVER_DIED (100)
        // with extra -1004 gives "Media Player Error: Server Died (100) -1004".
        StringBuilder sb = new StringBuilder();
        sb.append("Media Player Error: ");
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                sb.append("Not Valid for Progressive Playback");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sb.append("Server Died");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sb.append("Unknown");
                break;
            default:
                sb.append(" Non standard (");
                sb.append(what);
                sb.append(")");
        }
        sb.append(" (" + what + ") ");
        sb.append(extra);
        Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
        // Tuning ends: the button shows play again
        isTuning = false;
        progressBar.setVisibility(View.GONE);
        play.setBackgroundResource(R.drawable.playbtn);
        play.setVisibility(View.VISIBLE);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) { }

    private class LoadViewTask extends AsyncTask<Void, Integer, Void>
    {
        //Before running code in separate thread
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(StreamPlayerActivity.this);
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

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

        }
    }

    @Override
    public void onSideNavigationItemClick(int itemId) {
        // Opens ModuleLauncher for the chosen section with CLEAR_TOP and finishes this screen, so
        // choosing from the side menu replaces this screen instead of stacking on top of it.
        Intent iMain = new Intent(StreamPlayerActivity.this, ModuleLauncher.class);
        iMain.putExtra("section_pos", itemId);
        iMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        StreamPlayerActivity.this.startActivity(iMain);
        overridePendingTransition(0, 0);
        StreamPlayerActivity.this.finish();
    }

    @Override
    public void onBackPressed() {

        // sideNavigationView is only assigned for menu type "4", so the type check has to come
        // first.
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

        // Returns true for every item, so ids other than home are consumed as well.
        return true;
    }

    protected void onResume(){
        super.onResume();
        // Fetches the configuration again when the application flag says the app was in the
        // background, then stops the timer that onPause started.
        if(appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        appState.stopActivityTransitionTimer();
    }
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
    }
}
