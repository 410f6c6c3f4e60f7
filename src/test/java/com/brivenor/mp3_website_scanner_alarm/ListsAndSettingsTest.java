/*
 * Exercises the downloads lists, both settings screens and the phone downloads-folder import,
 * through DrawerActivity's drawer and through MainActivity's options menu. Fixtures come from
 * PlaybackTest.downloaded, which writes a file and its database row, and from played, which sets a
 * row's last-played time so that it appears in the recently played lists. Menu clicks on
 * MainActivity only record the intent they would start, so each test builds the target activity
 * from that intent itself. Free-space figures come from ShadowStatFs stats registered for the
 * files directory before the screen reads them.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static com.brivenor.mp3_website_scanner_alarm.TestSupport.app;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.idle;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.row;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListsAndSettingsTest {

    /**
     * Finds row i's view through TestSupport.row and reads its file name text.
     */
    private static String name(ListView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.mp3_filename)).getText().toString();
    }

    /**
     * The row is looked up by the same path string that downloaded stored, then its last-played
     * time is set.
     */
    private static void played(File file) {
        Mp3SqlHelper helper = new Mp3SqlHelper(app());
        helper.updateLastPlayed(helper.getMp3IdByFilename(file.getPath()));
    }

    @Test
    public void drawerDownloadsShowsAllAndRecentlyPlayedAndAUrlsOwnDownloadsThenBackToAll() throws Exception {
        // a.mp3 belongs to one.example and is never played; b.mp3 belongs to two.example and is
        // played. Only two.example is stored as a URL, so the URL list has a single row at index
        // 0.
        PlaybackTest.downloaded("a.mp3", "http://one.example/feed");
        File b = PlaybackTest.downloaded("b.mp3", "http://two.example/feed");
        played(b);
        new UrlSqlHelper(app()).insertUrl("http://two.example/feed", "", "", "", "");
        DrawerActivity activity = UrlsTest.openDrawerApp();

        // Pager children sit one past the page number, as in downloadsPage, so the Recently Played
        // list is child 2; it holds only the played b.mp3.
        ListView all = PlaybackTest.downloadsPage(activity, 0);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mp3_files_viewpager);
        assertEquals("All Downloaded Mp3s.", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Recently Played", pager.getAdapter().getPageTitle(1).toString());
        assertEquals(2, all.getAdapter().getCount());
        ListView recent = (ListView) pager.getChildAt(2);
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals("b.mp3", name(recent, 0));

        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        idle();
        ListView urls = (ListView) activity.findViewById(R.id.url_listview);
        // Picks "show downloads" from the only URL row's toolbar menu, which swaps the pager for
        // one filtered by that URL.
        TestSupport.menu(row(urls, 0), R.id.toolbar_url_item, R.id.url_item_option_show_dowloads);
        pager = (ViewPager) activity.findViewById(R.id.mp3_files_viewpager);
        assertEquals("Mp3s from http://two.example/feed", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Recently Played", pager.getAdapter().getPageTitle(1).toString());
        // In the filtered pager the URL's own list is child 1, and only b.mp3 matches two.example.
        ListView fromUrl = (ListView) pager.getChildAt(1);
        assertEquals(1, fromUrl.getAdapter().getCount());
        assertEquals("b.mp3", name(fromUrl, 0));

        // Two back presses are expected to return to the unfiltered pager, whose first page title
        // reverts to all downloads.
        activity.onBackPressed();
        activity.onBackPressed();
        idle();
        pager = (ViewPager) activity.findViewById(R.id.mp3_files_viewpager);
        assertEquals("All Downloaded Mp3s.", pager.getAdapter().getPageTitle(0).toString());
    }

    @Test
    public void drawerSettingsSwitchesCellularAndErasesAllFiles() throws Exception {
        // 1024 total blocks with 512 free and 512 available; at ShadowStatFs's 4096-byte block
        // size, 512 available blocks are 2,097,152 bytes, which the screen shows as "Space Left: 2
        // MB".
        org.robolectric.shadows.ShadowStatFs.registerStats(app().getFilesDir(), 1024, 512, 512);
        DrawerActivity activity = UrlsTest.openDrawerApp();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Drawer position 0, the row with the empty label, opens Settings.
        drawer.performItemClick(null, 0, 0);
        idle();
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        Switch cellular = (Switch) activity.findViewById(R.id.wifi_switch);
        // Cellular downloads start enabled; each toggle is expected to write "cellular_enabled" in
        // mode_prefs and to update the label and text colour.
        assertTrue(cellular.isChecked());
        cellular.setChecked(false);
        // The default passed to getBoolean is the opposite of the expected value, so the assertion
        // passes only if the preference was actually written.
        assertFalse(app().getSharedPreferences("mode_prefs", 0).getBoolean("cellular_enabled", true));
        assertEquals("Cellular Downloads Disabled", cellular.getText().toString());
        assertEquals(app().getResources().getColor(R.color.red), cellular.getCurrentTextColor());
        cellular.setChecked(true);
        assertTrue(app().getSharedPreferences("mode_prefs", 0).getBoolean("cellular_enabled", false));
        assertEquals("Cellular Downloads Enabled", cellular.getText().toString());
        assertEquals("Erase all files (0 MB) ?\nSpace Left: 2 MB",
                ((TextView) activity.findViewById(R.id.erase_all_mp3s_text)).getText().toString());

        // Erasing with nothing downloaded reports 0 files. After two downloads the count is 2, and
        // both the files directory and the mp3 table must end up empty.
        activity.findViewById(R.id.delete_all_mp3s_button).performClick();
        assertEquals("DELETED ALL 0 FILES", toast());

        PlaybackTest.downloaded("a.mp3", "http://one.example/feed");
        PlaybackTest.downloaded("b.mp3", "http://one.example/feed");
        activity.findViewById(R.id.delete_all_mp3s_button).performClick();
        assertEquals("DELETED ALL 2 FILES", toast());
        assertEquals(0, app().getFilesDir().list().length);
        assertEquals(0, new Mp3SqlHelper(app()).getMp3List().size());
    }

    /**
     * Starts MainActivity with an explicit ACTION_MAIN intent, the same way LaunchTest does.
     */
    private static MainActivity menuApp() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class)).setup().get();
    }

    @Test
    public void settingsScreenStoresSnoozeFlipsWifiOnlyErasesAndStopsTheAlarm() throws Exception {
        MainActivity main = menuApp();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The stats are registered before Settings is built because its erase text is already
        // filled in by the end of setup.
        org.robolectric.shadows.ShadowStatFs.registerStats(app().getFilesDir(), 1024, 512, 512);
        Settings settings = Robolectric.buildActivity(Settings.class, open).setup().get();
        assertEquals("Erase all files (0 MB) ?\nSpace Left: 2 MB",
                ((TextView) settings.findViewById(R.id.erase_all_mp3s_text)).getText().toString());

        NumberPicker snooze = (NumberPicker) settings.findViewById(R.id.snooze_minutes);
        assertEquals(1, snooze.getMinValue());
        assertEquals(30, snooze.getMaxValue());
        snooze.setValue(12);
        // NumberPicker.setValue does not call the value-change listener, so the listener is
        // invoked by hand with old value 5 and new value 12 to store the snooze time.
        shadowOf(snooze).getOnValueChangeListener().onValueChange(snooze, 5, 12);
        assertEquals(12, app().getSharedPreferences("mode_prefs", 0).getInt("snooze_time", 0));

        Button wifi = (Button) settings.findViewById(R.id.wifi_button);
        TextView wifiText = (TextView) settings.findViewById(R.id.wifi_text);
        // wifi_only is expected to start true: the first click stores false and the second stores
        // true, each with a matching label.
        wifi.performClick();
        assertFalse(app().getSharedPreferences("mode_prefs", 0).getBoolean("wifi_only", true));
        assertEquals("Set to use Wifi or mobile data", wifiText.getText().toString());
        wifi.performClick();
        assertTrue(app().getSharedPreferences("mode_prefs", 0).getBoolean("wifi_only", false));
        assertEquals("Set to Wifi Only", wifiText.getText().toString());

        PlaybackTest.downloaded("a.mp3", "http://one.example/feed");
        settings.findViewById(R.id.erase_all_btn).performClick();
        assertEquals(0, app().getFilesDir().list().length);
        assertEquals(0, new Mp3SqlHelper(app()).getMp3List().size());

        // Stopping the snooze is expected to issue a stopService for Mp3Service.
        settings.findViewById(R.id.stop_snooze_btn).performClick();
        assertEquals("com.brivenor.mp3_website_scanner_alarm.service.Mp3Service",
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void mp3ListAndRecentlyPlayedFromTheMenu() throws Exception {
        MainActivity main = menuApp();
        // With no downloads, the menu item only shows a toast.
        shadowOf(main).clickMenuItem(R.id.mp3_list_view);
        assertEquals("No Mp3s downloaded yet.", toast());

        PlaybackTest.downloaded("a.mp3", "http://one.example/feed");
        File b = PlaybackTest.downloaded("b.mp3", "http://one.example/feed");
        played(b);
        shadowOf(main).clickMenuItem(R.id.mp3_list_view);
        Intent open = shadowOf(main).getNextStartedActivity();
        Mp3ListView list = Robolectric.buildActivity(Mp3ListView.class, open).setup().get();
        assertEquals("All Downloaded Mp3s.", list.getTitle().toString());
        ListView rows = (ListView) list.findViewById(R.id.mp3_list_view);
        // b.mp3, added second and played, is expected above a.mp3.
        assertEquals("b.mp3", name(rows, 0));
        assertEquals("a.mp3", name(rows, 1));

        shadowOf(main).clickMenuItem(R.id.recently_played);
        RecentlyPlayedActivity recent = Robolectric.buildActivity(RecentlyPlayedActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView recentRows = (ListView) recent.findViewById(R.id.recently_played_listview);
        // Only b.mp3 was played, so the recently played screen has one row.
        assertEquals(1, recentRows.getAdapter().getCount());
        assertEquals("b.mp3", name(recentRows, 0));
    }

    @Test
    public void downloadsFolderListsPhoneMp3sAndImportsATappedOneWithASpaceInItsNameOnce() throws Exception {
        // Seeds public Downloads and Music with an mp3 whose name has a space, a text file and an
        // ogg file; only the two audio files are expected in the list, Music's first, each item
        // starting with its absolute path and " | ".
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        downloads.mkdirs();
        music.mkdirs();
        File episode = new File(downloads, "road trip.mp3");
        new FileOutputStream(episode).close();
        new FileOutputStream(new File(downloads, "notes.txt")).close();
        new FileOutputStream(new File(music, "song.ogg")).close();

        MainActivity main = menuApp();
        shadowOf(main).clickMenuItem(R.id.open_downloads_folder);
        DownloadsFolderListActivity folder = Robolectric.buildActivity(DownloadsFolderListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) folder.findViewById(R.id.list_downloads_folder);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith(new File(music, "song.ogg").getAbsolutePath() + " | "));
        assertTrue(list.getAdapter().getItem(1).toString().startsWith(episode.getAbsolutePath() + " | "));

        // Tapping the mp3 row opens PlayMp3 with the absolute path as "file" and imports a row
        // labelled with the phone's downloads folder as its URL.
        list.performItemClick(null, 1, 1);
        Intent play = shadowOf(folder).getNextStartedActivity();
        assertEquals(PlayMp3.class.getName(), play.getComponent().getClassName());
        assertEquals(episode.getAbsolutePath(), play.getStringExtra("file"));
        Mp3 imported = new Mp3SqlHelper(app()).getMp3ByFileName(episode.getAbsolutePath());
        assertEquals("Downloads Folder Of Phone", imported.getUrl());
        // A second tap on the same row must not add another database row, so the count stays 1.
        list.performItemClick(null, 1, 1);
        assertEquals(1, new Mp3SqlHelper(app()).getMp3List().size());
    }
}
