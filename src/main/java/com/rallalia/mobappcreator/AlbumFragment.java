/*
 * One page of the album pager, listing the messages that belong to the category named by this
 * page's title. The page index, the title array and the message list come from the arguments
 * bundle. Each matching message becomes a String[] of title, category, thumbnail and plain-text
 * description for AlbumViewAdapter. The host activity must be an AlbumViewController: row taps
 * call its startFromClick, and pull-to-refresh runs GetDataTask, which calls refreshMessages and
 * then refreshAdapter on it.
 */
package com.rallalia.mobappcreator;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobappcreator.app_11078_11332.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.developerworks.android.Message;

public final class AlbumFragment extends Fragment {
	
	private int page;
    private String[] titles;
	private List<Message> messages;
    PullToRefreshListView mListView;
    private AlbumViewAdapter mAdapter;
    
    /**
     * Values go in the arguments, so a fragment that the system recreates gets them back.
     */
    public static AlbumFragment newInstance(int pos, String[] titulos, List<Message> messages)
    {
        AlbumFragment fragment = new AlbumFragment();
        Bundle args = new Bundle();
        args.putInt("page", pos);
        args.putStringArray("titles", titulos);
        // The list is cast to Serializable, so the caller must pass a serializable implementation
        // such as ArrayList, or the cast throws ClassCastException.
        args.putSerializable("messages", (Serializable) messages);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	    // The arguments are read again each time the view is created, so a fragment recreated
    	    // from saved state rebuilds the same list.
    	    page = getArguments().getInt("page");
    	    titles = getArguments().getStringArray("titles");
    	    messages = (List<Message>) getArguments().getSerializable("messages");
    	    mListView = new PullToRefreshListView(getActivity());
    	    mListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView parent, View view, int position,
						long id) {
					    // position includes the pull-to-refresh header row
					    ((AlbumViewController)getActivity()).startFromClick(titles[page], position-1, true);
					
				}	        	
	        });
	        		
			// Set a listener to be invoked when the list should be refreshed.
			mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshBase refreshView) {
					// Do work to refresh the list here.
					mListView.setLastUpdatedLabel(DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					new GetDataTask().execute();
				}
			});
	        String[] f;
	        ArrayList<String[]> labels = new ArrayList<String[]>();
	        for(Message msg : messages)
	        {
	        	// A page whose title equals the localized "all" string takes every message; any
	        	// other page keeps only messages whose category matches its title exactly.
	        	if(msg.getCategory().equals(titles[page]) || titles[page].equals(getResources().getString(R.string.all)))
	        	{
	        		// Image tags are removed before Html.fromHtml flattens the description, so
	        		// "<p>Hi<img src=x></p>" becomes "Hi". The non-greedy pattern does not cross
	        		// line breaks, so a tag split over lines stays in the text.
	        		f = new String[] {msg.getTitle(), msg.getCategory(), msg.getMediaThumb(), Html.fromHtml(msg.getDescription().replaceAll("<img.+?>","")).toString()};
	        		labels.add(f);
	        	}
	        }
	        
	        mAdapter = new AlbumViewAdapter(getActivity(), labels);
	        mListView.getRefreshableView().setAdapter(mAdapter);
	        mListView.getRefreshableView().setScrollingCacheEnabled(false);
	        
	        // The list is wrapped in a LinearLayout that fills its parent, and that wrapper is
	        // returned as the page view.
	        LinearLayout layout = new LinearLayout(getActivity());
			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			layout.addView(mListView);
			return layout;
		}
	
    	private class GetDataTask extends AsyncTask<Void, Void, Void> {

    	    /**
    	     * This runs on a worker thread, so refreshMessages is called off the UI thread.
    	     */
    	    protected Void doInBackground(Void... params) {
    	    	((AlbumViewController)getActivity()).refreshMessages();
    	        return null;
    	    }

    	    @Override
			protected void onPostExecute(Void parm) {
    	    	((AlbumViewController)getActivity()).refreshAdapter();
        	    mAdapter.notifyDataSetChanged();
        	    mListView.onRefreshComplete();
    	        super.onPostExecute(parm);
    	    }
    	}
}
