// Stand-in for the InfiniteViewPager library (not served by any registry): an endless ViewPager.
// It shows the three pages of an InfinitePagerAdapter, stays on the centre one and, once a swipe
// settles on an outer page, moves the adapter's current indicator and re-centres.
package com.thehayro.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {

	/** Like ViewPager.OnPageChangeListener, with indicators instead of positions. */
	public interface OnInfinitePageChangeListener {

		public void onPageScrolled(Object indicator, float positionOffset, int positionOffsetPixels);

		public void onPageSelected(Object indicator);

		public void onPageScrollStateChanged(int state);
	}

	private OnInfinitePageChangeListener mListener;
	private int mSelected = InfinitePagerAdapter.PAGE_CENTER;
	private boolean mRecentering;

	public InfiniteViewPager(Context context) {
		super(context);
		super.setOnPageChangeListener(new PageListener());
	}

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPageChangeListener(new PageListener());
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		if (!(adapter instanceof InfinitePagerAdapter)) {
			throw new IllegalArgumentException("The adapter must be an InfinitePagerAdapter");
		}
		super.setAdapter(adapter);
		recenter();
	}

	public void setOnInfinitePageChangeListener(OnInfinitePageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the page of the given indicator (same type as the adapter's indicators).
	 */
	@SuppressWarnings("unchecked")
	public void setCurrentIndicator(Object indicator) {
		InfinitePagerAdapter<Object> adapter = (InfinitePagerAdapter<Object>) getAdapter();
		if (adapter != null) {
			adapter.setCurrentIndicator(indicator);
			recenter();
		}
	}

	private void recenter() {
		mRecentering = true;
		setCurrentItem(InfinitePagerAdapter.PAGE_CENTER, false);
		mRecentering = false;
		mSelected = InfinitePagerAdapter.PAGE_CENTER;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("pager", super.onSaveInstanceState());
		InfinitePagerAdapter<?> adapter = (InfinitePagerAdapter<?>) getAdapter();
		if (adapter != null) {
			state.putString("indicator", representation(adapter));
		}
		return state;
	}

	private static <T> String representation(InfinitePagerAdapter<T> adapter) {
		return adapter.getStringRepresentation(adapter.getCurrentIndicator());
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(getClass().getClassLoader());
		super.onRestoreInstanceState(bundle.getParcelable("pager"));
		InfinitePagerAdapter<?> adapter = (InfinitePagerAdapter<?>) getAdapter();
		String indicator = bundle.getString("indicator");
		if (adapter != null && indicator != null) {
			setCurrentIndicator(adapter.convertToIndicator(indicator));
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mListener != null && !mRecentering) {
				mListener.onPageScrolled(((InfinitePagerAdapter<?>) getAdapter()).getCurrentIndicator(),
						positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (mRecentering) {
				return;
			}
			mSelected = position;
			if (mListener != null) {
				mListener.onPageSelected(((InfinitePagerAdapter<?>) getAdapter()).getIndicator(position));
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == SCROLL_STATE_IDLE && mSelected != InfinitePagerAdapter.PAGE_CENTER) {
				((InfinitePagerAdapter<?>) getAdapter()).moveTo(mSelected);
				recenter();
			}
			if (mListener != null) {
				mListener.onPageScrollStateChanged(state);
			}
		}
	}
}
