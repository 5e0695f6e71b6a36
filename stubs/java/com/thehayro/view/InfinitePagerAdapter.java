// Stand-in for the InfiniteViewPager library (not served by any registry): the adapter of an
// endless pager. It always holds three pages, showing the previous, current and next indicator;
// InfiniteViewPager moves the current indicator and re-centres after each page change.
package com.thehayro.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class InfinitePagerAdapter<T> extends PagerAdapter {

	static final int PAGE_LEFT = 0;
	static final int PAGE_CENTER = 1;
	static final int PAGE_RIGHT = 2;
	private static final int PAGE_COUNT = 3;

	private T mCurrentIndicator;
	private final FrameLayout[] mPages = new FrameLayout[PAGE_COUNT];

	public InfinitePagerAdapter(T initValue) {
		mCurrentIndicator = initValue;
	}

	/**
	 * @return the content of the page for the given indicator
	 */
	public abstract ViewGroup instantiateItem(T indicator);

	public abstract T getNextIndicator();

	public abstract T getPreviousIndicator();

	/** Used to keep the current indicator in the saved state of the pager. */
	public abstract String getStringRepresentation(T currentIndicator);

	public abstract T convertToIndicator(String representation);

	protected final T getCurrentIndicator() {
		return mCurrentIndicator;
	}

	T getIndicator(int position) {
		if (position == PAGE_LEFT) {
			return getPreviousIndicator();
		}
		return position == PAGE_RIGHT ? getNextIndicator() : mCurrentIndicator;
	}

	void setCurrentIndicator(T indicator) {
		mCurrentIndicator = indicator;
		fillPages(new View[PAGE_COUNT]);
	}

	/**
	 * The pager settled on an outer page: its indicator becomes the current one and the contents
	 * shift by one page, so only the new outer page is built.
	 */
	void moveTo(int position) {
		View[] contents = new View[PAGE_COUNT];
		if (position == PAGE_RIGHT) {
			mCurrentIndicator = getNextIndicator();
			contents[PAGE_LEFT] = contentOf(PAGE_CENTER);
			contents[PAGE_CENTER] = contentOf(PAGE_RIGHT);
		} else if (position == PAGE_LEFT) {
			mCurrentIndicator = getPreviousIndicator();
			contents[PAGE_RIGHT] = contentOf(PAGE_CENTER);
			contents[PAGE_CENTER] = contentOf(PAGE_LEFT);
		}
		fillPages(contents);
	}

	private View contentOf(int position) {
		return mPages[position] == null ? null : mPages[position].getChildAt(0);
	}

	private void fillPages(View[] contents) {
		for (FrameLayout page : mPages) {
			if (page != null) {
				page.removeAllViews();
			}
		}
		for (int i = 0; i < PAGE_COUNT; i++) {
			if (mPages[i] != null) {
				mPages[i].addView(contents[i] != null ? contents[i] : instantiateItem(getIndicator(i)));
			}
		}
	}

	@Override
	public final int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		FrameLayout page = new FrameLayout(container.getContext());
		page.addView(instantiateItem(getIndicator(position)));
		container.addView(page);
		mPages[position] = page;
		return page;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		mPages[position] = null;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
