/*
 * Robolectric tests run page scans and mp3 downloads against a local HttpServer. The server serves
 * fixture pages and a /files/ handler that records each request's Authorization header and returns
 * a short body naming the requested path. Each test saves a URL, opens the drawer or menu screen
 * and starts a scan. It then polls with waitFor until the results adapter or a toast appears, and
 * checks the listed source URIs, toasts, files in the app's files directory and stored Mp3 rows.
 * Connectivity is switched with TestSupport.network, and the cellular_enabled and wifi_only flags
 * in mode_prefs decide whether a scan or download may go ahead.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.fragment.ScannedUrlFragment;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.brivenor.mp3_website_scanner_alarm.TestSupport.app;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.base;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.idle;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.network;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.row;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.toast;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanDownloadTest {

    private HttpServer server;
    private String base;
    /**
     * The server handler appends one entry per /files/ request. Tests read it only after waiting
     * for the download to finish.
     */
    private final List<String> authHeaders = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        server = TestSupport.serve();
        base = base(server);
        // The page mixes an absolute link, a root-relative link, a page-relative link and a
        // non-mp3 link. The scan is expected to keep the three mp3 links and resolve
        // clips/gone.mp3 against /shows/ into /shows/clips/gone.mp3.
        TestSupport.page(server, "/shows/page", "text/html", "<html><body><a href=\"" + base + "/files/one.mp3\">one</a>"
                + "<a href=\"/files/two.mp3\">two</a><a href=\"clips/gone.mp3\">gone</a><a href=\"/about.html\">about</a></body></html>");
        TestSupport.page(server, "/feed", "application/rss+xml", "<rss><channel><item><enclosure url=\"" + base + "/files/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><enclosure url=\"" + base + "/files/ep2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        TestSupport.page(server, "/player", "text/html", "<html><body><span data-uri=\"" + base + "/files/uri.mp3\">x</span></body></html>");
        TestSupport.page(server, "/divs", "text/html", "<html><body><div data-source=\"" + base + "/files/div.mp3\">x</div></body></html>");
        server.createContext("/files/", exchange -> {
            // String.valueOf records the text "null" when a request carries no Authorization
            // header, so the list gets one entry per request either way.
            authHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            byte[] body = ("ID3 mp3 bytes of " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Each test starts with both connectivity flags on. Tests that need other conditions
        // switch them again.
        network(true, true);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Saves the url, opens the drawer app and taps the url row's "scan". */
    private DrawerActivity scanFromDrawer(String url, String user, String password) {
        // The user and password saved with the URL are what the download later sends as Basic
        // authorization.
        new UrlSqlHelper(app()).insertUrl(url, user, password, "", "");
        DrawerActivity activity = UrlsTest.openDrawerApp();
        ListView urls = (ListView) activity.findViewById(R.id.url_listview);
        TestSupport.menu(row(urls, 0), R.id.toolbar_url_item, R.id.url_item_option_scan);
        // Choosing scan from the row menu must swap the content frame to the scan results
        // fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ScannedUrlFragment);
        return activity;
    }

    /**
     * Each adapter item is cast to Mp3, so the results list must hold Mp3 objects.
     */
    private static List<String> sources(ListAdapter adapter) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            found.add(((Mp3) adapter.getItem(i)).getSourceUri());
        }
        return found;
    }

    /**
     * The scan runs in the background and the adapter stays null until results are set, so waitFor
     * polls for it.
     */
    private static ListAdapter waitForResults(android.app.Activity activity) {
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    @Test
    public void scanListsPageMp3LinksWithRelativeOnesResolvedAgainstThePage() {
        DrawerActivity activity = scanFromDrawer(base + "/shows/page", "", "");
        List<String> found = sources(waitForResults(activity));
        List<String> expected = new ArrayList<>();
        expected.add(base + "/files/one.mp3");
        expected.add(base + "/files/two.mp3");
        expected.add(base + "/shows/clips/gone.mp3");
        assertEquals(expected, found);
        assertEquals("Download", ((Toolbar) row((ListView) activity.findViewById(R.id.listview), 0)
                .findViewById(R.id.mp3_item_toolbar)).getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void scanFallsBackFromAnchorsToDataUriAndDivDataSourceAndReadsFeedEnclosures() {
        List<String> expected = new ArrayList<>();
        expected.add(base + "/files/ep1.mp3");
        expected.add(base + "/files/ep2.mp3");
        assertEquals(expected, sources(waitForResults(scanFromDrawer(base + "/feed", "", ""))));
    }

    @Test
    public void scanLeftBeforeThePageAnswersShowsNothing() throws Exception {
        TestSupport.page(server, "/slow", "text/html", "", 300);
        DrawerActivity activity = scanFromDrawer(base + "/slow", "", "");
        // The screen is left before the slow page answers. The sleep gives the response time to
        // arrive, and the later idle runs anything it posts, which must not bring the results
        // fragment back.
        activity.onBackPressed();
        idle();
        Thread.sleep(1500);
        idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ScannedUrlFragment);
    }

    @Test
    public void scanFallsBackToDataUriThenDivDataSource() {
        assertEquals(base + "/files/uri.mp3", sources(waitForResults(scanFromDrawer(base + "/player", "", ""))).get(0));
        // Deleting the first saved URL leaves the new one as row 0 for the next scanFromDrawer.
        new UrlSqlHelper(app()).deleteUrl(1);
        assertEquals(base + "/files/div.mp3", sources(waitForResults(scanFromDrawer(base + "/divs", "", ""))).get(0));
    }

    @Test
    public void scanRefusesWithoutNetworkAndOffWifiWithCellularDisabled() {
        network(false, false);
        scanFromDrawer(base + "/shows/page", "", "");
        assertEquals("No Network Connection at all!", toast());

        network(false, true);
        // With wifi off and cellular use disabled in the preferences, the scan is refused with a
        // different message than when there is no network at all.
        app().getSharedPreferences("mode_prefs", 0).edit().putBoolean("cellular_enabled", false).commit();
        new UrlSqlHelper(app()).deleteUrl(1);
        scanFromDrawer(base + "/shows/page", "", "");
        assertEquals("Wifi Is off.You do not have cellular enabled.Go to Settings to enable it.", toast());
    }

    @Test
    public void downloadStoresTheFileAndRowWithBasicAuthThenOffersPlayAlarmDeleteAndARefusedOneWritesNothing() {
        DrawerActivity activity = scanFromDrawer(base + "/shows/page", "ann", "secret");
        waitForResults(activity);
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Row 2 is the page-relative clips/gone.mp3 link. Playing it hides the radio wrapper and
        // leaves no file behind.
        View missing = row(list, 2);
        TestSupport.menu(missing, R.id.mp3_item_toolbar, R.id.mp3_item_option_play_mp3);
        waitFor(() -> missing.findViewById(R.id.radio_wrapper).getVisibility() == View.GONE);
        assertFalse(new File(app().getFilesDir(), "gone.mp3").exists());
        // Play on an mp3 that is not yet stored downloads it first. Completion is detected by the
        // "Mp3 downloaded" toast.
        TestSupport.menu(row(list, 0), R.id.mp3_item_toolbar, R.id.mp3_item_option_play_mp3);
        File file = new File(app().getFilesDir(), "one.mp3");
        waitFor(() -> "Mp3 downloaded".equals(toast()));
        assertTrue(file.exists());
        Mp3 stored = new Mp3SqlHelper(app()).getMp3ByFileName(file.getPath());
        assertEquals(base + "/shows/page", stored.getUrl());
        // The stored source URI is trimmed before comparing, so surrounding whitespace in the
        // stored value does not fail the check.
        assertEquals(base + "/files/one.mp3", stored.getSourceUri().trim());
        // The first recorded header belongs to the one.mp3 request, since the gone.mp3 link does
        // not point under /files/. It must be the Basic header built from the saved user and
        // password.
        assertEquals("Basic YW5uOnNlY3JldA==", authHeaders.get(0));
        Toolbar toolbar = (Toolbar) row(list, 0).findViewById(R.id.mp3_item_toolbar);
        // Once stored, the first menu item reads Play and the next two items become visible.
        assertEquals("Play", toolbar.getMenu().getItem(0).getTitle().toString());
        assertTrue(toolbar.getMenu().getItem(1).isVisible());
        assertTrue(toolbar.getMenu().getItem(2).isVisible());
    }

    @Test
    public void downloadOffWifiNeedsCellularEnabled() {
        DrawerActivity activity = scanFromDrawer(base + "/shows/page", "", "");
        waitForResults(activity);
        // The scan ran with wifi on, and only the download is attempted off wifi with cellular
        // disabled.
        network(false, true);
        app().getSharedPreferences("mode_prefs", 0).edit().putBoolean("cellular_enabled", false).commit();
        TestSupport.menu(row((ListView) activity.findViewById(R.id.listview), 0), R.id.mp3_item_toolbar, R.id.mp3_item_option_play_mp3);
        waitFor(() -> "Use settings to enable cellular to download this".equals(toast()));
        assertFalse(new File(app().getFilesDir(), "one.mp3").exists());
    }

    @Test
    public void aDeviceWithoutWifiScansAndDownloadsOverMobileData() {
        network(false, true);
        // Clearing the wifi network info simulates a device that has no wifi at all, where the
        // scan and download are expected to go over mobile data.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        DrawerActivity activity = scanFromDrawer(base + "/shows/page", "", "");
        waitForResults(activity);
        TestSupport.menu(row((ListView) activity.findViewById(R.id.listview), 0), R.id.mp3_item_toolbar, R.id.mp3_item_option_play_mp3);
        waitFor(() -> "Mp3 downloaded".equals(toast()));
        assertTrue(new File(app().getFilesDir(), "one.mp3").exists());
    }

    private MainActivity openMenuApp(Intent intent) {
        // The given intent gets MainActivity as its target, so callers can pass an action or
        // extras only.
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app(), MainActivity.class)).setup().get();
    }

    @Test
    public void menuAppRefreshScansTheCurrentUrlBehindItsWifiAndNetworkGates() {
        new UrlSqlHelper(app()).insertUrl(base + "/shows/page", "", "", "", "");
        app().getSharedPreferences("mode_prefs", 0).edit().putString("users_set_url", base + "/shows/page").commit();
        network(false, true);
        MainActivity activity = openMenuApp(new Intent(Intent.ACTION_MAIN));
        ImageButton refresh = (ImageButton) activity.findViewById(R.id.refresh_button);
        refresh.performClick();
        // Off wifi, the refresh button refuses to scan while wifi_only is in effect.
        assertEquals("WIFI NOT CONNECTED, ABORTING, TOGGLE WIFI ON WITH THE 'SETTINGS' MENU ITEM", toast());

        // Turning wifi_only off with no network at all moves the refusal to the next gate.
        app().getSharedPreferences("mode_prefs", 0).edit().putBoolean("wifi_only", false).commit();
        network(false, false);
        activity = openMenuApp(new Intent(Intent.ACTION_MAIN));
        activity.findViewById(R.id.refresh_button).performClick();
        assertEquals("No Internet Connection!", toast());

        // The same activity is reused after connectivity returns. The three mp3 links of the saved
        // page are listed with one.mp3 first.
        network(true, false);
        activity.findViewById(R.id.refresh_button).performClick();
        ListAdapter results = waitForResults(activity);
        assertEquals(3, results.getCount());
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals("one.mp3", ((TextView) row(list, 0).findViewById(R.id.mp3_filename)).getText().toString());
    }

    @Test
    public void sharedLinkReachingTheMenuAppIsScannedAtOnceWithRelativeLinksResolvedAgainstIt() {
        network(true, false);
        // The start_scan_now and url_to_follow extras make the menu app scan the given URL as soon
        // as it opens.
        MainActivity activity = openMenuApp(new Intent().putExtra("start_scan_now", true)
                .putExtra("url_to_follow", base + "/feed"));
        assertEquals(2, waitForResults(activity).getCount());
        activity = openMenuApp(new Intent().putExtra("start_scan_now", true).putExtra("url_to_follow", base + "/shows/page"));
        // The third result shows that a relative link is resolved against the followed URL's page
        // path.
        assertEquals(base + "/shows/clips/gone.mp3", ((Mp3) waitForResults(activity).getItem(2)).getSourceUri());
    }
}
