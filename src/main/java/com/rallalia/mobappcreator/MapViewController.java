/*
 * Shows a list of places as markers on a Google map, in a screen whose action bar, layout and menu
 * style follow the app configuration held by MainConfig. onCreate reads parallel latitude,
 * longitude, title and address lists from the launching intent and picks a tab or plain layout.
 * setUpMapIfNeeded then gets the map from the layout's fragment, and setUpMap places the markers
 * and frames the camera. The side navigation view is created only for menu type "4", and the back
 * and home handlers check that type before using it. onPause starts the shared activity transition
 * timer and onResume stops it.
 */
package com.rallalia.mobappcreator;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mobappcreator.app_11078_11332.R;

import java.util.ArrayList;

public class MapViewController extends SherlockFragmentActivity implements
		ISideNavigationCallback {

	private String title;
	MainConfig appState;
	private GoogleMap mMap;
	private Drawable iconDraw;
	/**
	 * The four map_data lists are parallel: index i of each describes the same place. All four are
	 * filled from intent extras in onCreate before setUpMap reads them.
	 */
	private ArrayList<String> map_data_lng = null;
	private ArrayList<String> map_data_lat = null;
	private ArrayList<String> map_data_address = null;
	private ArrayList<String> map_data_title = null;

	private int section_pos;
	private SideNavigationView sideNavigationView;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		section_pos = b.getInt("section_pos");
		title = b.getString("title");
		map_data_lng = b.getStringArrayList("map_data_lng");
		map_data_lat = b.getStringArrayList("map_data_lat");
		map_data_address = b.getStringArrayList("map_data_address");
		map_data_title = b.getStringArrayList("map_data_title");

		appState = ((MainConfig) getApplicationContext());
		iconDraw = Utils.loadDrawableFromFile(
				getApplicationContext(),
				appState,
				Utils.makeImageURL(appState, appState.getWs().getConfig()
						.getIcon(), 0, -1));

		getSupportActionBar().setLogo(iconDraw);
		// Prefixing "#" turns a bare hex value such as "1A2B3C" into "#1A2B3C", which
		// Color.parseColor accepts.
		String navBarColor = "#"
				+ appState.getWs().getConfig().getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Menu type "0" uses the layout with a TabHost. Every other type uses the plain layout,
		// and type "4" also sets up the side navigation drawer on it.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			setContentView(R.layout.map_v2_view_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);

			this.overridePendingTransition(0, 0);

		} else {
			setContentView(R.layout.map_v2_view);
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				Utils.getHomeAndUpIndicator(getWindow().getDecorView())
						.setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) this
						.findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				// The configured row height is a string that is parsed to an int and scaled by
				// Utils.getRelativeHeight. The font size is parsed as a float and truncated, so
				// "14.7" becomes 14.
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

		// onResume calls this again, so a map that is not available yet here is set up on a later
		// resume.
		setUpMapIfNeeded();
	}

	/**
	 * Sets up the map at most once. After mMap is non-null, later calls add no markers, which
	 * keeps repeated onResume calls from duplicating them. If the fragment gives no map, mMap
	 * stays null and the next call tries again.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {

		// Counts only entries that actually became markers. The count chooses between the
		// single-marker zoom and the fit-all-bounds camera below.
		int markers_placed = 0;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// Once the loop ends, latitude and longitude hold the position of the last placed marker,
		// which the single-marker case centres on.
		double latitude = 0;
		double longitude = 0;

		for (int i = 0; i < map_data_lng.size(); i++) {
			// An entry with a null latitude, or with coordinates that fail to parse, is skipped
			// without a marker and is not counted.
			if (map_data_lat.get(i) != null) {
				try {
					// The latitude is parsed into a local first. If the longitude then fails to
					// parse, neither field changes, so both still describe the previous placed
					// marker.
					double lat = Double.parseDouble(map_data_lat.get(i));
					longitude = Double.parseDouble(map_data_lng.get(i));
					latitude = lat;

					Marker m = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(latitude, longitude))
							.title(map_data_title.get(i))
							.snippet(map_data_address.get(i)));
					builder.include(m.getPosition());

					markers_placed++;
				} catch (NumberFormatException e) {

				}

			}

		}

		mMap.setIndoorEnabled(true);
		mMap.setMyLocationEnabled(true);
		// With no markers placed, the camera is left at the map's starting position.
		if (markers_placed != 0) {
			if (markers_placed == 1) {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
						latitude, longitude)));
				// Centres on the single marker, then animates to zoom level 14 over 1500
				// milliseconds.
				mMap.animateCamera(CameraUpdateFactory.zoomTo(14), 1500, null);
			} else {
				LatLngBounds bounds = builder.build();

				final int padding = 10; // offset from edges of the map in
										// pixels

				final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
						bounds, padding);
				// bounds can only be applied once the map has been laid out
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						// Applies the bounds update on the first camera change and then removes
						// the listener. The map is framed once, and later pans or zooms by the
						// user are not overridden.
						mMap.animateCamera(cu);
						MapViewController.this.mMap
								.setOnCameraChangeListener(null);
					}
				});
			}
		}
	}

	// ISideNavigationCallback implementation
	@Override
	public void onSideNavigationItemClick(int itemId) {

		// Passes the chosen menu index to ModuleLauncher as section_pos so it can pick the
		// activity. finish takes this map screen off the back stack, and the zero transition
		// suppresses the animation.
		Intent i = new Intent(this, ModuleLauncher.class);
		i.putExtra("section_pos", itemId);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		this.overridePendingTransition(0, 0);
		finish();
	}

	@Override
	public void onBackPressed() {
		// sideNavigationView is only assigned for menu type "4", so it is only touched under that
		// type. There, back first closes an open drawer, and only a second press leaves the
		// screen.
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
		// In side-menu mode the home button toggles the drawer; otherwise it acts as back. Every
		// item is reported as handled because the method returns true.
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
		this.setUpMapIfNeeded();
		// When appState reports that the app was in the background, AsyncConfRetrieve fetches the
		// configuration again.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer started here is stopped in the next screen's onResume, as this class and
		// PhotoViewController both do.
		appState.startActivityTransitionTimer();
	}

}
