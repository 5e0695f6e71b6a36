// Stand-in for the maps renderer (its library is not served by the reachable registry): a camera
// change made by CameraUpdateFactory: a new target and/or a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;

	/**
	 * @param target new target, null to keep it
	 * @param zoom new zoom, NaN to keep it
	 */
	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition apply(CameraPosition position) {
		return CameraPosition.fromLatLngZoom(target != null ? target : position.target,
				Float.isNaN(zoom) ? position.zoom : zoom);
	}
}
