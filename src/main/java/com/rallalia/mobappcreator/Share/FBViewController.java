/*
 * Shows the signed-in user's Facebook friends in a list and sends a Facebook app request to the
 * friends the user picks. onCreate builds the themed screen and menu from the shared MainConfig.
 * It then loads the friends at once if a session is already open; otherwise it sets
 * pickFriendsWhenSessionOpened so that onSessionStateChanged loads them once the session opens.
 * getFriendsList fills the list with an FBFriendsAdapter that is given this activity. The public
 * addUser, removeUser and userExists keep the selection in selectedIds, ids and names and rewrite
 * the bottom label. Tapping that label joins the selected ids into one comma-separated string for
 * sendRequestDialog.
 */
package com.rallalia.mobappcreator.Share;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.mobappcreator.app_11078_11332.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FBViewController extends SherlockFragmentActivity implements ISideNavigationCallback{
	private Drawable backgroundDraw;
	String progress_text;
	private int section_pos;
	private String section_id;
	private UiLifecycleHelper lifecycleHelper;
	private ListView lv;
	/**
	 * Set only when onCreate finds no open session, and cleared by the first opened state, so the
	 * friends list loads once per activity.
	 */
	boolean pickFriendsWhenSessionOpened;
	private TextView myButton;
	private MainConfig appState;
	/**
	 * selectedIds blocks duplicates in constant time, while ids and names are parallel lists in
	 * pick order; names.get(0) is always the first friend still selected, and the label shows that
	 * name.
	 */
	private HashSet<String> selectedIds;
	private ArrayList<String> ids,names;
    private Drawable iconDraw;
    private SideNavigationView sideNavigationView;
	private ProgressDialog  progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        // The launching intent must carry extras, and section_pos indexes the configured sections
        // used throughout this class.
        Bundle b=getIntent().getExtras();
        section_id=b.getString("section_id");
        section_pos=b.getInt("section_pos");
        
        appState = ((MainConfig)getApplicationContext());
        
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState,
        		Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(),0,-1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),appState,section_pos);
        getWindow().setBackgroundDrawable(backgroundDraw);
        getSupportActionBar().setLogo(iconDraw);
		
		progress_text=appState.getWs()
				.getSections().get(section_pos).getWaitingMessage();
		
		String title=appState.getWs().getSections().get(section_pos).getName();
		// The configured colour is stored without '#', so it is prefixed for Color.parseColor; for
		// example "1A2B3C" becomes "#1A2B3C".
		String navBarColor="#"+appState.getWs().getConfig().getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Menu type "0" uses the tab layout with a TabMenu, and any other type uses the plain
        // layout. Only "4" creates sideNavigationView, so onBackPressed and onOptionsItemSelected
        // test the menu type before touching it.
        if(appState.getWs().getConfig().getMenuType().equals("0")){
        	setContentView(R.layout.fb_login_fragment_activity_tab);
            TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);			
			overridePendingTransition(0, 0);
        } else {
        	setContentView(R.layout.fb_login_fragment_activity);
        	if(appState.getWs().getConfig().getMenuType().equals("4")){
        		Utils.getHomeAndUpIndicator(
        				getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);    		
        		sideNavigationView = (SideNavigationView)findViewById(R.id.side_navigation_view);
        		sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
        		// The row height is integer text. The font size is parsed as a float and then
        		// truncated, so "14.7" gives 14.
        		sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, 
        				Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()),1));
        		sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), 
        				Color.parseColor("#"+appState.getWs().getConfig().getMenuFontColor()), 
        				(int) Float.parseFloat(appState.getWs().getConfig().getMenuFontSize()));
        		sideNavigationView.setMenuClickCallback(this); 
        	}
        }
        
        myButton = (TextView) this.findViewById(R.id.bottom_title);
        myButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	// Each id is followed by a comma, so ids "1" and "2" give "1,2,". With nothing
            	// selected, an empty string is passed as the recipients.
            	StringBuffer userIDS=new StringBuffer();
            	for(String userID: ids){
            		userIDS.append(userID+",");
            	}
                sendRequestDialog(userIDS.toString());
            }
        });
        
        selectedIds = new HashSet<String>();
        this.ids = new ArrayList<String>();
        this.names = new ArrayList<String>();
        
        lv = (ListView) findViewById(R.id.iconContainer);
        lv.setDivider(null);
        lv.setDividerHeight(2);
        
        // Session status changes from the lifecycle helper go to the same handler as the ones from
        // ensureOpenSession.
        lifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				FBViewController.this.onSessionStateChanged(session, state, exception);
			}
        });
        lifecycleHelper.onCreate(savedInstanceState);
        
        // A false result means a session open has just started, so loading waits for
        // onSessionStateChanged.
        if (ensureOpenSession()) {
        	getFriendsList();
        } else {
        	pickFriendsWhenSessionOpened = true;
        }
	}
	
	private boolean ensureOpenSession() {
	    if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
	        // The second argument allows the login UI. Its result comes back through
	        // onActivityResult, which hands it to the active session.
	        Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					FBViewController.this.onSessionStateChanged(session, state, exception);
				}
	        });
	        return false;
	    }
	    return true;
	}
	
	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        // An opened state with the flag already cleared and no exception does nothing, so later
        // updates of an open session do not reload the list. The error toast shows only when this
        // call does not load friends.
        if (pickFriendsWhenSessionOpened && state.isOpened()) {
        	pickFriendsWhenSessionOpened = false;
        	getFriendsList();
        } else if (exception != null) {
        	Toast.makeText(getApplicationContext(), 
        			"Hubo un error obteniendo la lista de Amigos de Facebook", Toast.LENGTH_SHORT).show();
        }
	}
	
    private void getFriendsList(){
		// A new non-cancelable dialog is made on each call; the request callback dismisses it on
		// both success and error.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();
		
		Request request = Request.newMyFriendsRequest(Session.getActiveSession(), 
				new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				// On success the new adapter replaces any earlier one. On error the list keeps
				// whatever it showed before.
				if (response.getError() == null) {
					lv.setAdapter(new FBFriendsAdapter(FBViewController.this, appState, 
		        			users));
				} else {
					Toast.makeText(getApplicationContext(), 
							"Hubo un error obteniendo la lista de Amigos de Facebook", Toast.LENGTH_SHORT).show();
				}
				progressDialog.dismiss();
			}
		}); 
		
		// Disable caching so the friends list is always fresh
		HttpURLConnection connection = Request.toHttpConnection(request);
		connection.setUseCaches(false);
		// The prepared connection runs asynchronously, wrapped in a one-request batch, and its
		// result reaches the callback above.
		Request.executeConnectionAsync(connection, new RequestBatch(request));
    }
	
    /**
     * userId may hold several comma-separated ids. The request message is the current section's
     * mail body.
     */
    public void sendRequestDialog(String userId) {
        Bundle params = new Bundle();
        params.putString("message", appState.getWs().getSections().get(section_pos)
        		.getMailBody());
        params.putString("to", userId);

        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(this,
                Session.getActiveSession(),
                params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                        FacebookException error) {
                        // Cancelling and other errors end without any message. A success toast
                        // shows only when the result holds a "request" id.
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                            }
                        } else {
                            final String requestId = values.getString("request");
                            if (requestId != null) {
                            	Toast.makeText(getApplicationContext(), 
                            			getResources().getString(R.string.invitation_sent), 
                            			Toast.LENGTH_SHORT).show();
                            }
                        }   
                    }

                })
                .build();
        requestsDialog.show();
    }
	
	public void addUser(String userID,String name){
		// HashSet.add returns false for an id already picked, so a repeat call changes neither the
		// lists nor the label.
		if(selectedIds.add(userID)){
			ids.add(userID);
			names.add(name);
			
			// The label names the first pick and counts the rest. With 3 picks it shows
			// names.get(0) with 3 - 1 = 2 more friends.
			if(ids.size()==1){
				myButton.setText(getResources().getString(R.string.invite_to)+" "+name);
			} else if(ids.size()==2) {
				myButton.setText(getResources().getString(R.string.invite_to)+" "+
						names.get(0) +" y a un amigo más?");
			} else if(ids.size()>2) {
				myButton.setText(getResources().getString(R.string.invite_to)+" "+
						names.get(0) +" y a "+((ids.size())-1)+" amigos más?");
			}
		}
	}
	
	/**
	 * Checks only the id set, so the lookup does not depend on how many friends are picked.
	 */
	public boolean userExists(String userID){
		return selectedIds.contains(userID);
	}
	
	/**
	 * Removing an id that is not selected still updates the label. The name goes from the id's
	 * place, so names stay in step with ids when two friends share a name.
	 */
	public void removeUser(String userID,String name){
		int pos = ids.indexOf(userID);
		ids.remove(userID);
		if (pos >= 0) names.remove(pos);
		selectedIds.remove(userID);
		
		// With nothing left selected, the label goes back to the prompt text. Otherwise it follows
		// the same one, two or more rules as addUser.
		if(ids.size()==0){
			myButton.setText(getResources().getString(R.string.select_friends_to_invite));
		} else if(ids.size()==1){
			myButton.setText(getResources().getString(R.string.invite_to)+" "+
					names.get(0));
		} else if(ids.size()==2) {
			myButton.setText(getResources().getString(R.string.invite_to)+" "+
					names.get(0) +" y a un amigo más?");
		} else if(ids.size()>2) {
			myButton.setText(getResources().getString(R.string.invite_to)+" "+
					names.get(0) +" y a "+((ids.size())-1)+" amigos más?");
		}
	}
	
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Hands the login activity's result to the active session so that an open started in
        // ensureOpenSession can finish.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// Opens the chosen section through ModuleLauncher with CLEAR_TOP and no animation, then
		// finishes this screen.
		Intent intent = new Intent(this, ModuleLauncher.class);
		intent.putExtra("section_pos", itemId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
    
    @Override
    public void onBackPressed() {    
    	// The menu type is checked first, so sideNavigationView is only read when menu type "4"
    	// created it.
    	if(appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()){
    		sideNavigationView.hideMenu();
    	} else {
    		super.onBackPressed();
    	}
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Home toggles the side menu for menu type "4" and otherwise acts as back. Every item
		// reports itself handled.
		switch (item.getItemId()){
		case android.R.id.home:
			if(appState.getWs().getConfig().getMenuType().equals("4")){
				sideNavigationView.toggleMenu();
			} else {
				onBackPressed();
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
        // When MainConfig marks the app as having been in the background, the configuration is
        // fetched again.
        if(appState.wasInBackground){
        	new AsyncConfRetrieve(this).execute();
        }
        // Stops the timer that onPause starts, so moving between this app's activities leaves it
        // stopped.
        appState.stopActivityTransitionTimer();
	}
	
	@Override 
	public void onPause() { 
	    super.onPause(); 
	    appState.startActivityTransitionTimer(); 
	}

}
