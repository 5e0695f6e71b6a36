package com.rallalia.mobappcreator.Twitter;

import android.view.View;

/**
 * Called by ClickableTextView when one of its links (URL, @mention, #hashtag) is tapped.
 */
public interface TextLinkClickListener {
	/**
	 * clickedString is the matched text as shown: the whole URL, or the mention or hashtag with
	 * its @ or # prefix.
	 */
	public void onTextLinkClick(View textView, String clickedString);
}
