package com.rallalia.mobappcreator;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host: lets TabHost and TabSpec run the framework's own code, as on a device. Robolectric's stock
 * shadow puts the tab indicators into the TabHost instead of its TabWidget, so no tab bar would be
 * drawn or tappable. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
