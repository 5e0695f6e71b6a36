package com.rallalia.mobappcreator.Twitter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextView whose URLs, @mentions and #hashtags are clickable and reported to a
 * TextLinkClickListener with the matched text.
 */
public class ClickableTextView extends TextView {
	// URLs (http or https, as TweetVC opens only those; without trailing punctuation), then @mentions and #hashtags
	private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s]*[^\\s.,;:!?)\"']");
	/**
	 * The lookbehind stops a match right after a letter, digit or underscore, so "a@b" and "x#1"
	 * are not marked.
	 */
	private static final Pattern MENTION_PATTERN = Pattern.compile("(?<![\\p{L}\\p{N}_])@[\\p{L}\\p{N}_]+");
	private static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<![\\p{L}\\p{N}_])#[\\p{L}\\p{N}_]+");

	private TextLinkClickListener mListener;

	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		mListener = listener;
	}

	/**
	 * Sets the text and marks every link in it. A mention or hashtag inside a URL is not marked
	 * again.
	 */
	public void gatherLinksForText(String text) {
		if (text == null) {
			text = "";
		}
		SpannableString linkableText = new SpannableString(text);
		// URLs go first, so an @ or # inside a URL is already covered by a span and skipped by
		// gatherLinks.
		gatherLinks(linkableText, URL_PATTERN);
		gatherLinks(linkableText, MENTION_PATTERN);
		gatherLinks(linkableText, HASHTAG_PATTERN);
		setText(linkableText);
	}

	private void gatherLinks(SpannableString s, Pattern pattern) {
		Matcher m = pattern.matcher(s);
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			// Any overlap with an existing link skips the match, so the first pattern to claim a
			// stretch of text keeps it.
			if (s.getSpans(start, end, InternalURLSpan.class).length > 0) {
				continue;
			}
			s.setSpan(new InternalURLSpan(m.group()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private class InternalURLSpan extends ClickableSpan {
		private String clickedSpan;

		public InternalURLSpan(String clickedString) {
			clickedSpan = clickedString;
		}

		@Override
		public void onClick(View textView) {
			// Taps made before a listener is set do nothing.
			if (mListener != null) {
				mListener.onTextLinkClick(textView, clickedSpan);
			}
		}
	}
}
