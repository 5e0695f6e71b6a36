// Stand-in for the maps renderer (its library is not served by the reachable registry): the map
// state. It keeps the markers and the camera; camera updates apply at once and the camera
// listener hears of them afterwards (posted), as from the real renderer.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		public void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		public void onFinish();

		public void onCancel();
	}

	private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
	private OnCameraChangeListener mCameraListener;
	private boolean mIndoorEnabled;
	private boolean mMyLocationEnabled;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/** Stand-in only: the markers added so far. */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera);
		cameraChanged();
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	/** Nothing is drawn, so the animation ends at once. */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		// The duration is ignored here, while the library rejects one that is not positive.
		moveCamera(update);
		if (callback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraListener = listener;
	}

	void cameraChanged() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCameraListener != null) {
					mCameraListener.onCameraChange(mCamera);
				}
			}
		});
	}

	public void setIndoorEnabled(boolean enabled) {
		mIndoorEnabled = enabled;
	}

	public boolean isIndoorEnabled() {
		return mIndoorEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}
}
