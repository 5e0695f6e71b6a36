/*
 * Builds a fresh EventFragment for each tab from the shared message list and section position, and
 * takes tab titles from tab_titles. setData swaps the list and titles without notifying. Because
 * getItemPosition returns POSITION_NONE, every page is rebuilt from the current list once
 * notifyDataSetChanged runs.
 */
package com.rallalia.mobappcreator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import org.developerworks.android.Message;

/**
 * Page adapter of EventViewController: tab 0 upcoming events, tab 1 past events.
 */
class EventFragmentAdapter extends FragmentStatePagerAdapter
{
    private String[] tab_titles;
    private List<Message> messages;
    private int section_pos;
    private int mCount = 0;

        public EventFragmentAdapter(FragmentManager fm, String[] tabTitles, List<Message> messages, int sectionPos)
        {
            super(fm);
            tab_titles = tabTitles;
            this.messages = messages;
            section_pos = sectionPos;
            // The page count starts at the number of titles, and setCount may change it later.
            mCount = tabTitles.length;
        }

        @Override
        public Fragment getItem(int position)
        {
        	return EventFragment.newInstance(position, messages, section_pos);
        }

        public void setData(String[] tabTitles, List<Message> data) {
    		messages = data;
    		tab_titles = tabTitles;
    	}

        @Override
        public int getItemPosition(Object item) {
            // Every page is recreated on notifyDataSetChanged, so refreshed data reaches both tabs.
            return POSITION_NONE;
        }

        @Override
        public int getCount()
        {
            return mCount;
        }

        public void setCount(int count)
        {
            // A count outside 1 to 10 is ignored, and the current count stays.
            if (count > 0 && count <= 10)
            {
                mCount = count;
                notifyDataSetChanged();
            }
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
          // position must be below tab_titles.length, or the array access throws.
          return tab_titles[position];
        }
}
