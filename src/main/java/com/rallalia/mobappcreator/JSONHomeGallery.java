/*
 * Gson-filled holder of the home gallery settings, matched by field name. The two image lists come
 * from JSON arrays of strings, and any field stays null when its key is absent.
 */
package com.rallalia.mobappcreator;

import java.util.ArrayList;

/**
 * The home gallery of the menu screens, "homeGallery" inside the configuration (filled by Gson).
 */
public class JSONHomeGallery {

	String androidImagePosition;
	String disableUserInteractive;
	ArrayList<String> images;
	ArrayList<String> imagesiPhone5;
	String style;
	String transitionTime;
	String transitionType;

	public String getAndroidImagePosition() {
		return androidImagePosition;
	}

	public String getDisableUserInteractive() {
		return disableUserInteractive;
	}

	/**
	 * Returns the parsed list itself, so a caller's changes show in this object.
	 */
	public ArrayList<String> getImages() {
		return images;
	}

	public ArrayList<String> getImagesiPhone5() {
		return imagesiPhone5;
	}

	public String getStyle() {
		return style;
	}

	public String getTransitionTime() {
		return transitionTime;
	}

	public String getTransitionType() {
		return transitionType;
	}
}
