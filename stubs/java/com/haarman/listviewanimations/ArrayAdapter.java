// Stand-in for the old com.haarman package of the list animation library (only the renamed
// com.nhaarman 2.6.0 is served): hands on to com.nhaarman.listviewanimations.ArrayAdapter.
package com.haarman.listviewanimations;

import java.util.List;

public abstract class ArrayAdapter<T> extends com.nhaarman.listviewanimations.ArrayAdapter<T> {

	public ArrayAdapter(List<T> items) {
		super(items);
	}
}
