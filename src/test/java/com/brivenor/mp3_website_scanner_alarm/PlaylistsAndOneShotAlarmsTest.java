/*
 * Robolectric tests drive the playlist and alarm screens end to end. They build each activity from
 * the intent the app itself started, click real views, and then check toasts, list adapters, the
 * SQLite helpers and the shadow AlarmManager. Audio files come from PlaybackTest.downloaded and
 * are linked to playlists directly through the database by addToPlaylist. Alarm tests choose a
 * time with pickTomorrow and press the set button. They then compare each scheduled trigger with
 * assertSameMinute. One test fires the alarm into Mp3Service, and another checks that a playlist's
 * alarms are spaced by song duration plus the snooze_time preference.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivenor.mp3_website_scanner_alarm.model.Alarm;
import com.brivenor.mp3_website_scanner_alarm.model.PlaylistItem;
import com.brivenor.mp3_website_scanner_alarm.receiver.AlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;
import com.brivenor.mp3_website_scanner_alarm.sqlite.AlarmSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.PlaylistItemSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.PlaylistSqlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import static com.brivenor.mp3_website_scanner_alarm.TestSupport.app;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.idle;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.row;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsAndOneShotAlarmsTest {

    /**
     * setup() runs the activity through create, start and resume, so the menu and views are ready
     * to be clicked. The explicit class on the ACTION_MAIN intent makes this the same launch
     * intent the app would get.
     */
    private static MainActivity menuApp() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class)).setup().get();
    }

    private static void addToPlaylist(File file, int playlistId, String title) {
        PlaylistItem item = new PlaylistItem();
        item.setFileName(file.getPath());
        // The mp3 id comes from looking up the file's path in the Mp3 table, so the playlist row
        // points at whichever Mp3 row that path maps to.
        item.setMp3Id(new Mp3SqlHelper(app()).getMp3IdByFilename(file.getPath()));
        item.setPlaylistId(playlistId);
        item.setPlaylistTitle(title);
        new PlaylistItemSqlHelper(app()).insertSongToPlayList(item);
    }

    /** Sets the SetAlarm screen's time picker and date dialog to tomorrow at hour:minute. */
    private static Calendar pickTomorrow(SetAlarm screen, int hour, int minute) {
        TimePicker picker = (TimePicker) screen.findViewById(R.id.set_alarm_time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        // The date is moved to tomorrow so the chosen hour can never fall in the past, whatever
        // time the test runs. For example, a run at 23:50 on the last day of a month rolls over to
        // the 1st of the next month.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        // Clicking the date button opens a DatePickerDialog. Pressing its positive button below
        // makes SetAlarm's date listener receive tomorrow's date.
        screen.findViewById(R.id.date_picker_alarm).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        // Seconds and milliseconds keep the current time's values, which is why callers compare
        // only day, hour and minute.
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        return when;
    }

    /**
     * Only the day of year, hour and minute are compared, so a trigger at 06:45:00 matches an
     * expected 06:45:37. The year is not checked.
     */
    private static void assertSameMinute(Calendar expected, long actualMillis) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(actualMillis);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(expected.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(expected.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
    }

    @Test
    public void playlistsAreCreatedListedOpenedAndDeleted() throws Exception {
        File file = PlaybackTest.downloaded("show.mp3", "http://podcast.example/feed");
        MainActivity main = menuApp();
        shadowOf(main).clickMenuItem(R.id.playlists);
        // The menu click starts the playlists screen. Its intent is read from the main activity's
        // shadow and reused below to reopen that screen.
        Intent open = shadowOf(main).getNextStartedActivity();
        PlayListActivity screen = Robolectric.buildActivity(PlayListActivity.class, open).setup().get();
        ((EditText) screen.findViewById(R.id.new_playlist_text)).setText("Morning");
        screen.findViewById(R.id.new_playlist_button).performClick();
        assertEquals("New Playlist : Morning", toast());

        // A fresh PlayListActivity built from the same intent reads the saved playlist back from
        // the database.
        screen = Robolectric.buildActivity(PlayListActivity.class, open).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.playlist_view);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = row(list, 0);
        assertEquals("Morning", ((TextView) row.findViewById(R.id.playlist_title)).getText().toString());
        // Exactly one playlist exists at this point, so index 0 gives the id of "Morning".
        int id = new PlaylistSqlHelper(app()).getPlaylists().get(0).getId();
        addToPlaylist(file, id, "Morning");

        row.findViewById(R.id.view_playlist_button).performClick();
        // The row button's start is read from the application shadow rather than the screen's.
        Intent play = shadowOf(app()).getNextStartedActivity();
        PlayPlaylistActivity playlist = Robolectric.buildActivity(PlayPlaylistActivity.class, play).setup().get();
        assertEquals("Morning", ((TextView) playlist.findViewById(R.id.header_playlist_title)).getText().toString());
        ListView items = (ListView) playlist.findViewById(R.id.playlist_items_listview);
        assertEquals("show.mp3", ((TextView) row(items, 0).findViewById(R.id.mp3_filename)).getText().toString());

        // The delete button on the row from the earlier list is expected to empty both that list's
        // adapter and the playlist table.
        row.findViewById(R.id.delete_playlist_button).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(new PlaylistSqlHelper(app()).getPlaylists().isEmpty());
    }

    @Test
    public void playMp3AddsItsFileToAPlaylistOnce() throws Exception {
        File file = PlaybackTest.downloaded("show.mp3", "http://podcast.example/feed");
        Intent open = new Intent(app(), PlayMp3.class).putExtra("file", file.getPath());
        PlayMp3 screen = Robolectric.buildActivity(PlayMp3.class, open).setup().get();
        screen.findViewById(R.id.add_to_playlist_btn_in_play).performClick();
        // With no playlists stored, the add button only shows this toast and opens no dialog.
        assertEquals("No Playlists are created yet", toast());

        new PlaylistSqlHelper(app()).insertPlaylist("Evening");
        screen.findViewById(R.id.add_to_playlist_btn_in_play).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView playlists = (ListView) dialog.findViewById(R.id.playlist_dialog_listview);
        android.view.View row = row(playlists, 0);
        // The dialog's rows reuse the view_playlist_button id, labelled with the target playlist's
        // title.
        Button add = (Button) row.findViewById(R.id.view_playlist_button);
        assertEquals("add to Evening", add.getText().toString());
        add.performClick();
        assertEquals("insert success", toast());
        // A second add of the same file is refused with a toast. The count check below confirms
        // that only one playlist item was written.
        add.performClick();
        assertEquals("File already exists in Evening", toast());
        int id = new PlaylistSqlHelper(app()).getPlaylists().get(0).getId();
        assertEquals(1, new PlaylistItemSqlHelper(app()).getMp3ListByPlaylistId(id, app()).size());
    }

    @Test
    public void oneShotAlarmFromPlayMp3IsListedCancelledAndWhenFiredPlaysTheFile() throws Exception {
        File file = PlaybackTest.downloaded("show.mp3", "http://podcast.example/feed");
        // The id is used later to check that the stored alarm and the updated last-played time
        // both refer to this file's Mp3 row.
        int mp3Id = new Mp3SqlHelper(app()).getMp3IdByFilename(file.getPath());
        PlayMp3 player = Robolectric.buildActivity(PlayMp3.class,
                new Intent(app(), PlayMp3.class).putExtra("file", file.getPath())).setup().get();
        player.findViewById(R.id.set_alarm_button).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(SetAlarm.class.getName(), open.getComponent().getClassName());

        SetAlarm screen = Robolectric.buildActivity(SetAlarm.class, open).setup().get();
        assertEquals("show.mp3", screen.getTitle().toString());
        Calendar when = pickTomorrow(screen, 6, 45);
        screen.findViewById(R.id.set_alarm).performClick();
        // After a successful set, the button text turns into a countdown to the alarm.
        assertTrue(((Button) screen.findViewById(R.id.set_alarm)).getText().toString().startsWith("ALARM GOES OFF IN "));
        ShadowAlarmManager.ScheduledAlarm alarm = AlarmsTest.onlyAlarm();
        assertSameMinute(when, alarm.triggerAtTime);
        // The pending intent must target AlarmReceiver, since firing it is what hands the file
        // path on to the playback service.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        List<Alarm> stored = new AlarmSqlHelper(app()).getCurrentAlarms();
        assertEquals(1, stored.size());
        assertEquals(mp3Id, stored.get(0).getMp3Id());

        AlarmActivity alarms = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        ListView list = (ListView) alarms.findViewById(R.id.alarms_listview);
        assertEquals("show.mp3", ((TextView) row(list, 0).findViewById(R.id.filename)).getText().toString());

        // Firing the alarm yields the service intent, which carries the file path under
        // alarm_filename.
        Intent play = AlarmsTest.fire(alarm);
        assertEquals(file.getPath(), play.getStringExtra("alarm_filename"));
        Mp3Service service = Robolectric.buildService(Mp3Service.class, play).create().startCommand(0, 1).get();
        // Idling the main looper lets the media player prepare and start before the playing state
        // is checked.
        idle();
        assertTrue(service.isPlaying());
        assertEquals(5000, service.getmPlayer().getCurrentPosition());
        // Firing and playing stamps a last-played time on the Mp3 row and removes the one-shot
        // alarm from the alarm table.
        assertTrue(new Mp3SqlHelper(app()).getMp3ById(mp3Id).getLastPlayed() > 0);
        assertTrue(new AlarmSqlHelper(app()).getCurrentAlarms().isEmpty());
    }

    @Test
    public void alarmsScreenListsOneAlarmPerMp3CancelsItAndShowsTheZeroMessageWithoutAny() throws Exception {
        AlarmActivity empty = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // With no alarms stored, the screen shows the zero message.
        assertEquals(app().getString(R.string.zero_msg_alarms), ((TextView) empty.findViewById(R.id.zero_msg)).getText().toString());

        File file = PlaybackTest.downloaded("show.mp3", "http://podcast.example/feed");
        SetAlarm screen = Robolectric.buildActivity(SetAlarm.class,
                new Intent(app(), SetAlarm.class).putExtra("file", file.getPath())).setup().get();
        pickTomorrow(screen, 6, 45);
        screen.findViewById(R.id.set_alarm).performClick();
        // A second alarm for the same file at 07:15 is set on the same screen. The list below
        // still shows a single row for that mp3.
        pickTomorrow(screen, 7, 15);
        screen.findViewById(R.id.set_alarm).performClick();
        AlarmActivity alarms = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        ListView list = (ListView) alarms.findViewById(R.id.alarms_listview);
        assertEquals(1, list.getAdapter().getCount());
        // Cancelling that row is expected to clear the AlarmManager, the alarm table and the
        // adapter together.
        row(list, 0).findViewById(R.id.cancel_mp3_alarm_button).performClick();
        assertTrue(AlarmsTest.alarms().getScheduledAlarms().isEmpty());
        assertTrue(new AlarmSqlHelper(app()).getCurrentAlarms().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void playlistAlarmSetsOneAlarmPerReadableMp3InOrderEachAfterThePreviousPlusSnooze() throws Exception {
        File first = PlaybackTest.downloaded("one.mp3", "http://podcast.example/feed");
        File broken = PlaybackTest.downloaded("broken.mp3", "http://podcast.example/feed");
        File second = PlaybackTest.downloaded("two.mp3", "http://podcast.example/feed");
        // The first file is slower to prepare and shorter than the second; the broken one cannot be read.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(app(), Uri.fromFile(broken))) ? null
                : ds.equals(DataSource.toDataSource(app(), Uri.fromFile(first))) ? new ShadowMediaPlayer.MediaInfo(60000, 50)
                : new ShadowMediaPlayer.MediaInfo(120000, 0));
        // A snooze_time of 3 adds 3 minutes between consecutive playlist alarms.
        app().getSharedPreferences("mode_prefs", 0).edit().putInt("snooze_time", 3).commit();
        new PlaylistSqlHelper(app()).insertPlaylist("Wake up");
        int id = new PlaylistSqlHelper(app()).getPlaylists().get(0).getId();
        addToPlaylist(first, id, "Wake up");
        addToPlaylist(broken, id, "Wake up");
        addToPlaylist(second, id, "Wake up");

        PlayPlaylistActivity playlist = Robolectric.buildActivity(PlayPlaylistActivity.class,
                new Intent(app(), PlayPlaylistActivity.class).putExtra("playlist_id", id)).setup().get();
        playlist.findViewById(R.id.snooze_playlist_button).performClick();
        SetAlarm screen = Robolectric.buildActivity(SetAlarm.class, shadowOf(playlist).getNextStartedActivity()).setup().get();
        assertEquals("Playlist: Wake up", screen.getTitle().toString());
        Calendar when = pickTomorrow(screen, 7, 0);
        screen.findViewById(R.id.set_alarm).performClick();
        // Only two alarms are set, because the unreadable file in the middle of the playlist is
        // skipped.
        assertEquals("2 Alarm(s) set, Look at 'Manage alarms' screen to see exact alarm times", toast());
        // The loop runs twice, and the set button is pressed again at the end of the first pass.
        // The second pass therefore checks that re-setting still leaves exactly two scheduled and
        // two stored alarms.
        for (int click = 0; click < 2; click++) {
            // Advancing the main looper by 100 ms lets the first file's 50 ms preparation delay
            // pass before the alarms are read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            List<ShadowAlarmManager.ScheduledAlarm> scheduled = AlarmsTest.alarms().getScheduledAlarms();
            assertEquals(2, scheduled.size());
            java.util.Map<String, Long> at = new java.util.HashMap<>();
            for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
                // Keying trigger times by file path makes the checks independent of the order in
                // which AlarmManager lists the alarms.
                at.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_filename"), alarm.triggerAtTime);
            }
            assertSameMinute(when, at.get(first.getPath()));
            // The second alarm follows the first by the first file's duration plus the snooze.
            // With 60000 ms + 3 × 60000 ms, a 07:00 alarm is followed by one at 07:04.
            assertEquals(60000 + 3 * 60000, at.get(second.getPath()) - at.get(first.getPath()));
            assertEquals(2, new AlarmSqlHelper(app()).getCurrentAlarms().size());
            screen.findViewById(R.id.set_alarm).performClick();
        }
    }
}
