/*
 * Robolectric tests that drive the alarm screens end to end. They open the create-alarm form
 * through the drawer, pick a time and date in the dialogs and create alarms. They then check the
 * stored RecurringAlarm rows and the alarms held by the shadow AlarmManager. fire delivers a
 * scheduled alarm's PendingIntent to its receiver and returns the service that receiver started;
 * tests then run that service with buildService to check what plays, speaks or is notified.
 * Network cases run a local HttpServer from TestSupport that serves a feed or page and audio, and
 * each test stops it in finally.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.fragment.SetRecurringAlarmFragment;
import com.brivenor.mp3_website_scanner_alarm.model.RecurringAlarm;
import com.brivenor.mp3_website_scanner_alarm.receiver.AlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.receiver.RebootReceiver;
import com.brivenor.mp3_website_scanner_alarm.receiver.RecurringAlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;
import com.brivenor.mp3_website_scanner_alarm.service.RecurringAlarmService;
import com.brivenor.mp3_website_scanner_alarm.service.TextToSpeechAlarmService;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.RecurringAlarmSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.brivenor.mp3_website_scanner_alarm.TestSupport.app;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.idle;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.row;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * DAY_IDS and DAY_BOXES are parallel arrays: index i pairs a day name with its checkbox id, so
     * both must keep the same Monday-first order.
     */
    private static final String[] DAY_IDS = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"};
    private static final int[] DAY_BOXES = {R.id.recurring_monday_check, R.id.recurring_tuesday_check,
            R.id.recurring_wednesday_check, R.id.recurring_thursday_check, R.id.recurring_friday_check,
            R.id.recurring_saturday_check, R.id.recurring_sunday_check};

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The weekday is formatted in the default locale and upper-cased. It matches a DAY_IDS entry
     * only when that locale gives English day names.
     */
    static String today() {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(Calendar.getInstance().getTime()).toUpperCase();
    }

    /**
     * Any weekday other than today: TUESDAY when today is Monday, otherwise MONDAY.
     */
    static String notToday() {
        return today().equals("MONDAY") ? "TUESDAY" : "MONDAY";
    }

    /**
     * Checks the box whose DAY_IDS entry equals day, and a name that is not in the list checks
     * nothing. Boxes are looked up inside form, so the same helper serves the alarm form, the menu
     * screen and the url popup.
     */
    private static void tick(android.view.View form, String day) {
        for (int i = 0; i < DAY_IDS.length; i++) {
            if (DAY_IDS[i].equals(day)) {
                ((CheckBox) form.findViewById(DAY_BOXES[i])).setChecked(true);
            }
        }
    }

    /** Drawer app, "Alarms", then its FAB: the create-alarm form. */
    static DrawerActivity openCreateAlarmForm() {
        // Drawer position 2 opens the alarms list, and its FAB swaps the content frame to the
        // form. Each idle runs the posted fragment transactions before the next view lookup would
        // fail.
        DrawerActivity activity = UrlsTest.openDrawerApp();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 2, 2);
        idle();
        activity.findViewById(R.id.fab_new_alarm).performClick();
        idle();
        return activity;
    }

    /** Picks the time in the time dialog and a date in the date dialog. */
    static void pickTimeAndDate(DrawerActivity activity, Calendar when) {
        activity.findViewById(R.id.time_picker_button).performClick();
        idle();
        // The dialogs are found by fragment tag, so TimePicker and datePicker must match the tags
        // the form shows them under.
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TimePicker")).getDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        // Calling onClick with the positive button hands the updated time to the dialog's listener
        // as pressing OK would, and the date dialog below works the same way.
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        idle();
        activity.findViewById(R.id.set_date_recurring_alarm_button).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        idle();
    }

    static Calendar tomorrowAt(int hour, int minute) {
        Calendar when = Calendar.getInstance();
        // Tomorrow keeps the picked time in the future whatever the clock reads now. Only day,
        // hour and minute are set; seconds and milliseconds keep their current values.
        when.add(Calendar.DAY_OF_MONTH, 1);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        return when;
    }

    static void selectSource(DrawerActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.alarm_source_spinner)).setSelection(position);
        idle();
    }

    static ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Fails the test unless exactly one alarm is scheduled, which later steps rely on to pick
        // the alarm just created.
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    /** What fires on the device: the receiver gets the alarm's intent; the service it starts is run. */
    static Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // deliver hands the PendingIntent's saved intent to its receiver. getNextStartedService
        // then takes the service that receiver started, or null if it started none.
        TestSupport.deliver(alarm.operation);
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void createRepeatingAlarmStartsInPlayWithDaysHiddenNeedsADayEvenWithTextThenStoresListsAndCancelsIt() {
        DrawerActivity activity = openCreateAlarmForm();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SetRecurringAlarmFragment);
        assertTrue(((Switch) activity.findViewById(R.id.switch_play_notify)).isChecked());
        android.view.View days = activity.findViewById(R.id.checkbox_repeating_container);
        assertEquals(android.view.View.GONE, days.getVisibility());
        Calendar when = tomorrowAt(7, 30);
        pickTimeAndDate(activity, when);
        ((Switch) activity.findViewById(R.id.repeat_switch)).setChecked(true);
        assertEquals(android.view.View.VISIBLE, days.getVisibility());
        ((EditText) activity.findViewById(R.id.notification_text)).setText("Stretch");
        // Repeat is on but no day is ticked, so creating is refused even with text entered, and
        // nothing may be scheduled.
        activity.findViewById(R.id.create_recurring_alarm_button).performClick();
        assertEquals("No Day was checked", toast());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Monday and Friday are ticked out of order of calls, yet the stored csv reads
        // MONDAY,FRIDAY.
        tick(activity.findViewById(R.id.checkbox_repeating_container), "MONDAY");
        tick(activity.findViewById(R.id.checkbox_repeating_container), "FRIDAY");
        activity.findViewById(R.id.create_recurring_alarm_button).performClick();
        assertTrue(toast().startsWith("Going off in "));
        RecurringAlarm stored = new RecurringAlarmSqlHelper(app()).getCurrentRecurrringAlarms().get(0);
        assertEquals("BUILT_IN", stored.getAlarmType());
        assertEquals("MONDAY,FRIDAY", stored.getDayName());
        assertEquals(7, stored.getHourOfDay());
        assertEquals(30, stored.getMinuteOfHour());
        assertTrue(stored.isRepeat());
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        // A repeating alarm is set with a one-day interval. It first fires on the picked date at
        // 07:30 and targets RecurringAlarmReceiver rather than a service.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(when.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(RecurringAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Reopening Alarms lists the stored row, whose day checkboxes mirror the csv: Friday is
        // ticked and Tuesday is not.
        drawer.performItemClick(null, 2, 2);
        idle();
        assertEquals("1 Recurring Alarms", ((TextView) activity.findViewById(R.id.zero_msg)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.recurring_alarms_listview);
        android.view.View row = row(list, 0);
        assertEquals("Alarm Type: BUILT_IN", ((TextView) row.findViewById(R.id.alarm_type_text)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.recurring_selected_friday_check)).isChecked());
        assertFalse(((CheckBox) row.findViewById(R.id.recurring_selected_tuesday_check)).isChecked());
        // Cancel must remove both the scheduled alarm and the database row.
        row.findViewById(R.id.cancel_recurring_alarm_button).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(new RecurringAlarmSqlHelper(app()).getCurrentRecurrringAlarms().isEmpty());

        // A freshly built RecurringAlarmActivity with no rows shows the empty-list message.
        RecurringAlarmActivity menuList = Robolectric.buildActivity(RecurringAlarmActivity.class).setup().get();
        assertEquals("You do not have any recurring alarms. To set one, go to the 'manage urls' menu item to add one to an existing url",
                ((TextView) menuList.findViewById(R.id.zero_msg)).getText().toString());
    }

    @Test
    public void builtInAlarmPlaysThunderAndItsStopScreenStopsAndSnoozes() throws Exception {
        // Every media source reports a 3000 ms duration with no preparation delay, so a track ends
        // after three seconds of looper time.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        DrawerActivity activity = openCreateAlarmForm();
        pickTimeAndDate(activity, tomorrowAt(6, 0));
        activity.findViewById(R.id.create_recurring_alarm_button).performClick();
        // The form's default source is the built-in sound, so the fired alarm asks Mp3Service for
        // the raw resource thunder.
        Intent play = fire(onlyAlarm());
        assertEquals(app().getResources().getIdentifier("thunder", "raw", app().getPackageName()),
                play.getIntExtra("built_in_resource_id", -1));
        ServiceController<Mp3Service> ringing = Robolectric.buildService(Mp3Service.class, play).create().startCommand(0, 1);
        Mp3Service service = ringing.get();
        assertTrue(service.getmPlayer().isPlaying());
        Intent stopScreen = shadowOf(app()).getNextStartedActivity();
        assertEquals(StopBuiltInAlarm.class.getName(), stopScreen.getComponent().getClassName());
        android.media.MediaPlayer first = service.getmPlayer();
        // A second start command while ringing must end the first player, leaving it in the END
        // state, and play through a new one.
        ringing.withIntent(play).startCommand(0, 2);
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // As on the device, an ended player may not be used again.
        shadowOf(service.getmPlayer()).setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Four seconds covers the 3000 ms track, so its completion has run and the service must
        // report not playing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertFalse(service.isPlaying());
        ringing.unbind().destroy();

        StopBuiltInAlarm stop = Robolectric.buildActivity(StopBuiltInAlarm.class, stopScreen).setup().get();
        // Snooze stops Mp3Service and sets an alarm about ten minutes ahead that carries
        // alarm_type BUILT_IN. The check allows a minute of slack for time spent in the test.
        stop.findViewById(R.id.snooze_built_in_alarm_button).performClick();
        assertEquals("Snoozed for 10 Minutes", toast());
        assertEquals(Mp3Service.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm snoozed = alarms().peekNextScheduledAlarm();
        assertTrue(snoozed.triggerAtTime > System.currentTimeMillis() + 9 * 60000);
        assertEquals("BUILT_IN", shadowOf(snoozed.operation).getSavedIntent().getStringExtra("alarm_type"));

        // A second stop screen is built from the same intent, and Stop must stop the service and
        // finish the activity.
        stop = Robolectric.buildActivity(StopBuiltInAlarm.class, stopScreen).setup().get();
        stop.findViewById(R.id.stop_built_in_alarm_button).performClick();
        assertEquals(Mp3Service.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(stop.isFinishing());
    }

    @Test
    public void ringtoneAlarmPlaysTheRingtoneAndOpensTheStopScreen() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        String ringtone = android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString();
        Intent alarm = new Intent(app(), RecurringAlarmReceiver.class).putExtra("alarm_type", "RINGTONE")
                .putExtra("url", ringtone).putExtra("alarm_id", 3);
        // The receiver is called directly with a RINGTONE intent. It starts Mp3Service with the
        // ringtone flag, and Mp3Service opens the stop screen with the uri passed on as
        // ringtone_uri.
        new RecurringAlarmReceiver().onReceive(app(), alarm);
        Intent play = shadowOf(app()).getNextStartedService();
        assertTrue(play.getBooleanExtra("ringtone", false));
        Robolectric.buildService(Mp3Service.class, play).create().startCommand(0, 1);
        Intent stopScreen = shadowOf(app()).getNextStartedActivity();
        assertEquals(StopBuiltInAlarm.class.getName(), stopScreen.getComponent().getClassName());
        assertEquals(ringtone, stopScreen.getStringExtra("ringtone_uri"));
    }

    @Test
    public void importFilesAlarmImportsThePickedPhoneFileAndPlaysIt() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // An empty song.mp3 in the public Music folder is the phone file the import picks up.
        File music = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        File song = new File(music, "song.mp3");
        new java.io.FileOutputStream(song).close();
        DrawerActivity activity = openCreateAlarmForm();
        // Source position 1 imports at once, so the file becomes mp3 row 1 with its absolute path
        // before any alarm is created.
        selectSource(activity, 1);
        assertEquals(song.getAbsolutePath(), new Mp3SqlHelper(app()).getMp3ById(1).getFileName());
        pickTimeAndDate(activity, tomorrowAt(10, 0));
        activity.findViewById(R.id.create_recurring_alarm_button).performClick();
        assertEquals("FILE", new RecurringAlarmSqlHelper(app()).getCurrentRecurrringAlarms().get(0).getAlarmType());

        Intent play = fire(onlyAlarm());
        assertEquals(song.getAbsolutePath(), play.getStringExtra("alarm_filename"));
        Mp3Service service = Robolectric.buildService(Mp3Service.class, play).create().startCommand(0, 1).get();
        idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void inputTextAlarmPostsReminderAndSpeaksTheTimeAndText() throws Exception {
        DrawerActivity activity = openCreateAlarmForm();
        // Source position 3 is the text alarm.
        selectSource(activity, 3);
        ((EditText) activity.findViewById(R.id.notification_text)).setText("Take the bins out");
        pickTimeAndDate(activity, tomorrowAt(8, 15));
        activity.findViewById(R.id.create_recurring_alarm_button).performClick();
        assertEquals("INPUT_TEXT", new RecurringAlarmSqlHelper(app()).getCurrentRecurrringAlarms().get(0).getAlarmType());

        Intent speak = fire(onlyAlarm());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing posts the Reminder notification with the typed text before the speech service is
        // even run.
        Notification reminder = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Reminder", shadowOf(reminder).getContentTitle().toString());
        assertEquals("Take the bins out", shadowOf(reminder).getContentText().toString());
        assertEquals(TextToSpeechAlarmService.class.getName(), speak.getComponent().getClassName());
        Robolectric.buildService(TextToSpeechAlarmService.class, speak).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // TTS initialisation is completed by hand, and only then is the text spoken, prefixed with
        // the current time formatted as hh:mm a.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String now = new SimpleDateFormat("hh:mm a").format(Calendar.getInstance().getTime());
        assertEquals("Current time: " + now + " Take the bins out", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void mp3AlarmFromAnMp3RowPlaysThatFileAndOpensTheSnoozeScreen() throws Exception {
        // Two downloads share one feed, so the alarm set from the ep42 row's menu must play that
        // file and not the first one.
        PlaybackTest.downloaded("lantern-ep41.mp3", "http://podcast.example/feed");
        File file = PlaybackTest.downloaded("lantern-ep42.mp3", "http://podcast.example/feed");
        new UrlSqlHelper(app()).insertUrl("http://podcast.example/feed", "", "", "", "");
        DrawerActivity activity = UrlsTest.openDrawerApp();
        ListView page = PlaybackTest.downloadsPage(activity, 0);
        TestSupport.menu(TestSupport.rowNamed(page, "lantern-ep42.mp3"), R.id.mp3_item_toolbar, R.id.mp3_item_option_set_alarm);
        pickTimeAndDate(activity, tomorrowAt(9, 0));
        ((EditText) activity.findViewById(R.id.snooze_min_picker)).setText("5");
        activity.findViewById(R.id.create_recurring_alarm_button).performClick();
        assertEquals("MP3_DOWNLOAD", new RecurringAlarmSqlHelper(app()).getCurrentRecurrringAlarms().get(0).getAlarmType());

        Intent play = fire(onlyAlarm());
        assertEquals(file.getPath(), play.getStringExtra("alarm_filename"));
        assertEquals(5, play.getIntExtra("snooze_minutes", -1));
        Mp3Service service = Robolectric.buildService(Mp3Service.class, play).create().startCommand(0, 1).get();
        idle();
        assertTrue(service.isPlaying());
        Intent snoozeScreen = shadowOf(app()).getNextStartedActivity();
        assertEquals(SnoozeMp3Alarm.class.getName(), snoozeScreen.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<SnoozeMp3Alarm> screen = Robolectric.buildActivity(SnoozeMp3Alarm.class, snoozeScreen).setup();
        SnoozeMp3Alarm snooze = screen.get();
        assertEquals(5, ((android.widget.NumberPicker) snooze.findViewById(R.id.snooze_min_num_picker)).getValue());
        TextView clock = (TextView) snooze.findViewById(R.id.clock_text);
        assertFalse(clock.getText().toString().isEmpty());
        snooze.findViewById(R.id.snooze_built_in_alarm_button).performClick();
        assertEquals("Snoozing for 5 Minutes", toast());
        // Once the screen is destroyed, two minutes of looper time must leave the overwritten
        // clock text alone, which shows the clock updates stop with the activity.
        screen.pause().stop().destroy();
        clock.setText("closed");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        assertEquals("closed", clock.getText().toString());
        // The snooze alarm rings the same file, passed as url with type MP3_DOWNLOAD.
        Intent again = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(file.getPath(), again.getStringExtra("url"));
        assertEquals("MP3_DOWNLOAD", again.getStringExtra("alarm_type"));
    }

    /** A feed at /feed served as type, whose episodes, newest first, are served under /ep/. */
    static HttpServer feedServer(String type, String... episodes) throws Exception {
        HttpServer server = TestSupport.serve();
        StringBuilder feed = new StringBuilder("<rss><channel>");
        for (String episode : episodes) {
            // Each episode becomes an enclosure url under /ep/. The single /ep/ handler serves the
            // same audio body for every episode, because HttpServer contexts match by path prefix.
            feed.append("<item><enclosure url=\"").append(TestSupport.base(server)).append("/ep/").append(episode).append("\"/></item>");
        }
        TestSupport.page(server, "/feed", type, feed.append("</channel></rss>").toString());
        TestSupport.page(server, "/ep/", "audio/mpeg", "ID3 audio");
        TestSupport.network(true, false);
        return server;
    }

    @Test
    public void urlAlarmScansDownloadsAndSetsAnAlarmPerMp3ThatPlaysIt() throws Exception {
        // 60000 ms tracks keep the downloaded mp3 playing while isPlaying is checked.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        HttpServer server = feedServer("text/xml", "new.mp3", "old.mp3");
        String base = TestSupport.base(server);
        try {
            new UrlSqlHelper(app()).insertUrl(base + "/feed", "", "", "", "");
            DrawerActivity activity = UrlsTest.openDrawerApp();
            ListView urls = (ListView) activity.findViewById(R.id.url_listview);
            TestSupport.menu(row(urls, 0), R.id.toolbar_url_item, R.id.url_item_option_set_recurring);
            pickTimeAndDate(activity, tomorrowAt(6, 30));
            // A text typed and a sound browsed before going back to Url leave the url as it is.
            ((EditText) activity.findViewById(R.id.notification_text)).setText("Stretch");
            selectSource(activity, 0);
            ((Spinner) activity.findViewById(R.id.built_in_sounds)).setSelection(1);
            idle();
            selectSource(activity, 2);
            activity.findViewById(R.id.create_recurring_alarm_button).performClick();
            RecurringAlarm stored = new RecurringAlarmSqlHelper(app()).getCurrentRecurrringAlarms().get(0);
            assertEquals("URL", stored.getAlarmType());
            assertEquals(base + "/feed", stored.getUrl());

            ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
            ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            Intent scan = fire(alarm);
            assertEquals(RecurringAlarmService.class.getName(), scan.getComponent().getClassName());
            ServiceController<RecurringAlarmService> scanning = Robolectric.buildService(RecurringAlarmService.class, scan).create().startCommand(0, 1);
            File downloaded = new File(app().getFilesDir(), "new.mp3");
            // The scan runs off the main thread, so the test polls until new.mp3 has content and
            // an alarm exists. old.mp3, listed second, must not be fetched.
            TestSupport.waitFor(() -> downloaded.length() > 0 && !alarms().getScheduledAlarms().isEmpty());
            assertFalse(new File(app().getFilesDir(), "old.mp3").exists());
            assertTrue(shadowOf(scanning.get()).isStoppedBySelf());

            ShadowAlarmManager.ScheduledAlarm playAlarm = onlyAlarm();
            Intent ring = shadowOf(playAlarm.operation).getSavedIntent();
            // The per-mp3 alarm targets AlarmReceiver, which starts Mp3Service on the downloaded
            // file. The snooze screen it opens receives the feed url.
            assertEquals(AlarmReceiver.class.getName(), ring.getComponent().getClassName());
            Intent play = fire(playAlarm);
            assertEquals(downloaded.getPath(), play.getStringExtra("alarm_filename"));
            Mp3Service service = Robolectric.buildService(Mp3Service.class, play).create().startCommand(0, 1).get();
            idle();
            assertTrue(service.isPlaying());
            Intent snoozeScreen = shadowOf(app()).getNextStartedActivity();
            assertEquals(SnoozeMp3Alarm.class.getName(), snoozeScreen.getComponent().getClassName());
            assertEquals(base + "/feed", snoozeScreen.getStringExtra("url"));
        } finally {
            // Stopping the server with no delay frees its port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void repeatingAlarmDoesNothingOnADayNotInItsList() throws Exception {
        Intent alarm = new Intent(app(), RecurringAlarmReceiver.class).putExtra("alarm_type", "BUILT_IN")
                .putExtra("url", "built_in").putExtra("repeat", true).putExtra("day_str", notToday());
        // With day_str naming only another day the receiver starts nothing. Once today is added to
        // the csv, the same intent starts a service.
        new RecurringAlarmReceiver().onReceive(app(), alarm);
        assertNull(shadowOf(app()).getNextStartedService());
        new RecurringAlarmReceiver().onReceive(app(), alarm.putExtra("day_str", notToday() + "," + today()));
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    /** Fills the open form as repeating today at 23:59 and creates the alarm. */
    private static void createRepeatingToday(DrawerActivity activity) {
        // The picked date is tomorrow, but because repeat is on, the ticked weekday, today,
        // decides the days the alarm rings.
        pickTimeAndDate(activity, tomorrowAt(23, 59));
        ((Switch) activity.findViewById(R.id.repeat_switch)).setChecked(true);
        tick(activity.findViewById(R.id.checkbox_repeating_container), today());
        activity.findViewById(R.id.create_recurring_alarm_button).performClick();
    }

    @Test
    public void rebootSetsAlarmsAgainToRingWhatTheyRangButNotARungOneShotAndSetsUrlChecksAgain() throws Exception {
        DrawerActivity activity = openCreateAlarmForm();
        pickTimeAndDate(activity, tomorrowAt(6, 0));
        activity.findViewById(R.id.create_recurring_alarm_button).performClick();
        // This one-shot alarm has already rung, so the reboot must not set it again.
        fire(onlyAlarm());

        // Four repeating alarms follow, all at 23:59 on today: built-in, text, phone file and
        // downloaded mp3.
        createRepeatingToday(openCreateAlarmForm());
        activity = openCreateAlarmForm();
        selectSource(activity, 3);
        ((EditText) activity.findViewById(R.id.notification_text)).setText("Take the bins out");
        createRepeatingToday(activity);
        File music = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        File song = new File(music, "song.mp3");
        new java.io.FileOutputStream(song).close();
        activity = openCreateAlarmForm();
        selectSource(activity, 1);
        createRepeatingToday(activity);
        File download = PlaybackTest.downloaded("morning.mp3", "http://podcast.example/feed");
        activity = UrlsTest.openDrawerApp();
        TestSupport.menu(row(PlaybackTest.downloadsPage(activity, 0), 0), R.id.mp3_item_toolbar, R.id.mp3_item_option_set_alarm);
        createRepeatingToday(activity);
        UrlSqlHelper urls = new UrlSqlHelper(app());
        urls.insertUrl("http://feed.example/rss", "", "", "", "");
        // One url set to be checked every 60 minutes on today adds a fifth alarm after the reboot.
        urls.setUrlToCheckForUpdates(urls.getUrlObjByUrl("http://feed.example/rss"), 1, today(), 60);

        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Cancelling both each alarm and its PendingIntent wipes everything as a reboot would, so
        // whatever exists after RebootReceiver comes from the stored rows.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            manager.cancel(alarm.operation);
            alarm.operation.cancel();
        }
        new RebootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // 5 means four repeating alarms plus the url check, with the fired one-shot left out.
        assertEquals(5, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The url check is recognised by mode check_for_updates and repeats every 60 * 60000
            // ms on the stored day.
            if ("check_for_updates".equals(intent.getStringExtra("mode"))) {
                assertEquals(60 * 60000L, alarm.interval);
                assertEquals(today(), intent.getStringExtra("day_str"));
                continue;
            }
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(59, at.get(Calendar.MINUTE));
            // Each remaining alarm is fired to check it rings the same content it was created
            // with.
            Intent rings = fire(alarm);
            String type = intent.getStringExtra("alarm_type");
            if ("BUILT_IN".equals(type)) {
                assertEquals(app().getResources().getIdentifier("thunder", "raw", app().getPackageName()),
                        rings.getIntExtra("built_in_resource_id", -1));
            } else if ("INPUT_TEXT".equals(type)) {
                assertEquals("Take the bins out", rings.getStringExtra("notification_text"));
            } else if ("FILE".equals(type)) {
                assertEquals(song.getAbsolutePath(), rings.getStringExtra("alarm_filename"));
            } else {
                assertEquals("MP3_DOWNLOAD", type);
                assertEquals(download.getPath(), rings.getStringExtra("alarm_filename"));
            }
        }
    }

    @Test
    public void urlAutoCheckNeedsADaySchedulesAndCancelsThenDownloadsNewMp3LinkedFromItsPageWithAPlayNotification() throws Exception {
        HttpServer server = TestSupport.serve();
        String base = TestSupport.base(server) + "/shows";
        TestSupport.page(server, "/shows/feed", "text/html", "<html><body><a href=\"ep/fresh.mp3\">fresh</a></body></html>");
        TestSupport.page(server, "/shows/ep/", "audio/mpeg", "ID3 audio");
        TestSupport.network(true, false);
        app().getSharedPreferences("mode_prefs", 0).edit().putString("users_set_url", "http://other.example/feed").commit();
        try {
            new UrlSqlHelper(app()).insertUrl(base + "/feed", "", "", "", "");
            DrawerActivity activity = UrlsTest.openDrawerApp();
            ListView urls = (ListView) activity.findViewById(R.id.url_listview);
            android.view.View row = row(urls, 0);
            Switch auto = (Switch) row.findViewById(R.id.switch_url_check_for_updates);
            auto.setChecked(true);
            // Turning the switch on opens a popup form for the interval and days, fetched as the
            // latest popup window.
            android.widget.PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
            android.view.View form = popup.getContentView();
            ((Spinner) form.findViewById(R.id.url_popup_check_interval_spinner)).setSelection(4);
            idle();
            // Setting the check with no day ticked is refused with a toast and schedules nothing.
            form.findViewById(R.id.set_auto_update_on_btn).performClick();
            assertEquals("Select at least one day", toast());
            tick(form, today());
            form.findViewById(R.id.set_auto_update_on_btn).performClick();
            ShadowAlarmManager.ScheduledAlarm check = onlyAlarm();
            assertEquals(AlarmManager.INTERVAL_HOUR, check.interval);
            assertEquals(today() + " every 60 minutes.",
                    ((TextView) row(urls, 0).findViewById(R.id.day_csv_url_item_textview)).getText().toString());
            assertEquals(1, new UrlSqlHelper(app()).getUrlObjByUrl(base + "/feed").getCheckForUpdates());

            // Firing the check runs RecurringAlarmService. It reads the html page and resolves
            // ep/fresh.mp3 against /shows/feed to /shows/ep/fresh.mp3. It then downloads the file
            // and posts a New mp3 found notification whose first action plays it.
            Intent scan = fire(check);
            Robolectric.buildService(RecurringAlarmService.class, scan).create().startCommand(0, 1);
            File fresh = new File(app().getFilesDir(), "fresh.mp3");
            NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            TestSupport.waitFor(() -> fresh.length() > 0 && newMp3Notification(manager) != null);
            Notification found = newMp3Notification(manager);
            Intent play = shadowOf(found.actions[0].actionIntent).getSavedIntent();
            assertEquals(Mp3Service.class.getName(), play.getComponent().getClassName());
            assertEquals(fresh.getPath(), play.getStringExtra("alarm_filename"));

            android.view.View again = row(urls, 0);
            ((Switch) again.findViewById(R.id.switch_url_check_for_updates)).setChecked(false);
            assertTrue(alarms().getScheduledAlarms().isEmpty());
            assertEquals(0, new UrlSqlHelper(app()).getUrlObjByUrl(base + "/feed").getCheckForUpdates());
            assertEquals(android.view.View.GONE, again.findViewById(R.id.day_csv_url_item_textview).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    private static Notification newMp3Notification(NotificationManager manager) {
        // Returns the first notification titled New mp3 found, or null. String.valueOf turns a
        // missing title into "null" instead of throwing.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("New mp3 found".equals(String.valueOf(shadowOf(notification).getContentTitle()))) {
                return notification;
            }
        }
        return null;
    }

    @Test
    public void recurringUrlAlarmScreenFromTheMenuNeedsADayAndSchedulesDaily() {
        Intent open = new Intent(app(), SetRecurringAlarmActivity.class).putExtra("url", "http://feed.example/rss");
        SetRecurringAlarmActivity screen = Robolectric.buildActivity(SetRecurringAlarmActivity.class, open).setup().get();
        screen.findViewById(R.id.time_picker_button).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("TimePicker")).getDialog();
        time.updateTime(5, 45);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        // The time button echoes the picked time as HOUR and MIN.
        assertEquals("HOUR: 5 | MIN: 45", ((TextView) screen.findViewById(R.id.time_picker_button)).getText().toString());
        screen.findViewById(R.id.set_date_recurring_alarm_button).performClick();
        idle();
        // The date dialog opens but is left unset, so creation goes ahead without a picked date.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("datePicker"));

        screen.findViewById(R.id.create_recurring_alarm_button).performClick();
        // The menu screen applies the same rule that at least one day is needed.
        assertEquals("No Day was checked", toast());
        ((CheckBox) screen.findViewById(R.id.recurring_wednesday_check)).setChecked(true);
        screen.findViewById(R.id.create_recurring_alarm_button).performClick();
        RecurringAlarm stored = new RecurringAlarmSqlHelper(app()).getCurrentRecurrringAlarms().get(0);
        assertEquals("http://feed.example/rss", stored.getUrl());
        assertEquals("WEDNESDAY", stored.getDayName());
        assertEquals(5, stored.getHourOfDay());
        assertEquals(45, stored.getMinuteOfHour());
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals("URL", shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_type"));
    }

    /** The one alarm just set, which must ring later, on the minute. */
    private static void assertRingsOnTheMinuteAhead() {
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // A remainder of 0 means zero seconds and milliseconds. The alarm is then cancelled so the
        // next onlyAlarm sees only the alarm created after it.
        assertEquals(0, alarm.triggerAtTime % 60000);
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
    }

    @Test
    public void alarmsSetWithoutAPickedTimeRingAtTheNextOccurrenceOfNow() {
        SetRecurringAlarmActivity screen = Robolectric.buildActivity(SetRecurringAlarmActivity.class,
                new Intent(app(), SetRecurringAlarmActivity.class).putExtra("url", "http://feed.example/rss")).setup().get();
        // No time or date is picked here, so the alarm must still fall after now, on a minute
        // boundary.
        tick(screen.findViewById(R.id.checkbox_repeating_container), today());
        screen.findViewById(R.id.create_recurring_alarm_button).performClick();
        assertRingsOnTheMinuteAhead();

        DrawerActivity activity = openCreateAlarmForm();
        // The drawer form, submitted untouched, must follow the same rule.
        activity.findViewById(R.id.create_recurring_alarm_button).performClick();
        assertRingsOnTheMinuteAhead();
    }
}
