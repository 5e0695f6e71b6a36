package com.rallalia.mobappcreator;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Application state shared by every screen: the configuration, the background timer and the
 * device data sent to the backend.
 */
public class MainConfig extends Application {
	// One backend for every call; runs and tests point it at the local stand-in
	public static final String API_URL = System.getProperty("mobappcreator.api", "https://admin.appbuilder.example/api/v3/");
	// MercadoLibre's items API (BuyWebView's stock check); runs point it at the local stand-in
	public static final String ML_API_URL = System.getProperty("mercadolibre.api", "https://api.mercadolibre.com/");
	// true = published app, false = viewer (TemplatesVC)
	public static final boolean FINAL_APP = true;

	// An app that stays paused longer than this is taken as gone to background
	private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

	public boolean wasInBackground;
	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;

	private WSResponse ws;
	private boolean retrievingConf;

	//Background timer: started in onPause, stopped in onResume of the next screen
	public void startActivityTransitionTimer() {
		// Any earlier timer is cancelled first, so at most one pending task can set the flag.
		stopTimer();
		this.mActivityTransitionTimer = new Timer(true);
		this.mActivityTransitionTimerTask = new TimerTask() {
			public void run() {
				// This runs on the timer thread. onResume reads the flag on the main thread.
				MainConfig.this.wasInBackground = true;
			}
		};
		this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	public void stopActivityTransitionTimer() {
		stopTimer();
		this.wasInBackground = false;
	}

	private void stopTimer() {
		if (this.mActivityTransitionTimerTask != null) {
			this.mActivityTransitionTimerTask.cancel();
			this.mActivityTransitionTimerTask = null;
		}
		if (this.mActivityTransitionTimer != null) {
			this.mActivityTransitionTimer.cancel();
			this.mActivityTransitionTimer = null;
		}
	}

	public WSResponse getWs() {
		return ws;
	}

	public void setWs(WSResponse ws) {
		this.ws = ws;
	}

	public boolean getRetrievingConf() {
		return retrievingConf;
	}

	public void setRetrievingConf(boolean retrievingConf) {
		this.retrievingConf = retrievingConf;
	}

	//Screen size
	public int getDisplayWidth() {
		return getMetrics().widthPixels;
	}

	public int getDisplayHeight() {
		return getMetrics().heightPixels;
	}

	// Tall screen like the iPhone 5 (1136x640, ratio 1.77) rather than 960x640 (1.5)
	public boolean getIsBigScreen() {
		int w = getDisplayWidth();
		int h = getDisplayHeight();
		// The w <= 0 check guards the division. For example 1920x1080 gives 1.78 and counts as
		// big, while 1280x800 gives exactly 1.6 and does not.
		if (w <= 0) return false;
		return (float) Math.max(w, h) / Math.min(w, h) > 1.6f;
	}

	private DisplayMetrics getMetrics() {
		return getResources().getDisplayMetrics();
	}

	//Device identity: the same formula FeedBackView uses
	public String getUserUuid() {
		return new DeviceIdentify(this).getDeviceUuid().toString();
	}

	public String getHash() {
		// The hash changes whenever the device UUID changes. Both are sent together with each
		// call.
		return Utils.md5("HASH " + getUserUuid());
	}

	public String getAppVersion() {
		try {
			String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			return v != null ? v : "";
		} catch (Exception e) {
			// A missing or unreadable version is sent as "".
			return "";
		}
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	//Last known position, 0 when unknown or not permitted
	public double getLat() {
		Location l = getLastLocation();
		return l != null ? l.getLatitude() : 0;
	}

	public double getLng() {
		Location l = getLastLocation();
		return l != null ? l.getLongitude() : 0;
	}

	private Location getLastLocation() {
		// Either permission alone is enough. Only when both are missing does this return null.
		if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		Location best = null;
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = lm.getProviders(true);
			for (String p : providers) {
				Location l = lm.getLastKnownLocation(p);
				// The newest fix by getTime wins across all enabled providers.
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (Exception e) {
		}
		return best;
	}
}
