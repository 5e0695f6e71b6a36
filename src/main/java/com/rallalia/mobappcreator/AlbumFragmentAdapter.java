/*
 * Feeds the album ViewPager one AlbumFragment per category title, passing each the full title
 * array, the message list and its own position. The page count starts as the number of titles and
 * changes only through setCount.
 */
package com.rallalia.mobappcreator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import org.developerworks.android.Message;

/**
 * Page adapter for our activity
 *
 */
class AlbumFragmentAdapter extends FragmentStatePagerAdapter
{



    private String[] icon_titles;
    private List<Message> messages;
    private int mCount = 0;

        public AlbumFragmentAdapter(FragmentManager fm, String[] ic_titles, List<Message> messages)
        {
            super(fm);
            icon_titles = ic_titles;
            this.messages = messages;
            mCount = ic_titles.length;
        }
        @Override
        public Fragment getItem(int position)
        {
        	return AlbumFragment.newInstance(position, icon_titles, messages);
        }
        
        /**
         * Replaces the titles and messages but not the count; pages receive the new data when
         * getItem next creates them.
         */
        public void setData(String[] ic_titles, List<Message> data) {
    		messages = data;
    		icon_titles = ic_titles;
    	}
        
        @Override
        public int getItemPosition(Object item) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
            // so data passed to setData reaches all pages.
            return POSITION_NONE;
        }
 
        @Override
        public int getCount() 
        {
            return mCount;
        }
 
        public void setCount(int count) 
        {
            // Only counts from 1 to 10 are accepted; any other value is ignored and leaves the
            // pager unchanged.
            if (count > 0 && count <= 10) 
            {
                mCount = count;
                notifyDataSetChanged();
            }
        }
        
        @Override
        public CharSequence getPageTitle(int position)
        {
          // position must be below the length of the current title array.
          return icon_titles[position];
        	
        }
}
