/*
 * Drives playback through Mp3Service, the drawer's media panel, notification actions, phone call
 * state and the PlayMp3 screen. Every test starts from setUp's show.mp3, made by downloaded, which
 * makes every MediaPlayer data source a 60-second track and stores the row with a 5-second resume
 * position. Service starts are captured rather than run: tapPlay fires a row's play item and
 * returns the intent the app asked to start. The test then feeds that intent to the
 * ServiceController from TestSupport.bindablePlayer, so the panel can bind to the running service.
 * Time moves by idling the paused main looper, and positions are checked both in the database and
 * on the service's player.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.fragment.FragmentMediaPlayer;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.receiver.StartMp3ServiceReceiver;
import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static com.brivenor.mp3_website_scanner_alarm.TestSupport.app;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.idle;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The show.mp3 file created in setUp; mp3Id is its row id and is read by storedPosition.
     */
    private File file;
    private int mp3Id;

    /** A downloaded mp3 of one minute, last left at 5 s. */
    static File downloaded(String name, String url) throws Exception {
        // Every data source reports a 60000 ms duration and no preparation delay, replacing any
        // earlier provider, such as the 500 ms one set later in the short-track test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        File file = new File(app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("ID3 audio".getBytes("UTF-8"));
        }
        Mp3SqlHelper helper = new Mp3SqlHelper(app());
        helper.addFile(file.getPath(), "http://podcast.example/" + name, url, false);
        // The position is in milliseconds, as the later comparisons with getCurrentPosition show.
        helper.updateSecondsInById(5000, helper.getMp3IdByFilename(file.getPath()));
        return file;
    }

    @Before
    public void setUp() throws Exception {
        file = downloaded("show.mp3", "http://podcast.example/feed");
        mp3Id = new Mp3SqlHelper(app()).getMp3IdByFilename(file.getPath());
    }

    /**
     * Drawer position 3 is Downloads; the pager's list for page n is child n + 1.
     */
    static ListView downloadsPage(DrawerActivity activity, int page) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mp3_files_viewpager);
        return (ListView) pager.getChildAt(page + 1);
    }

    private int storedPosition() {
        return new Mp3SqlHelper(app()).getMp3ById(mp3Id).getSecondsIn();
    }

    /**
     * Worked numbers: start at 5000 ms, and one idle second gives 6 s elapsed and 54 s left, while
     * 6000 / 60000 gives 10.0%. Pausing stores 6000, two paused seconds add nothing, and after
     * resuming one second gives 7 s. Seek progress 50 maps to 30000 ms of the 60000 ms track.
     * Closing stores at least that, and playing again resumes exactly there.
     */
    @Test
    public void playerPanelPlaysFromSavedPositionPausesResumesSeeksClosesAndResumes() throws Exception {
        DrawerActivity activity = UrlsTest.openDrawerApp();
        ListView list = downloadsPage(activity, 0);
        ServiceController<Mp3Service> service = TestSupport.bindablePlayer();
        Intent started = tapPlay(list, "show.mp3");
        assertEquals(file.getPath(), started.getStringExtra("alarm_filename"));
        // Flags 0 and start id 1; the later start in this test uses id 2.
        service.withIntent(started).startCommand(0, 1);
        idle();

        View frame = activity.findViewById(R.id.media_player_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.media_player_frame) instanceof FragmentMediaPlayer);
        assertEquals("show.mp3", ((TextView) frame.findViewById(R.id.media_player_filename)).getText().toString());
        assertTrue(service.get().isPlaying());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("E: 0h 0m 6s R: 0h 0m 54s", ((TextView) frame.findViewById(R.id.playback_time_info)).getText().toString());
        assertEquals("10.0%", ((TextView) frame.findViewById(R.id.playback_percentage_info)).getText().toString());
        assertTrue(new Mp3SqlHelper(app()).getMp3ById(mp3Id).getLastPlayed() > 0);

        frame.findViewById(R.id.play_mp3_button).performClick();
        assertFalse(service.get().isPlaying());
        assertEquals(6000, storedPosition());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        frame.findViewById(R.id.play_mp3_button).performClick();
        assertTrue(service.get().isPlaying());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("E: 0h 0m 7s R: 0h 0m 53s", ((TextView) frame.findViewById(R.id.playback_time_info)).getText().toString());

        SeekBar seekBar = (SeekBar) frame.findViewById(R.id.seek_mp3);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onProgressChanged(seekBar, 50, true);
        listener.onStopTrackingTouch(seekBar);
        idle();
        assertEquals(30000, storedPosition());
        assertEquals(30000, service.get().getmPlayer().getCurrentPosition());

        frame.findViewById(R.id.close_media_panel).performClick();
        assertEquals(View.GONE, frame.getVisibility());
        assertFalse(service.get().isPlaying());
        int closedAt = storedPosition();
        assertTrue(closedAt >= 30000);

        service.withIntent(tapPlay(list, "show.mp3")).startCommand(0, 2);
        idle();
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertTrue(service.get().isPlaying());
        assertEquals(closedAt, service.get().getmPlayer().getCurrentPosition());
    }

    /**
     * Before the service has started, the panel's play tap and its seek to 50 must leave the
     * stored 5000 untouched, and the service must then start from 5000.
     */
    @Test
    public void panelSeeksAndTapsBeforeTheServiceIsBoundLeaveTheSavedPlaceAndWaitForIt() throws Exception {
        DrawerActivity activity = UrlsTest.openDrawerApp();
        ListView list = downloadsPage(activity, 0);
        ServiceController<Mp3Service> service = TestSupport.bindablePlayer();
        Intent started = tapPlay(list, "show.mp3");
        View frame = activity.findViewById(R.id.media_player_frame);
        frame.findViewById(R.id.play_mp3_button).performClick();
        SeekBar seekBar = (SeekBar) frame.findViewById(R.id.seek_mp3);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(5000, storedPosition());

        service.withIntent(started).startCommand(0, 1);
        idle();
        assertTrue(service.get().isPlaying());
        assertEquals(5000, service.get().getmPlayer().getCurrentPosition());
    }

    /** Taps play in the row named name; returns the start the tap makes, before the device delivers it. */
    private static Intent tapPlay(ListView list, String name) {
        // getNextStartedService removes each recorded start as it returns it, so looping until
        // null empties the queue of starts recorded earlier.
        while (shadowOf(app()).getNextStartedService() != null) {
            // only the start this tap makes counts
        }
        ((android.support.v7.widget.Toolbar) TestSupport.rowNamed(list, name).findViewById(R.id.mp3_item_toolbar)).getMenu()
                .performIdentifierAction(R.id.mp3_item_option_play_mp3, 0);
        return TestSupport.runUntilServiceStarted();
    }

    /** Taps play in the row named name and lets the service start as the device does. */
    private static void playRow(ListView list, String name, ServiceController<Mp3Service> service) {
        // Runs the captured start on the shared controller and lets the main looper settle.
        service.withIntent(tapPlay(list, name)).startCommand(0, 1);
        idle();
    }

    /**
     * Each call advances one second before reading, so repeated calls move playback forward; the
     * first read after a start from 5000 shows 6 s.
     */
    private static String panelTime(DrawerActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return ((TextView) activity.findViewById(R.id.playback_time_info)).getText().toString();
    }

    /**
     * Playing other.mp3 must unbind the old connection, release the first player to END, and store
     * show.mp3 at about 6 s. Exact milliseconds may drift, hence the division by 1000. other.mp3
     * starts from its own stored 5 s.
     */
    @Test
    public void secondMp3ReplacesThePlayingOneAndThePanelFollowsTheNotificationStop() throws Exception {
        downloaded("other.mp3", "http://podcast.example/feed");
        DrawerActivity activity = UrlsTest.openDrawerApp();
        ListView list = downloadsPage(activity, 0);
        ServiceController<Mp3Service> service = TestSupport.bindablePlayer();
        playRow(list, "show.mp3", service);
        assertEquals("E: 0h 0m 6s R: 0h 0m 54s", panelTime(activity));
        android.media.MediaPlayer first = service.get().getmPlayer();

        playRow(list, "other.mp3", service);
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(6, storedPosition() / 1000);
        assertEquals("other.mp3", ((TextView) activity.findViewById(R.id.media_player_filename)).getText().toString());
        assertEquals("E: 0h 0m 6s R: 0h 0m 54s", panelTime(activity));

        // EMULATE makes the shadow player treat calls in invalid states as a device player would,
        // rather than failing the test, once the notification's stop reaches it.
        shadowOf(service.get().getmPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        int otherId = new Mp3SqlHelper(app()).getMp3IdByFilename(new File(app().getFilesDir(), "other.mp3").getPath());
        // The notification is keyed by other.mp3's row id; the stop action's saved intent is
        // handed straight to the service as start id 2.
        service.withIntent(shadowOf(shadowOf(manager).getNotification(otherId).actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(service.get().isPlaying());
        // One more second lets the panel pick up the stopped state.
        panelTime(activity);

        // show.mp3 must start again without an "Already playing" toast and resume from its stored
        // 6 s, so one second later it shows 7 s.
        playRow(list, "show.mp3", service);
        assertFalse("Already playing".equals(TestSupport.toast()));
        assertTrue(panelTime(activity).startsWith("E: 0h 0m 7s"));
    }

    @Test
    public void notificationStopStoresPositionStaysStoppedAfterACallAndItsPlayActionStartsTheFileAgain() throws Exception {
        // Starts the service directly with the file extra, without a panel; its notification id is
        // the row id.
        ServiceController<Mp3Service> service = Robolectric.buildService(Mp3Service.class,
                new Intent().putExtra("alarm_filename", file.getPath())).create().startCommand(0, 1);
        idle();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification playing = shadowOf(manager).getNotification(mp3Id);
        assertEquals("Stop", playing.actions[0].title.toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        Intent stop = shadowOf(playing.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        // 5000 stored plus 2000 ms of idle playback gives 7000 saved on stop.
        assertEquals(7000, storedPosition());
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike a pause caused by ringing, a stop made through the notification must not be
        // undone when the call state returns to idle.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "555");
        assertFalse(service.get().isPlaying());
        Notification stopped = shadowOf(manager).getNotification(mp3Id);
        assertEquals("Play", stopped.actions[0].title.toString());
        // The stopped notification's action becomes Play and targets StartMp3ServiceReceiver;
        // delivering it is expected to start Mp3Service for the same file.
        assertEquals(StartMp3ServiceReceiver.class.getName(),
                shadowOf(stopped.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());

        TestSupport.deliver(stopped.actions[0].actionIntent);
        Intent again = shadowOf(app()).getNextStartedService();
        assertEquals(Mp3Service.class.getName(), again.getComponent().getClassName());
        assertEquals(file.getPath(), again.getStringExtra("alarm_filename"));
    }

    @Test
    public void ringingPhonePausesAndIdleResumes() {
        ServiceController<Mp3Service> service = Robolectric.buildService(Mp3Service.class,
                new Intent().putExtra("alarm_filename", file.getPath())).create().startCommand(0, 1);
        idle();
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing phone pauses playback and a return to idle resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        assertFalse(service.get().isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "555");
        assertTrue(service.get().isPlaying());
    }

    @Test
    public void deleteFromTheRowMenuRemovesFileAndRow() {
        DrawerActivity activity = UrlsTest.openDrawerApp();
        ListView list = downloadsPage(activity, 0);
        // Row 0 is show.mp3, the only download; deleting it must remove the file, its database row
        // and the list row.
        TestSupport.menu(row(list, 0), R.id.mp3_item_toolbar, R.id.mp3_item_option_delete_mp3);
        assertFalse(file.exists());
        assertNull(new Mp3SqlHelper(app()).getMp3ByFileName(file.getPath()));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void playMp3ScreenPlaysPausesAndSavesAnAlias() {
        Intent open = new Intent(app(), PlayMp3.class).putExtra("file", file.getPath());
        // player is final so the waitFor lambda can capture it, while screen is reassigned later
        // in the test.
        final PlayMp3 player = Robolectric.buildActivity(PlayMp3.class, open).setup().get();
        PlayMp3 screen = player;
        assertEquals("FILE: show.mp3", ((TextView) screen.findViewById(R.id.filename_text)).getText().toString());
        // Before playback the screen shows the stored 5 s and 55 s left of the 60 s track.
        assertEquals("E: 0h 0m 5s R: 0h 0m 55s", ((TextView) screen.findViewById(R.id.playback_time_info)).getText().toString());
        screen.findViewById(R.id.play_mp3_button).performClick();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(file.getPath(), started.getStringExtra("alarm_filename"));
        assertEquals(R.drawable.pause_icon,
                shadowOf(((android.widget.ImageButton) screen.findViewById(R.id.play_mp3_button)).getDrawable()).getCreatedFromResId());
        // The position tick is polled until it reaches 6000, where 6000 / 60000 gives 10.0%.
        TestSupport.waitFor(() -> player.mp3SecondsInForSeekbar >= 6000);
        assertEquals("10.0%", ((TextView) screen.findViewById(R.id.playback_percentage_info)).getText().toString());

        screen.findViewById(R.id.play_mp3_button).performClick();
        assertEquals(Mp3Service.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Pausing stops Mp3Service and stores the screen's last ticked position.
        assertEquals(screen.mp3SecondsInForSeekbar, storedPosition());

        screen = Robolectric.buildActivity(PlayMp3.class, open).setup().get();
        screen.findViewById(R.id.create_alias_for_mp3).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.alias_update_text)).setText("Morning news");
        dialog.findViewById(R.id.alias_ok_button).performClick();
        idle();
        // The alias typed into the dialog is stored under the file path, and a freshly built
        // screen adds an ALIAS line to the file text.
        assertEquals("Morning news", new Mp3SqlHelper(app()).getAlias(file.getPath()));
        screen = Robolectric.buildActivity(PlayMp3.class, open).setup().get();
        assertEquals("FILE: show.mp3\nALIAS: Morning news", ((TextView) screen.findViewById(R.id.filename_text)).getText().toString());
    }

    @Test
    public void playMp3ScreenOpensAShortTrackAndStopsTickingWhenClosedWhilePlaying() throws Exception {
        Intent open = new Intent(app(), PlayMp3.class).putExtra("file", file.getPath());
        ActivityController<PlayMp3> playing = Robolectric.buildActivity(PlayMp3.class, open).setup();
        playing.get().findViewById(R.id.play_mp3_button).performClick();
        TestSupport.waitFor(() -> playing.get().mp3SecondsInForSeekbar >= 6000);
        // After the activity is destroyed, neither 1.5 s of real time nor idling the looper may
        // change the ticked position.
        playing.pause().stop().destroy();
        int at = playing.get().mp3SecondsInForSeekbar;
        Thread.sleep(1500);
        idle();
        assertEquals(at, playing.get().mp3SecondsInForSeekbar);

        // A 500 ms track must still open and show the file name.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        PlayMp3 shortTrack = Robolectric.buildActivity(PlayMp3.class, open).setup().get();
        assertEquals("FILE: show.mp3", ((TextView) shortTrack.findViewById(R.id.filename_text)).getText().toString());
    }
}
