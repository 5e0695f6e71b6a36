/*
 * Keeps the untruncated text that callers set and rebuilds the shown text before a draw so it fits
 * maxLines with a trailing ellipsis. setMaxLines, onTextChanged and onSizeChanged only mark the
 * state stale. onDraw then calls resetText, which measures candidates with StaticLayouts that use
 * the view's paint and line spacing. The programmaticChange flag lets resetText call setText
 * without its shortened text replacing fullText.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts its text at maxLines (from XML or setMaxLines) and ends it with an
 * ellipsis, also when it spans several lines.
 */
public class EllipsizingTextView extends TextView {
	private static final String ELLIPSIS = "\u2026";

	// No initializers: TextView's constructor already calls setMaxLines / setText
	private CharSequence fullText;
	private int maxLines;
	private boolean isStale;
	private boolean programmaticChange;

	public EllipsizingTextView(Context context) {
		super(context);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
		isStale = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		if (!programmaticChange) {
			fullText = text;
			isStale = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		isStale = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isStale) {
			resetText();
		}
		super.onDraw(canvas);
	}

	private void resetText() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		// Nothing is measured before layout gives a width, or when there is no text or no limit.
		// isStale stays true, so the next draw tries again.
		if (fullText == null || maxLines <= 0 || width <= 0) {
			return;
		}
		CharSequence workingText = fullText;
		Layout layout = createWorkingLayout(workingText, width);
		if (layout.getLineCount() > maxLines) {
			// The cut falls at the end of the last allowed line: with maxLines 2, the text up to
			// getLineEnd(1) is kept.
			String text = fullText.toString().substring(0, layout.getLineEnd(maxLines - 1)).trim();
			// Drop words (or letters) until the text and the ellipsis fit
			while (text.length() > 0 && createWorkingLayout(text + ELLIPSIS, width).getLineCount() > maxLines) {
				int lastSpace = text.lastIndexOf(' ');
				// When there is no space, or only one at index 0, a single character is removed
				// instead of a word.
				text = (lastSpace > 0 ? text.substring(0, lastSpace) : text.substring(0, text.length() - 1)).trim();
			}
			workingText = text + ELLIPSIS;
		}
		// Equal text is not set again, so an already fitting text causes no further setText.
		if (!workingText.toString().equals(getText().toString())) {
			programmaticChange = true;
			try {
				setText(workingText);
			} finally {
				programmaticChange = false;
			}
		}
		isStale = false;
	}

	private Layout createWorkingLayout(CharSequence text, int width) {
		float mult = 1.0f;
		float add = 0.0f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mult = getLineSpacingMultiplier();
			add = getLineSpacingExtra();
		}
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, mult, add, false);
	}
}
