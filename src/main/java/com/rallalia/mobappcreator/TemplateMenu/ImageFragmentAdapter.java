package com.rallalia.mobappcreator.TemplateMenu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per template, in the order of the list, so page i is template i.
 */
class ImageFragmentAdapter extends FragmentStatePagerAdapter {
	private TemplateWS tWS;

	public ImageFragmentAdapter(FragmentManager fm, TemplateWS tWS) {
		super(fm);
		this.tWS = tWS;
	}

	@Override
	public Fragment getItem(int position) {
		// Page position is used directly as the template index; getItem and getCount must read the
		// same list, or a position can run past its end.
		return ImageFragment.newInstance(tWS.getTemplates().get(position), tWS.getImageRender());
	}

	@Override
	public int getCount() {
		return tWS.getTemplates().size();
	}
}
