/*
 * Shows one section's audio album: it loads the section's message feed, from a per-section and
 * per-category cache or else from the network, in a background task, groups the messages into
 * category tabs in a ViewPager, and streams the selected track through one MediaPlayer. onCreate
 * reads the intent extras and builds the feed URL, then LoadViewTask fills messages, and its
 * onPostExecute sets the layout, binds the views and selects the first track without playing.
 * startFromClick chooses a track and sets streamURL; execPlay toggles between preparing and
 * stopped using isTuning; play prepares asynchronously; onPrepared starts playback and a
 * one-second progress loop on handler. Completion and errors return the controls to the stopped
 * state.
 */
package com.rallalia.mobappcreator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.RoundedImageView;
import com.mobappcreator.app_11078_11332.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;

/**
 * The activity is its own listener for every MediaPlayer callback set in play and for side-menu
 * clicks, so all of them read and change the same player and view fields.
 */
public class AlbumViewController extends SherlockFragmentActivity
implements  OnCompletionListener, OnPreparedListener, OnErrorListener, OnBufferingUpdateListener, ISideNavigationCallback {
    private ObjectCache oc;
    String feedURL;
    private List<Message> messages;

    private MainConfig appState;
    
    private ProgressDialog progressDialog;
    private Drawable iconDraw;
    private Drawable backgroundDraw;
    /**
     * Created on the first play, reused for later tracks through reset, and released in onDestroy;
     * it stays null until a track is first played.
     */
    private MediaPlayer mp = null;
    /**
     * Runs the one-second progress updates; stop and onError clear its queue so that no update
     * runs after playback ends.
     */
    private final Handler handler = new Handler();
    private String cat_id;
    RoundedImageView songLogo;
    TextView songName;
    TextView songInfo;
    private Button play;
    private SeekBar seekBar;
    /**
     * A placeholder until startFromClick builds a getFile URL for a chosen message.
     */
    String streamURL = "http://";
    /**
     * True from the moment playback is requested until it stops or fails; execPlay reads it to
     * decide whether a press starts or stops playback.
     */
    boolean isTuning;
    private ProgressBar progressBar;
    String progress_text;
    /**
     * Index into the app's section list; it picks the feed settings, the background, the title and
     * the cache key.
     */
    int section_pos;
    private String[] tab_titles;
    AlbumFragmentAdapter tabpageAdapter;
    PageIndicator mIndicator;
    ViewPager mPager;
    private SideNavigationView sideNavigationView; 
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras; a missing section_pos becomes 0 through getInt's
        // default.
        Bundle extras = getIntent().getExtras();
        String section_id = extras.getString("section_id");
        section_pos = extras.getInt("section_pos");
        cat_id = extras.getString("cat_id");
		appState = (MainConfig) getApplicationContext();
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
	    backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
        getWindow().setBackgroundDrawable(backgroundDraw);
		
		getSupportActionBar().setLogo(iconDraw);

		oc = new ObjectCache();

		// Register event
		new AsyncEventRegister(this, "sectionID", section_id).execute();

        // Query for the built-in feed endpoint; the coordinates are sent as fixed zeros, and the
        // token, user id and hash come from app state.
        String params = "?m=getFeed&secID=" + section_id + "&lat=0.000000&lng=0.000000&catID=" + cat_id + "&token="
    			+ appState.getWs().getConfig().getToken() + "&user="
    			+ appState.getUserUuid() + "&hash="
    			+ appState.getHash();
    	// A section whose flag is "1" reads its own external feed URL, and params is then not
    	// used.
    	if (appState.getWs().getSections().get(section_pos)
    			.getUseURLFeed().equals("1")) {
    		feedURL = appState.getWs().getSections().get(section_pos)
    				.getUrlExternalFeed();
    	} else {
    		feedURL = MainConfig.API_URL + params;
    	}
    	
	    progress_text = appState.getWs().getSections().get(section_pos)
	    		.getWaitingMessage();
	    
	    String title = appState.getWs().getSections().get(section_pos).getName();
	    // The config stores colors without the leading "#", which Color.parseColor needs for hex
	    // values.
	    String navBarColor = "#"+appState.getWs().getConfig().getNavigationBarColor();
    	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
	    getSupportActionBar().setTitle(title);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    // The views that later methods use (play, seekBar, songName and the pager) exist only
	    // after this task's onPostExecute has called setContentView.
	    new LoadViewTask().execute();

    }

    /**
     * Seeks only while playing; onPrepared sets the bar's maximum to the track duration, so its
     * progress is a position in milliseconds.
     */
    private void seekChange(View v){
		  if(mp.isPlaying()){
			  SeekBar sb = (SeekBar)v;
			  mp.seekTo(sb.getProgress());
		  }
	  }

    /**
     * Finds the pos-th message among those in the tab named page, counting only messages of that
     * category, or every message when page is the localized "all" title. For example, with
     * categories A, B, A, page A and pos 1 select the third message. When nothing matches,
     * streamURL and the labels keep their previous values.
     */
    public void startFromClick(String page, int pos, Boolean startPlay) {
    	int i = 0;
    	for (Message msg: messages) {
    		if (msg.getCategory().equals(page) || page.equals(getResources().getString(R.string.all))) {
    			if (i == pos) {
    		        streamURL = MainConfig.API_URL + "?m=getFile&user="
    		                + appState.getUserUuid() + "&hash="
    		                + appState.getHash() + "&audio="
    		                + msg.getMedia();
    		    	UrlImageViewHelper.setUrlDrawable(songLogo, msg.getMediaThumb(), R.drawable.pixel);
    		    	songName.setText(msg.getTitle());
    		    	songInfo.setText(msg.getCategory());
    		    	// Register event
    				new AsyncEventRegister(getApplicationContext(), "itemID", msg.getGuid())
    						.execute();
    				break;
    			}
    			i++;
    		}
    	}
    	if (startPlay){
    		// A tapped row plays its track even while another one is playing.
    		isTuning = false;
    		execPlay();
    	}
    }
    
    //Media Player Methods
    private void play() {
        // Any current playback is stopped and the player reset before the new source is set,
        // because MediaPlayer accepts setDataSource only in its idle state.
        Uri myUri = Uri.parse(streamURL);
        try {
            if(mp==null){
                mp = new MediaPlayer();
            }
            else{
                stop();
                mp.reset();
            }

             mp.setDataSource(this, myUri);
             mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
             mp.setOnPreparedListener(this);
             mp.setOnCompletionListener(this);
             mp.setOnBufferingUpdateListener(this);
             mp.setOnErrorListener(this);

             // Preparation is asynchronous; playback starts in onPrepared, and a failure here is
             // reported by the catch below like a player error.
             mp.prepareAsync();

             // A new touch listener replaces the old one on each play; returning false leaves the
             // touch to the seek bar's own handling.
             seekBar.setOnTouchListener(new View.OnTouchListener() {

                 @Override
                 public boolean onTouch(View v, MotionEvent event) {

                     seekChange(v);
                     return false;
                 }

             });
        }
        catch (Throwable t){
            // A failure while setting up the player goes through onError with the unknown code, so
            // the controls reset just as they do for a player error.
            onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
      }
    
  //Toggle playback
    public void execPlay(){
    	// Does nothing while the feed is empty. When isTuning is set it stops playback and
    	// restores the play icon; otherwise it shows the stop icon, hides the button behind the
    	// spinner until onPrepared, and starts preparing.
    	if ( messages.size() > 0)
    		synchronized (this) {
    			if(isTuning){
    				isTuning=false;
    				progressBar.setVisibility(View.GONE);
    				play.setBackgroundResource(R.drawable.play);
    				stop();
    			}
    			else{
    				isTuning=true;
    				play.setBackgroundResource(R.drawable.stop);
    				play.setVisibility(View.GONE);
    				progressBar.setVisibility(View.VISIBLE);
    				play();
    			}
    		}
    }

    /**
     * Brings the button back, now with the stop icon set by execPlay, then starts playback and the
     * progress loop.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        play.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        seekBar.setMax(mp.getDuration());
        mp.start();
        startPlayProgressUpdater();
    }

    private void pause(){
          mp.pause();
    }

    private void stop(){
          // A pending progress update would run on the stopped player
          handler.removeCallbacksAndMessages(null);
          // The player is still null if nothing has been played yet.
          if(mp!=null){
          mp.stop();
          }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped, reset and released.
        stop();
        if(mp != null){
              mp.reset();
              mp.release();
        }
    }

    //completion listener
    @Override
    public void onCompletion(MediaPlayer mp) {
         // isTuning is still true when a track ends, so execPlay takes its stop branch and the
         // play icon returns.
         execPlay();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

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
        // The raw code and extra follow the name; the call in play's catch, with the unknown code
        // and extra 0, yields "Media Player Error: Unknown (1) 0".
        sb.append(" (" + what + ") ");
        sb.append(extra);
        Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
        // Buffering ends: the button shows play again
        isTuning = false;
        progressBar.setVisibility(View.GONE);
        play.setBackgroundResource(R.drawable.play);
        play.setVisibility(View.VISIBLE);
        handler.removeCallbacksAndMessages(null);
        return true;
    }

    /**
     * Buffering percentages are ignored; the spinner covers only the preparing phase.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    //Handle progress
    public void startPlayProgressUpdater() {
          // Reschedules itself every second while the player is playing; once it is not, it
          // pauses, sets the bar to zero and posts nothing more, which ends the loop.
          seekBar.setProgress(mp.getCurrentPosition());

          if (mp.isPlaying()) {
              Runnable notification = new Runnable() {
                  public void run() {

                              startPlayProgressUpdater();
                        }
              };
              handler.postDelayed(notification,1000);
          }else{
                        mp.pause();
                        seekBar.setProgress(0);
          }
    }
    
    public void refreshMessages() {
		// The feed is fetched and then stored under the same section_<pos>_cat_<id> key that
		// LoadViewTask reads, so a later load finds it; a write failure is only logged.
		messages = Utils.loadFeed(feedURL);
		try {
			oc.writeObject(getApplicationContext(),
					"section_" + section_pos + "_cat_" + cat_id, messages);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Rebuilds the tabs from the current messages: distinct categories in first-seen order, plus
     * the "all" title when there are two or more. For example, categories A, B, A give tabs A, B
     * and all, while one category gives a single tab. It uses the adapter and indicator that
     * onPostExecute creates.
     */
    public void refreshAdapter() {
		if ( messages.size() > 0) {
	    	ArrayList<String> cat_titles = new ArrayList<String>();
	    	for (Message msg: messages) {
	    		if (!cat_titles.contains(msg.getCategory())) {
	    			cat_titles.add(msg.getCategory());
	    		}
	    	}
	    	if (cat_titles.size() > 1) {
	    		cat_titles.add(getResources().getString(R.string.all));
	    	}
	    	tab_titles = cat_titles.toArray(new String[cat_titles.size()]);
	    	tabpageAdapter.setData(tab_titles, messages);
	    	tabpageAdapter.setCount(tab_titles.length);
	    	tabpageAdapter.notifyDataSetChanged();
	    	mIndicator.notifyDataSetChanged();
	        mPager.invalidate();
	    }
    }
    
    /**
     * Shows a blocking progress dialog, fills messages on a worker thread, then builds the whole
     * screen on the UI thread.
     */
    private class LoadViewTask extends AsyncTask<Void, Integer, Void>
    {
      //Before running code in separate thread
      @Override
      protected void onPreExecute()
      {
          
             progressDialog = new ProgressDialog(AlbumViewController.this);
             progressDialog.setMessage(progress_text);
             // Not cancelable, so the user waits until onPostExecute dismisses it.
             progressDialog.setCancelable(false);
             progressDialog.setIndeterminate(false);
             progressDialog.show();
      }

	  //The code to be executed in a background thread.
      @SuppressWarnings("unchecked")
      @Override
      protected Void doInBackground(Void... params)
      {
      	synchronized (this){
  			// Use the cached feed, or load and cache it if there is none
  	        try {
  				// A failed read is logged and leaves messages as it was, null on a first load,
  				// which the check below treats as a cache miss.
  				messages = (List<Message>) oc.readObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id);
  			} catch (IOException e) {
  				e.printStackTrace();
  			} catch (ClassNotFoundException e) {
  				e.printStackTrace();
  			}
  	        // A missing cache, or a cached empty list, triggers a network load.
  	        if (messages == null || messages.isEmpty()) {
  	        	messages = Utils.loadFeed(feedURL);
  	        	try {
  					// Even an empty result is written, so an empty cache entry leads to a network
  					// load on the next run.
  					oc.writeObject(getApplicationContext(), "section_" + section_pos + "_cat_" + cat_id, messages);
  				} catch (IOException e) {
  					e.printStackTrace();
  				}
  	        }

  			return null;
  		}
      }

      @Override
      protected void onProgressUpdate(Integer... values)
      {
      }

      //after executing the code in the thread
      @Override
      protected void onPostExecute(Void result)
      {
    		  // An empty feed still builds the screen, with no tabs; the user only gets a toast.
    		  if (messages.size() <= 0) {
    			  Toast.makeText(AlbumViewController.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
    		  }
    		  // Menu type "0" uses the tab layout, wired by TabMenu; any other type uses
    		  // album_view, and type "4" also adds the side navigation menu.
    		  if (appState.getWs().getConfig().getMenuType().equals("0")) {
  				  setContentView(R.layout.album_view_tab);
	  	  		  TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
	  			  TabMenu tbm = new TabMenu(AlbumViewController.this, appState, mTabHost);
	  			  tbm.setupViews(section_pos);
	  			overridePendingTransition(0,0);
	  		  } else {
	  			  setContentView(R.layout.album_view);
	  			  if (appState.getWs().getConfig().getMenuType().equals("4")) {
	  				Utils.getHomeAndUpIndicator(AlbumViewController.this.getWindow()
	  						.getDecorView()).setImageResource(R.drawable.sidemenu_icon);
	  				// set up side menu
	  				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
	        		sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
	        		// The row height is parsed as an integer, while the font size is parsed as a
	        		// float and truncated, so "14.5" becomes 14.
	        		sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
	        		sideNavigationView.setFontSpecs(appState.getWs().getConfig()
	        				.getMenuFont(), Color.parseColor("#"+appState.getWs().getConfig()
	        						.getMenuFontColor()), (int) Float.parseFloat(appState.getWs().getConfig()
	        								.getMenuFontSize()));
	        		sideNavigationView.setMenuClickCallback(AlbumViewController.this);
	  			  }
  			}
  			// These lookups rely on both layouts defining the same view ids.
  			play = (Button) findViewById(R.id.play);
  			play.setBackgroundResource(R.drawable.play);
  			isTuning=false;
  			progressBar = (ProgressBar)findViewById(R.id.marker_progress);
  			progressBar.setVisibility(View.GONE);
  			seekBar = (SeekBar) findViewById(R.id.mySeekBar);
  			songName = (TextView) findViewById(R.id.label);
  			songInfo = (TextView) findViewById(R.id.info);
  			songLogo = (RoundedImageView) findViewById(R.id.logo);
  			songLogo.setCornerRadius(10f);

  			RelativeLayout albumInfo = (RelativeLayout) findViewById(R.id.album_info);
  			RelativeLayout player = (RelativeLayout) findViewById(R.id.buttons);
  			      	String titleColor = "#" + appState.getWs().getConfig().getTitleFontColor();
  			      	String descColor = "#" + appState.getWs().getConfig().getDescriptionFontColor();
  			      	// The opacity is a fraction scaled to an alpha of 0 to 255; "0.5" gives 127.5,
  			      	// which truncates to 127.
  			      	int opacity = (int)(Float.valueOf(appState.getWs().getConfig().getRowOpacity())*255);
  			      	String BackColor = "#" + appState.getWs().getConfig().getRowEvenColor();
  			      	albumInfo.setBackgroundColor(Color.parseColor(BackColor));
  					albumInfo.getBackground().setAlpha(opacity);
  					player.setBackgroundColor(Color.parseColor(BackColor));
  					player.getBackground().setAlpha(opacity);
  					songName.setTextColor(Color.parseColor(titleColor));
  			      	songInfo.setTextColor(Color.parseColor(descColor));

  			      	play.setOnClickListener(new View.OnClickListener() {
  						public void onClick(View v) {
  							//Start the streaming task
  							execPlay();
  						}
  					});

  			      	// The tab titles are derived the same way as in refreshAdapter.
  			      	ArrayList<String> cat_titles = new ArrayList<String>();
  			      	for (Message msg: messages) {
  			      		if (!cat_titles.contains(msg.getCategory())) {
  			      			cat_titles.add(msg.getCategory());
  			      		}
  			      	}
  			      	if (cat_titles.size() > 1) {
  			      		cat_titles.add(getResources().getString(R.string.all));
  			      	}
  			      	tab_titles = cat_titles.toArray(new String[cat_titles.size()]);
  			      	tabpageAdapter = new AlbumFragmentAdapter(
  			      			getSupportFragmentManager(), tab_titles, messages);

  			      	mPager = (ViewPager) findViewById(R.id.pager);
  			      	mPager.setAdapter(tabpageAdapter);

  			      	TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
  				    mIndicator = indicator;
  			        indicator.setViewPager(mPager);

  					// Selects the first message of the first tab without playing it, so the header
  					// shows that track.
  					if (messages.size() > 0) {
  						startFromClick(tab_titles[0], 0, false);
  					}
  					progressDialog.dismiss();
  		  }

    }
    
	//Side Navigation menu click
	@Override
	public void onSideNavigationItemClick(int itemId) {
		// Opens the chosen section through ModuleLauncher with no transition; CLEAR_TOP removes
		// activities above an existing instance, and finish closes this one.
		Intent i = new Intent(this, ModuleLauncher.class);
		i.putExtra("section_pos", itemId);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(0, 0);
		finish();
	}
	@Override
	public void onBackPressed() {
		  // sideNavigationView is set only for menu type "4", so the type is checked before the
		  // view is used.
		  if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
			  sideNavigationView.hideMenu();
		  } else {
	         super.onBackPressed();
		  }
	}
	//Home button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				sideNavigationView.toggleMenu();
			} else {
				onBackPressed();
			}
		}
		// Every item is reported as handled, including ones other than home.
		return true;
	}

    @Override
    protected void onResume()
    {
    	super.onResume();
    	// After a return from the background the config is fetched again; the transition timer
    	// started in onPause is stopped on each resume.
    	if (appState.wasInBackground) {
    		new AsyncConfRetrieve(this).execute();
    	}
    	appState.stopActivityTransitionTimer();
    }
    @Override
    public void onPause()
    {
    	super.onPause();
    	appState.startActivityTransitionTimer();
    }
}
