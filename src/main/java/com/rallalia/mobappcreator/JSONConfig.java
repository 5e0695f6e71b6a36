/*
 * Plain data holder that Gson fills by matching each field name to a key of the configuration
 * JSON. Every value, colours, sizes and flags included, is kept as a String for callers to
 * interpret. A key missing from the answer leaves its field null.
 */
package com.rallalia.mobappcreator;

/**
 * The app's look and settings, the "config" object of the getConfig answer (filled by Gson).
 */
public class JSONConfig {

	/**
	 * Field names must stay equal to the JSON keys, case included, because Gson maps by name. A
	 * renamed field is silently left null.
	 */
	String appID;
	String appName;
	String borderColor;
	/**
	 * Opacity, size and position values are strings too, so each caller does its own number
	 * conversion and null check.
	 */
	String borderOpacity;
	String dateFont;
	String descriptionFont;
	String descriptionFontColor;
	String descriptionFontSize;
	/**
	 * Nested object, parsed into JSONHomeGallery by the same name matching. It is null when the
	 * answer has no homeGallery.
	 */
	JSONHomeGallery homeGallery;
	/**
	 * An image name that LoginFormView turns into a URL with Utils.makeImageURL and loads as the
	 * action bar logo.
	 */
	String icon;
	String imageRender;
	String lastUpdate;
	String linkFontColor;
	String menuFont;
	String menuFontColor;
	String menuFontSize;
	String menuFooterImage;
	String menuFooterType;
	String menuHeaderImage;
	String menuHeaderImagePositionX;
	String menuHeaderImagePositionY;
	String menuHeaderLink;
	String menuLabelsAlign;
	String menuPositionX;
	String menuPositionY;
	String menuRowAnimated;
	String menuRowBorderColor;
	String menuRowBorderOpacity;
	String menuRowEvenColor;
	String menuRowHeight;
	String menuRowOddColor;
	String menuRowOpacity;
	String menuRowWidth;
	String menuType;
	String message;
	/**
	 * Hex colour without a leading '#'. LoginFormView prepends one before Color.parseColor, so
	 * "1a2b3c" becomes "#1a2b3c".
	 */
	String navigationBarColor;
	String overlayBackground;
	String overlayText;
	String rowEvenColor;
	String rowOddColor;
	String rowOpacity;
	String showMenuIcon;
	String showMenuLabel;
	String titleFont;
	String titleFontColor;
	String titleFontSize;
	/**
	 * Sent as the token parameter of the feed and login requests in LoginFormView.
	 */
	String token;
	String userID;

	/**
	 * Each getter returns the parsed value as is, null included, and none supplies a default.
	 */
	public String getAppID() {
		return appID;
	}

	public String getAppName() {
		return appName;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public String getBorderOpacity() {
		return borderOpacity;
	}

	public String getDateFont() {
		return dateFont;
	}

	public String getDescriptionFont() {
		return descriptionFont;
	}

	public String getDescriptionFontColor() {
		return descriptionFontColor;
	}

	public String getDescriptionFontSize() {
		return descriptionFontSize;
	}

	public JSONHomeGallery getHomeGallery() {
		return homeGallery;
	}

	public String getIcon() {
		return icon;
	}

	public String getImageRender() {
		return imageRender;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public String getLinkFontColor() {
		return linkFontColor;
	}

	public String getMenuFont() {
		return menuFont;
	}

	public String getMenuFontColor() {
		return menuFontColor;
	}

	public String getMenuFontSize() {
		return menuFontSize;
	}

	public String getMenuFooterImage() {
		return menuFooterImage;
	}

	public String getMenuFooterType() {
		return menuFooterType;
	}

	public String getMenuHeaderImage() {
		return menuHeaderImage;
	}

	public String getMenuHeaderImagePositionX() {
		return menuHeaderImagePositionX;
	}

	public String getMenuHeaderImagePositionY() {
		return menuHeaderImagePositionY;
	}

	public String getMenuHeaderLink() {
		return menuHeaderLink;
	}

	public String getMenuLabelsAlign() {
		return menuLabelsAlign;
	}

	public String getMenuPositionX() {
		return menuPositionX;
	}

	public String getMenuPositionY() {
		return menuPositionY;
	}

	public String getMenuRowAnimated() {
		return menuRowAnimated;
	}

	public String getMenuRowBorderColor() {
		return menuRowBorderColor;
	}

	public String getMenuRowBorderOpacity() {
		return menuRowBorderOpacity;
	}

	public String getMenuRowEvenColor() {
		return menuRowEvenColor;
	}

	public String getMenuRowHeight() {
		return menuRowHeight;
	}

	public String getMenuRowOddColor() {
		return menuRowOddColor;
	}

	public String getMenuRowOpacity() {
		return menuRowOpacity;
	}

	public String getMenuRowWidth() {
		return menuRowWidth;
	}

	public String getMenuType() {
		return menuType;
	}

	public String getMessage() {
		return message;
	}

	public String getNavigationBarColor() {
		return navigationBarColor;
	}

	public String getOverlayBackground() {
		return overlayBackground;
	}

	public String getOverlayText() {
		return overlayText;
	}

	public String getRowEvenColor() {
		return rowEvenColor;
	}

	public String getRowOddColor() {
		return rowOddColor;
	}

	public String getRowOpacity() {
		return rowOpacity;
	}

	public String getShowMenuIcon() {
		return showMenuIcon;
	}

	public String getShowMenuLabel() {
		return showMenuLabel;
	}

	public String getTitleFont() {
		return titleFont;
	}

	public String getTitleFontColor() {
		return titleFontColor;
	}

	public String getTitleFontSize() {
		return titleFontSize;
	}

	public String getToken() {
		return token;
	}

	public String getUserID() {
		return userID;
	}
}
