/*
 * Runs the main screen: a navigation drawer whose entries swap fragments into content_frame, a
 * banner ad, and a search box in the action bar. onCreate builds the drawer entries, then picks
 * the first fragment from the launching intent. A shared link is saved through UrlSqlHelper and
 * the URL list is shown, a search intent shows SearchShowsFragment, and any other action shows the
 * URL list. Drawer taps and search intents arriving through onNewIntent replace the fragment in
 * the same way, and each transaction is added to the back stack under "home".
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brivenor.mp3_website_scanner_alarm.adapter.DrawerListAdapter;
import com.brivenor.mp3_website_scanner_alarm.fragment.FragmentUrlList;
import com.brivenor.mp3_website_scanner_alarm.fragment.FragmentVoiceRecordings;
import com.brivenor.mp3_website_scanner_alarm.fragment.Mp3DownloadsFragment;
import com.brivenor.mp3_website_scanner_alarm.fragment.RecurringAlarmFragment;
import com.brivenor.mp3_website_scanner_alarm.fragment.SearchShowsFragment;
import com.brivenor.mp3_website_scanner_alarm.fragment.SettingsFragment;
import com.brivenor.mp3_website_scanner_alarm.model.DrawerListItem;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import java.util.ArrayList;
import java.util.List;

public class DrawerActivity extends AppCompatActivity {

	private static final String AD_ID_BOTTOM_BANNER = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static final String TAG = DrawerActivity.class.getName();
    private DrawerLayout mDrawerLayout;
    private DrawerListAdapter drawerListAdapter;
    private List<DrawerListItem> drawerItems;
    private ListView mDrawerList;
    /**
     * Kept from onCreate so that the drawer click listener and onNewIntent can reuse it; both need
     * onCreate to have run first.
     */
    private FragmentManager fragmentManager;
    private AdView adView;

    /**
     * Identifies each drawer entry, and the click listener switches on it rather than on position.
     * SETTINGS has an empty title, so the settings branch passes "Settings" to setTitle itself.
     */
    public enum DrawerItemTitles{
        SETTINGS(""), PODCASTS("Podcasts"), DOWNLOADS("Downloads"), ALARMS("Alarms"), VOICE_RECORDINGS("Voice Recordings");
        private String title;
        DrawerItemTitles(String title){
            this.title=title;
        }
        public String getTitle(){
            return this.title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        // The action bar is used without a null check, so the activity's theme must supply one.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.ic_launcher);
        actionBar.setDisplayUseLogoEnabled(true);

        actionBar.setDisplayShowHomeEnabled(true);
        adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
        fragmentManager = this.getSupportFragmentManager();
        // Entries are added in display order, so positions 0 to 4 are SETTINGS, PODCASTS, ALARMS,
        // DOWNLOADS and VOICE_RECORDINGS; only SETTINGS gets an icon, and the others pass 0.
        drawerItems = new ArrayList<DrawerListItem>();
        drawerItems.add(new DrawerListItem(DrawerItemTitles.SETTINGS, R.drawable.settings));
        drawerItems.add(new DrawerListItem(DrawerItemTitles.PODCASTS, 0));
        drawerItems.add(new DrawerListItem(DrawerItemTitles.ALARMS, 0));
        drawerItems.add(new DrawerListItem(DrawerItemTitles.DOWNLOADS, 0));
        drawerItems.add(new DrawerListItem(DrawerItemTitles.VOICE_RECORDINGS, 0));
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mDrawerList = (ListView)findViewById(R.id.left_drawer);
        drawerListAdapter = new DrawerListAdapter(getApplicationContext(), drawerItems);
        // getAction is dereferenced directly, so the launching intent must carry an action;
        // ACTION_SEND means another app shared text to this one.
        if(getIntent().getAction().equals(Intent.ACTION_SEND)){
            //A url was shared to the app
            String receivedLink = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            // The link is copied onto this activity's own intent under "url_to_follow", so it
            // stays readable through getIntent for the life of the activity.
            getIntent().putExtra("url_to_follow",receivedLink);
            // A recreated screen (after a rotation) keeps the share intent; the link was stored
            // and its list restored already.
            if (savedInstanceState == null) {
                UrlSqlHelper db = new UrlSqlHelper(getApplicationContext());
                // Only the link is known here, so the remaining four arguments are empty strings.
                db.insertUrl(receivedLink, "", "", "", "");
                // FragmentUrlList receives "toast_imported" on this path and an empty string on
                // every other path that opens it.
                FragmentUrlList fragUrlList = FragmentUrlList.newInstance("toast_imported");
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragUrlList).addToBackStack("home").commit();
            }
            mDrawerList.setItemChecked(1, true);
            setTitle("Manage Urls");
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            if(getIntent().getAction().equals(Intent.ACTION_SEARCH)){
                //triggers when the user searches for something

                Log.d(TAG, "Intent was action search in on create.");
                // The search text is read under "query", the key that SearchManager.QUERY names.
                String query = getIntent().getStringExtra("query");
                SearchShowsFragment searchFrag = SearchShowsFragment.newInstance(query);
                fragmentManager.beginTransaction().replace(R.id.content_frame, searchFrag).addToBackStack("home").commit();
                setTitle("Search Results");
            } else {
                Log.d(TAG, "Intent action not handled");
                FragmentUrlList fragUrlList = FragmentUrlList.newInstance("");
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragUrlList).addToBackStack("home").commit();
            }
            mDrawerList.setItemChecked(0, true);
            setTitle(DrawerItemTitles.PODCASTS.getTitle());
        }
        mDrawerList.setAdapter(drawerListAdapter);
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(TAG, "DRAWER ITEM SELECTED");
                // The position indexes drawerItems directly, which lines up because the same list
                // backs drawerListAdapter.
                DrawerListItem selectedDrawerItem = drawerItems.get(position);
                DrawerItemTitles selectedDrawerTitle = selectedDrawerItem.getTitle();
                switch (selectedDrawerTitle){
                    case PODCASTS:
                        FragmentUrlList fragUrlList = FragmentUrlList.newInstance("");
                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragUrlList).addToBackStack("home").commit();
                        mDrawerList.setItemChecked(1, true);
                        setTitle(selectedDrawerTitle.getTitle());
                        mDrawerLayout.closeDrawer(Gravity.START);
                        break;
                    case ALARMS:
                        RecurringAlarmFragment recurringAlarmFragment = RecurringAlarmFragment.newInstance();
                        fragmentManager.beginTransaction().replace(R.id.content_frame, recurringAlarmFragment).addToBackStack("home").commit();
                        mDrawerList.setItemChecked(2, true);
                        setTitle(selectedDrawerTitle.getTitle());
                        mDrawerLayout.closeDrawer(Gravity.START);
                        break;
                    case DOWNLOADS:
                        // The downloads fragment is created with a null argument.
                        Mp3DownloadsFragment mp3List = Mp3DownloadsFragment.newInstance(null);
                        fragmentManager.beginTransaction().replace(R.id.content_frame, mp3List).addToBackStack("home").commit();
                        mDrawerList.setItemChecked(4, true);
                        setTitle(selectedDrawerTitle.getTitle());
                        mDrawerLayout.closeDrawer(Gravity.START);
                        break;
                    case VOICE_RECORDINGS:
                        FragmentVoiceRecordings voiceFrag = FragmentVoiceRecordings.newInstance();
                        fragmentManager.beginTransaction().replace(R.id.content_frame, voiceFrag).addToBackStack("home").commit();
                        mDrawerList.setItemChecked(0, true);
                        setTitle(selectedDrawerTitle.getTitle());
                        mDrawerLayout.closeDrawer(Gravity.START);
                        break;
                    case SETTINGS:
                        SettingsFragment settingsFrag = SettingsFragment.newInstance();
                        fragmentManager.beginTransaction().replace(R.id.content_frame, settingsFrag).addToBackStack("home").commit();
                        mDrawerList.setItemChecked(0,true);
                        setTitle("Settings");
                        mDrawerLayout.closeDrawer(Gravity.START);
                        break;
                    default:
                        Log.d (TAG, "NOT A VALID DRAWER ITEM SELECTED: " +selectedDrawerTitle);
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));

                }
            }
        });
    }

    @Override
    public void setTitle(CharSequence title){
        // Sends every setTitle call in this class, including the ones in onCreate and the click
        // listener, to the support action bar instead of the window title.
        getSupportActionBar().setTitle(title);
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager =  (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search item must have a support SearchView as its action view, or this cast fails.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setBackgroundColor(0xFF0000FF);
        // Linking this component's searchable info makes a submitted query come back to this
        // activity as an ACTION_SEARCH intent, which onCreate or onNewIntent handles.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // The submit button lets the user send the query without pressing the keyboard's search
        // key.
        searchView.setSubmitButtonEnabled(true);
		return true;
	}

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a search intent delivered to the running activity: it shows the same fragment as
        // the search branch of onCreate, then also closes the drawer.
        Log.d(TAG, "New intent coming in");
        if(intent.getAction() == Intent.ACTION_SEARCH){
            Log.d(TAG, "Intent was action search");
            String query = intent.getStringExtra("query");
            SearchShowsFragment searchFrag = SearchShowsFragment.newInstance(query);
            fragmentManager.beginTransaction().replace(R.id.content_frame, searchFrag).addToBackStack("home").commit();
            mDrawerList.setItemChecked(5, true);
            setTitle("Search Results");
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }
}
