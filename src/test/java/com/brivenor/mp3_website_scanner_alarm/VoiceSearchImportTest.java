/*
 * Tests voice recording, podcast search and url import against local HTTP servers. Before each
 * test a StandInServices server starts on a free port, and the app's "mode_prefs" are pointed at
 * it for search and for the shared-url list; the server is stopped after each test. Work the app
 * does off the main thread is awaited with TestSupport.waitFor, which idles the main looper until
 * a condition holds. One search test runs its own HttpServer to serve odd or slow answers.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.fragment.SearchShowsFragment;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServices;

import static com.brivenor.mp3_website_scanner_alarm.TestSupport.app;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.idle;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.row;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.toast;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchImportTest {

    private StandInServices services;
    private String base;

    @Before
    public void startStandIns() throws Exception {
        // Port 0 lets the system choose a free port, which port() then reports.
        services = new StandInServices(0);
        services.start();
        base = "http://127.0.0.1:" + services.port();
        // The search base ends in "term=" so the query can be appended to it; commit() writes
        // synchronously, so the values are stored before any activity reads them.
        app().getSharedPreferences("mode_prefs", 0).edit()
                .putString("search_api_base_uri", base + "/search?entity=podcast&term=")
                .putString("unique_mp3_urls_uri", base + "/mp3_unique_urls").commit();
    }

    @After
    public void stopStandIns() {
        services.stop();
    }

    @Test
    public void voiceRecorderNeedsATitleAndSavesEachTakeAsARecordingThatIsListed() {
        DrawerActivity activity = UrlsTest.openDrawerApp();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Drawer position 4 opens the voice recordings screen.
        drawer.performItemClick(null, 4, 4);
        idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.voice_recordings_recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());
        activity.findViewById(R.id.add_voice_recording_fab).performClick();
        idle();

        // Without a title, record only toasts. Stop with no recording running only toasts as well,
        // and neither click saves anything.
        activity.findViewById(R.id.record_btn).performClick();
        assertEquals("Add a title first", toast());
        activity.findViewById(R.id.stop_record_btn).performClick();
        assertEquals("Not Recording!", toast());
        ((EditText) activity.findViewById(R.id.voice_recording_title)).setText("Shopping list");
        activity.findViewById(R.id.record_btn).performClick();
        assertEquals("Recording", toast());
        activity.findViewById(R.id.stop_record_btn).performClick();
        assertEquals("Stopped Recording", toast());
        // A second take under the same title must get its own file.
        activity.findViewById(R.id.record_btn).performClick();
        activity.findViewById(R.id.stop_record_btn).performClick();

        List<Mp3> recordings = new Mp3SqlHelper(app()).getVoiceRecordings();
        assertEquals(2, recordings.size());
        assertFalse(recordings.get(0).getFileName().equals(recordings.get(1).getFileName()));
        assertTrue(recordings.get(0).isVoiceRecording());
        File recording = new File(recordings.get(0).getFileName());
        assertEquals(app().getFilesDir(), recording.getParentFile());
        // Each file sits in the app's files directory and is named voice_, then the date as
        // year-month-day, an underscore, the time with milliseconds, and .3gp.
        assertTrue(recording.getName().matches("voice_\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\.3gp"));
        // The title is stored as an alias keyed by the recording's file path.
        assertEquals("Shopping list", new Mp3SqlHelper(app()).getAlias(recording.getPath()));

        // Reopening the screen through the drawer builds a new list, so the view is looked up
        // again.
        drawer.performItemClick(null, 4, 4);
        idle();
        list = (RecyclerView) activity.findViewById(R.id.voice_recordings_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // RecyclerView creates view holders only after it is measured and laid out; an exact 480
        // by 800 size gives both rows room, so position 0 has a holder.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        TestSupport.menu(list.findViewHolderForAdapterPosition(0).itemView, R.id.mp3_item_toolbar, R.id.mp3_item_option_delete_mp3);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, new Mp3SqlHelper(app()).getVoiceRecordings().size());
    }

    @Test
    public void actionBarSearchListsPodcastsAndATappedOneIsSaved() throws Exception {
        ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        DrawerActivity activity = controller.get();
        idle();
        // Depth-first search of the decor view for the action bar's SearchView.
        SearchView search = findSearchView(activity.getWindow().getDecorView());
        // The device's search framework reads res/xml/searchable for DrawerActivity; the host's
        // does not, so the test reads it the same way and hands it to the SearchView.
        java.lang.reflect.Method read = android.app.SearchableInfo.class.getDeclaredMethod("getActivityMetaData",
                android.content.Context.class, org.xmlpull.v1.XmlPullParser.class, android.content.ComponentName.class);
        // The method is not public, so it must be made accessible; it is static, so invoke gets a
        // null receiver.
        read.setAccessible(true);
        search.setSearchableInfo((android.app.SearchableInfo) read.invoke(null, activity,
                activity.getResources().getXml(R.xml.searchable), activity.getComponentName()));
        // Submitting the query makes the SearchView start an ACTION_SEARCH activity. The test
        // takes that intent from the application and hands it back through newIntent, the way a
        // running activity receives it.
        search.setQuery("public radio", true);
        Intent submitted = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, submitted.getAction());
        assertEquals("public radio", submitted.getStringExtra(SearchManager.QUERY));
        controller.newIntent(submitted);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SearchShowsFragment);
        final ListView results = (ListView) activity.findViewById(R.id.list_search_results_shows);
        // Results arrive from a background request, and the adapter is only set when they come in,
        // so the test waits for it to be non-null.
        waitFor(() -> results.getAdapter() != null);
        assertEquals("2 Search Results (From Itunes)", toast());
        assertEquals("http://feeds.example.org/morning-news.xml",
                ((TextView) row(results, 0).findViewById(R.id.url_item)).getText().toString());
        // Each row shows the feed url, with artist and collection joined by " - " in artist_info.
        assertEquals("Public Radio - Morning News", ((TextView) row(results, 0).findViewById(R.id.artist_info)).getText().toString());

        // Tapping a result saves its feed url, together with its artist and collection names.
        row(results, 1).performClick();
        assertEquals("Saved Url", toast());
        Url saved = new UrlSqlHelper(app()).getUrlObjByUrl("http://feeds.example.org/weekend-edition.xml");
        assertEquals("Public Radio", saved.getArtistName());
        assertEquals("Weekend Edition", saved.getCollectionName());
    }

    @Test
    public void searchSkipsAResultWithoutAFeedUrlAndOneLeftBeforeItsAnswerShowsNothing() throws Exception {
        HttpServer server = TestSupport.serve();
        // The first result has no feedUrl, so only the second is listed, and the count toast says
        // 1.
        TestSupport.page(server, "/odd", "application/json", "{\"results\":[{\"artistName\":\"A\",\"collectionName\":\"No feed\"},"
                + "{\"feedUrl\":\"http://feeds.example.org/b.xml\",\"artistName\":\"B\",\"collectionName\":\"Bee\"}]}");
        // Answers "{}" only after 300 ms, long enough for the screen to be left first.
        TestSupport.page(server, "/slow", "application/json", "{}", 300);
        try {
            // The base is changed before the activity is built, so the search started by the
            // ACTION_SEARCH intent goes to /odd.
            app().getSharedPreferences("mode_prefs", 0).edit().putString("search_api_base_uri", TestSupport.base(server) + "/odd?term=").commit();
            DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class,
                    new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "odd")).setup().get();
            final ListView results = (ListView) activity.findViewById(R.id.list_search_results_shows);
            waitFor(() -> results.getAdapter() != null);
            assertEquals("1 Search Results (From Itunes)", toast());
            assertEquals("http://feeds.example.org/b.xml", ((TextView) row(results, 0).findViewById(R.id.url_item)).getText().toString());

            app().getSharedPreferences("mode_prefs", 0).edit().putString("search_api_base_uri", TestSupport.base(server) + "/slow?term=").commit();
            activity = Robolectric.buildActivity(DrawerActivity.class,
                    new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "slow")).setup().get();
            // Leaves the screen before the slow answer comes. The sleep lets that answer arrive,
            // and the second idle runs any work it posts; content_frame must stay empty.
            activity.onBackPressed();
            idle();
            Thread.sleep(1000);
            idle();
            assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        } finally {
            // Stops the server with no grace period, even when an assertion fails.
            server.stop(0);
        }
    }

    /** The action bar's SearchView, which search_menu puts there. */
    private static SearchView findSearchView(android.view.View view) {
        // Returns the first SearchView found in child order, or null when the subtree has none.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SearchView found = findSearchView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void emptySearchSendsNoRequest() {
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app(), DrawerActivity.class).putExtra(SearchManager.QUERY, "");
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, search).setup().get();
        idle();
        // An empty query only toasts, and the results list never gets an adapter.
        assertEquals("Empty query!", toast());
        assertEquals(null, ((ListView) activity.findViewById(R.id.list_search_results_shows)).getAdapter());
    }

    @Test
    public void importPostsSavedUrlsAndSavesTheOnesOthersShared() throws Exception {
        // With nothing saved locally, the first import must add no urls; its started intent is
        // popped so the next wait sees only the second import.
        Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.mp3_import_button).performClick();
        waitFor(() -> shadowOf(app()).getNextStartedActivity() != null);
        assertTrue(new UrlSqlHelper(app()).getUrlList().isEmpty());

        // Posts a url to the server's shared list under form field mp3_url_1, as another user
        // would share it.
        Jsoup.connect(base + "/mp3_unique_urls").data("mp3_url_1", "http://other.example/feed").post();
        new UrlSqlHelper(app()).insertUrl("http://mine.example/feed", "", "", "", "");
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.mp3_import_button).performClick();
        assertEquals("Importing Urls", toast());
        // peek leaves the intent in place, so the next line can take it.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(NewUrl.class.getName(), next.getComponent().getClassName());
        List<String> saved = new ArrayList<>();
        for (Url url : new UrlSqlHelper(app()).getUrlList()) {
            saved.add(url.getUrl());
        }
        List<String> expected = new ArrayList<>();
        expected.add("http://mine.example/feed");
        expected.add("http://other.example/feed");
        // The list is in order: the local url first, then the imported one.
        assertEquals(expected, saved);
        // Building NewUrl from the intent the import started must list both urls.
        NewUrl newUrl = Robolectric.buildActivity(NewUrl.class, next).setup().get();
        ListView list = (ListView) newUrl.findViewById(R.id.existing_urls_container);
        assertEquals(2, list.getAdapter().getCount());
    }
}
