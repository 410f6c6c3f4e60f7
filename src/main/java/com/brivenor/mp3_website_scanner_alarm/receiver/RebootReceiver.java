package com.brivenor.mp3_website_scanner_alarm.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.model.RecurringAlarm;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.sqlite.RecurringAlarmSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Calendar;
import java.util.Date;

// Listen for reboot of device in order to set alarms that were pending OS shutdown
public class RebootReceiver extends BroadcastReceiver {
    private static final String TAG = RebootReceiver.class.getName();

    private UrlSqlHelper urlSqlHelper;
    private Calendar cal;
    private Intent receiverIntent;
    private PendingIntent pendingIntentForCheckForUpdates;

    /**
     * Both values fit in int before widening to long. A week is 604,800,000 ms, under the int
     * maximum of about 2.1 billion.
     */
    private long intervalOneWeek = 1000 * 60 * 60 * 24 * 7;
    private long intervalOneDay = 1000 * 60 * 60 * 24;


    @Override
    public void onReceive(Context context, Intent intent) {

        cal = Calendar.getInstance();


        Log.d(TAG, "IN BOOT RECEIVER RESETTING ALARMS");
        AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);

        RecurringAlarmSqlHelper sqlHelper = new RecurringAlarmSqlHelper(context);

        ArrayList<RecurringAlarm> alarmArr = sqlHelper.getCurrentRecurrringAlarms();

        for(RecurringAlarm recurringAlarm : alarmArr) {
            Intent receiverIntent = new Intent(context, RecurringAlarmReceiver.class);
            receiverIntent.putExtra("url", recurringAlarm.getUrl());
            receiverIntent.putExtra("hour", recurringAlarm.getHourOfDay());
            receiverIntent.putExtra("minute", recurringAlarm.getMinuteOfHour());
            receiverIntent.putExtra("day_str", recurringAlarm.getDayName());
            receiverIntent.putExtra("limit", recurringAlarm.getDownloadLimit());
            receiverIntent.putExtra("alarm_id", recurringAlarm.getId());
            receiverIntent.putExtra("snooze_minutes", recurringAlarm.getSnoozeTime());
            receiverIntent.putExtra("repeat_interval", recurringAlarm.getRepeatInterval());
            receiverIntent.putExtra("alarm_type", recurringAlarm.getAlarmType());
            receiverIntent.putExtra("repeat", recurringAlarm.isRepeat());
            // The stored url is what rings; a built-in sound and a text need it in their own extras.
            if ("BUILT_IN".equals(recurringAlarm.getAlarmType())) {
                receiverIntent.putExtra("built_in_resource_id", context.getResources().getIdentifier(recurringAlarm.getUrl(), "raw", context.getPackageName()));
            } else if ("INPUT_TEXT".equals(recurringAlarm.getAlarmType())) {
                receiverIntent.putExtra("notification_text", recurringAlarm.getUrl());
            }

            String repeatInterval = receiverIntent.getStringExtra("repeat_interval");

            /*1 week   60 x 60 x 24 x 7
            * 1 day:  60 x 60 x 24
            *  1 hr:60 * 60
            * 1 min: 60 seconds
            * 1 s: 1000 */

            long intervalRecurringMillis = 1000; // default of 1 second IF THIS OCCURS SOMETHING WRONG HAPPENED AND NEEDS DEBUGGING


            // Any other value, including a different letter case, keeps the 1000 ms interval set
            // above.
            if("WEEKLY".equals(repeatInterval)) {
                intervalRecurringMillis = intervalOneWeek;
            } else if("DAILY".equals(repeatInterval)) {
                intervalRecurringMillis = intervalOneDay;
            }


            // This shadows the cal field. The local copy starts at the current time for each
            // alarm.
            Calendar cal = Calendar.getInstance();

            int todaysDay = cal.get(cal.DAY_OF_WEEK);

            Log.d(TAG, " START TODAY DATE: " + todaysDay);

            // Gives the full day name in the default locale, upper-cased, e.g. MONDAY. Stored day
            // names must use the same form to match.
            Format formatter = new SimpleDateFormat("EEEE");

            String dayVal = formatter.format(cal.getTime()).toUpperCase();

            Log.d(TAG, "DAY VAL:" + dayVal + " --- DAY STR: " + recurringAlarm.getDayName());

            // One-shot alarms keep an empty day list; repeating ones a csv such as MONDAY,FRIDAY.
            List<String> alarmDays = Arrays.asList(recurringAlarm.getDayName().split(","));
            if (recurringAlarm.getDayName().length() == 0 || alarmDays.contains(dayVal)) {
                Log.d(TAG, "Day is same, no need to increment it");
            } else {
                // Steps forward one day at a time from today until a listed day, at most six steps
                // for valid day names.
                while (true) {
                    if (alarmDays.contains(dayVal)) {
                        break;
                    } else {
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    dayVal = formatter.format(cal.getTime()).toUpperCase();
                }
            }

            SimpleDateFormat formatter2 = new SimpleDateFormat("ddd");

            Log.d(TAG, " OUT OF LOOP: " + cal.getTime());

            // Only hour and minute are replaced. Seconds and milliseconds keep the values of the
            // current time.
            cal.set(Calendar.HOUR_OF_DAY, recurringAlarm.getHourOfDay());
            cal.set(Calendar.MINUTE, recurringAlarm.getMinuteOfHour());
            Toast.makeText(context, "SET FOR " + cal.getTime(), Toast.LENGTH_LONG).show();
            Log.d(TAG, " FINAL RESULT FOR ALARM : " + cal.getTime());


            /* when an alarm is set with an identical PendingIntent (same request code),
            *  the existing one is replaced and its extras updated */
            PendingIntent pi = PendingIntent.getBroadcast(context, recurringAlarm.getId(), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Log.d(TAG, "ALARM ID FOR PENDING INTENT  : " + recurringAlarm.getId());

            // If the slot has already passed, move to the next occurrence. For example, a weekly
            // Monday 09:00 alarm handled on Monday at 10:00 moves to the following Monday. Other
            // intervals are not moved.
            if (cal.getTimeInMillis() < new Date().getTime()) {
                if ("WEEKLY".equals(recurringAlarm.getRepeatInterval())) {
                    Log.d(TAG, "ALARM GETTING SET FOR 7 DAYS AHEAD");
                    cal.add(cal.DATE, 7);
                }
                if ("DAILY".equals(recurringAlarm.getRepeatInterval())) {
                    Log.d(TAG, "ALARM GETTING SET FOR 1 DAYS AHEAD");
                    cal.add(cal.DATE, 1);
                }
            }

            // A repeating alarm fires first at cal, then every intervalRecurringMillis after that; a
            // one-shot alarm fires once.
            if (recurringAlarm.isRepeat()) {
                am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), intervalRecurringMillis, pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
            }

        }

        // Also check urls, to see if they should be checked for updates.
        Log.d(TAG, "Going through urls to check if they need alarms set on boot");
        urlSqlHelper = new UrlSqlHelper(context);
        ArrayList<Url> urlArr = urlSqlHelper.getUrlList();
        for(Url url : urlArr) {

            // Only a flag value of exactly 1 schedules a check. Every other value just logs.
            if(url.getCheckForUpdates() == 1) {

                // Set alarms for urls that are set to be checked for updates
                this.receiverIntent = new Intent(context, RecurringAlarmReceiver.class);
                this.receiverIntent.setAction("check_for_updates");
                this.receiverIntent.putExtra("url", url.getUrl());
                this.receiverIntent.putExtra("mode", "check_for_updates");
                this.receiverIntent.putExtra("audio_on", false);
                this.receiverIntent.putExtra("day_str", url.getDayCsv());
                pendingIntentForCheckForUpdates = PendingIntent.getBroadcast(context, url.getId(), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                String toast = "Rebooting url :"+ url.getUrl() + " with interval +  " + url.getCheckForUpdatesIntervalMinutes() + " MIN for days " + url.getDayCsv();
                Log.d(TAG, toast);
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                // The first trigger is the cal field, taken when onReceive started. The interval
                // is the stored minutes in milliseconds, e.g. 60 gives 3,600,000 ms. Inexact
                // repeating lets the system shift delivery.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), (60000L * url.getCheckForUpdatesIntervalMinutes()),  pendingIntentForCheckForUpdates);

            } else {
                Log.d(TAG, "Url " + url.getUrl() + " does not need alarm set");
            }
        }

    }
}
