/*
 * Holds one element of the sections array as Gson parsed it, matching field names to keys. Every
 * value, counts and flags included, is a String, or null when its key is absent.
 */
package com.rallalia.mobappcreator;

/**
 * One section of the app, an element of "sections" in the getConfig answer (filled by Gson).
 */
public class JSONSections {

	String categoryFooterHeight;
	String categoryFooterImage;
	String categoryHeader;
	String categoryHeaderHeight;
	/**
	 * Flags such as this one are strings, not booleans, so a check compares text.
	 */
	String disableOpenDetailsAutomatically;
	String footer;
	String footerHeight;
	String footerLink;
	String header;
	String headerHeight;
	String headerLink;
	String highlightItems;
	String htmlBody;
	String icon;
	String mailBody;
	String mailSubject;
	String mailTo;
	/**
	 * A count kept as text, so a caller must parse it and handle null.
	 */
	String maxRows;
	/**
	 * LoginFormView uses it as the action bar title of the login screen.
	 */
	String name;
	String phone;
	String scalesPageToFit;
	/**
	 * Used by LoginFormView as the secID of its feed URL and login request.
	 */
	String sectionID;
	String showCategoryPage;
	String showCellImage;
	String showFeedbackButton;
	String showReviewButton;
	String smsText;
	String smsTo;
	String subtype;
	String type;
	/**
	 * The capitalised name matches the JSON key exactly. Renaming it to url would break the Gson
	 * mapping.
	 */
	String URL;
	String urlExternalFeed;
	String useURLFeed;
	/**
	 * LoginFormView shows it as the progress dialog message while the login request runs.
	 */
	String waitingMessage;

	public String getCategoryFooterHeight() {
		return categoryFooterHeight;
	}

	public String getCategoryFooterImage() {
		return categoryFooterImage;
	}

	public String getCategoryHeader() {
		return categoryHeader;
	}

	public String getCategoryHeaderHeight() {
		return categoryHeaderHeight;
	}

	public String getDisableOpenDetailsAutomatically() {
		return disableOpenDetailsAutomatically;
	}

	public String getFooter() {
		return footer;
	}

	public String getFooterHeight() {
		return footerHeight;
	}

	public String getFooterLink() {
		return footerLink;
	}

	public String getHeader() {
		return header;
	}

	public String getHeaderHeight() {
		return headerHeight;
	}

	public String getHeaderLink() {
		return headerLink;
	}

	public String getHighlightItems() {
		return highlightItems;
	}

	public String getHtmlBody() {
		return htmlBody;
	}

	public String getIcon() {
		return icon;
	}

	public String getMailBody() {
		return mailBody;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public String getMailTo() {
		return mailTo;
	}

	public String getMaxRows() {
		return maxRows;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getScalesPageToFit() {
		return scalesPageToFit;
	}

	public String getSectionID() {
		return sectionID;
	}

	public String getShowCategoryPage() {
		return showCategoryPage;
	}

	public String getShowCellImage() {
		return showCellImage;
	}

	public String getShowFeedbackButton() {
		return showFeedbackButton;
	}

	public String getShowReviewButton() {
		return showReviewButton;
	}

	public String getSmsText() {
		return smsText;
	}

	public String getSmsTo() {
		return smsTo;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getType() {
		return type;
	}

	public String getURL() {
		return URL;
	}

	public String getUrlExternalFeed() {
		return urlExternalFeed;
	}

	public String getUseURLFeed() {
		return useURLFeed;
	}

	public String getWaitingMessage() {
		return waitingMessage;
	}
}
