// Stand-in for the maps renderer (its library is not served by the reachable registry): a marker
// added to the map.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
