// Stand-in for the maps renderer (its library is not served by the reachable registry): the map
// fragment of a layout. It draws a plain view and keeps a GoogleMap with markers and camera.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity()) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				// Like the renderer, report the first camera once the map has a size.
				if (w > 0 && h > 0 && (oldw == 0 || oldh == 0)) {
					mMap.cameraChanged();
				}
			}
		};
		view.setBackgroundColor(0xFFE8E4DC);
		return view;
	}

	public GoogleMap getMap() {
		// Never null, unlike the library's before its view exists.
		return mMap;
	}
}
