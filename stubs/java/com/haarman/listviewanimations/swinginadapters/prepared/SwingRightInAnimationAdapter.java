// Stand-in for the old com.haarman package of the list animation library (only the renamed
// com.nhaarman 2.6.0 is served): hands on to its SwingRightInAnimationAdapter.
package com.haarman.listviewanimations.swinginadapters.prepared;

import android.widget.BaseAdapter;

public class SwingRightInAnimationAdapter extends com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter {

	public SwingRightInAnimationAdapter(BaseAdapter baseAdapter, long animationDelayMillis, long animationDurationMillis) {
		super(baseAdapter, animationDelayMillis, animationDurationMillis);
	}
}
