// Stand-in for the old com.haarman package of the list animation library (only the renamed
// com.nhaarman 2.6.0 is served): hands on to its AlphaInAnimationAdapter.
package com.haarman.listviewanimations.swinginadapters.prepared;

import android.widget.BaseAdapter;

public class AlphaInAnimationAdapter extends com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter {

	public AlphaInAnimationAdapter(BaseAdapter baseAdapter) {
		super(baseAdapter);
	}
}
