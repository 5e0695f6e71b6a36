/*
 * Activity behind the "more" tab: it lists every section from index max_tabs onward and opens the
 * chosen one in ModuleLauncher. It also builds the same tab bar with the "more" tab selected, and
 * an action bar coloured from config with an up button. Resuming starts a config retrieval when
 * the app was in the background. Pause and resume start and stop the app's transition timer.
 */
package com.rallalia.mobappcreator;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mobappcreator.app_11078_11332.R;

import java.util.ArrayList;

public class TabMenuList extends SherlockListActivity {

    MainConfig appState;
    private Drawable iconDraw;
    private ArrayList<String[]> titles;
    private CVCArrayAdapter mAdapter;
    int max_tabs = 4;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.appState = ((MainConfig)this.getApplicationContext());
        String title = getResources().getString(R.string.more);
        String navBarColor = "#"+ this.appState.getWs().getConfig().getNavigationBarColor();

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.tab_menu_list_view);

        TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);  // The activity TabHost
        TabMenu tbm = new TabMenu(this, this.appState, mTabHost);
        // Passing max_tabs selects the "more" tab, index 4, in this screen's tab bar.
        tbm.setupViews(this.max_tabs);
        // Zero animation resources make the switch from the tapped tab's screen appear without a
        // transition.
        overridePendingTransition(0,0);

        ListView mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                 Bundle bundle = new Bundle();
                 // List rows start at section max_tabs, so row 0 opens section 4 and row 2 opens
                 // section 6.
                 bundle.putInt("section_pos" , max_tabs + position);
                 Intent intent = new Intent(TabMenuList.this,
                                            ModuleLauncher.class);
                 intent.putExtras(bundle);
                 startActivity(intent);
            }
        });
        this.titles = new ArrayList<String[]>();
        // Each row holds the section name and its icon URL; the list is empty when there are at
        // most max_tabs sections.
        for (int i = this.max_tabs; i<this.appState.getWs().getSections().size();i++) {
            String[] x = { this.appState.getWs().getSections().get(i).getName(),
                           Utils.makeImageURL(this.appState, this.appState.getWs().getSections().get(i).getIcon(), 0, i)
                         };
            this.titles.add(x);
        }
        this.mAdapter = new CVCArrayAdapter(this, this.titles, true);
        mListView.setAdapter(this.mAdapter);
        mListView.setDivider(null);
        mListView.setScrollingCacheEnabled(false);
        this.iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), this.appState, Utils.makeImageURL(this.appState, this.appState.getWs().getConfig().getIcon(), 0, -1));
        getSupportActionBar().setLogo(iconDraw);

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Only the home (up) item goes back, yet true is returned for every item.
                onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startActivityTransitionTimer in onPause and stopActivityTransitionTimer here are called
        // as a pair on each pause and resume of this activity.
        if (this.appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        this.appState.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.appState.startActivityTransitionTimer();
    }


}
