/*
 * Supplies one MenuFragment per page of the grid menu. Each fragment gets the full titles list
 * plus the number of items it shows. The page count comes from the constructor and can later be
 * changed through setCount.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

class MenuFragmentAdapter extends FragmentPagerAdapter {
    private int mCount = 0;
    private int items_per_page=0;
    private ArrayList<String[]> icon_titles;
    
    public MenuFragmentAdapter(FragmentManager fm,ArrayList<String[]> ic_titles,int i_per_page,int mCount) {
        super(fm);
        this.icon_titles=ic_titles;
        items_per_page=i_per_page;          
        this.mCount=mCount;
    }

    @Override
    public Fragment getItem(int position) {
        // With one page, every title goes on it. Otherwise only the last page can be short: 20
        // titles at 9 per page fill pages 0 and 1 with 9 each, and the last page gets 20 % 9 = 2.
        // An exact multiple leaves the last page at 9.
        int items_count=items_per_page;
        if(mCount==1){
            //no paging
            items_count=icon_titles.size();
        }else{
            if ((position+1) == mCount){
                //last page, might have less elements
                if(icon_titles.size()%items_per_page>0){
                    items_count=icon_titles.size()%items_per_page;
                }
            }
        }
        
        return MenuFragment.newInstance(position,icon_titles,items_count, items_per_page);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        // Counts outside 1 to 10 are ignored, and the pager is not notified.
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }
}
