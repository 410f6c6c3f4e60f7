/*
 * Handles broadcasts scheduled for alarms and url update checks, turning each into a notification
 * plus a started service. onReceive reads the day csv and url, then formats today as an upper-case
 * weekday name. A check_for_updates mode starts RecurringAlarmService; any other call uses the
 * alarm_type extra to pick the service that plays or speaks the alarm. Either path can stop early
 * when today is missing from the day csv. Each call sets the fields it uses before reading them.
 */
package com.brivenor.mp3_website_scanner_alarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;
import com.brivenor.mp3_website_scanner_alarm.service.RecurringAlarmService;
import com.brivenor.mp3_website_scanner_alarm.service.TextToSpeechAlarmService;
import com.brivenor.mp3_website_scanner_alarm.sqlite.RecurringAlarmSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RecurringAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = RecurringAlarmReceiver.class.getName();
    private Calendar cal;
    private String dayStr;
    private String url;
    private boolean repeat;
    /**
     * The BUILT_IN default is overwritten from the alarm_type extra before the switch reads it.
     */
    private String alarmType = "BUILT_IN";
    private String mode;
    public int snoozeMin;
    private int limitToDownload;
    private Context context;
    private NotificationManagerCompat notificationManager;
    private UrlSqlHelper urlSqlHelper;
    private HashMap<String, Integer> dedupeMp3Map = new HashMap<>();
    /**
     * Shared by every instance; the EEEE pattern gives the full weekday name, which upper-cased
     * yields values such as FRIDAY to match the day csv entries.
     */
    private static final Format formatter = new SimpleDateFormat("EEEE");
    private int builtInResourceId;

    public static final String RECURRING_ALARM_ACTION = "com.brivenor.mp3_website_scanner_alarm.RECURRING_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {

        this.cal = Calendar.getInstance();
        this.dayStr = intent.getStringExtra("day_str");
        Log.d(TAG, "DAY STR  ALARM RECEIVER:" + dayStr);
        this.url = intent.getStringExtra("url");
        this.urlSqlHelper = new UrlSqlHelper(context);
        this.notificationManager = NotificationManagerCompat.from(context);

        // Matching below is exact and split(",") does not trim, so "MONDAY, FRIDAY" yields "
        // FRIDAY", which never equals FRIDAY.
        String dayToday = formatter.format(cal.getTime()).toUpperCase();

        // -1 when absent; this value is both the notification id and the row id deleted for a
        // one-shot alarm.
        int alarmId = intent.getIntExtra("alarm_id", -1);

        List<String> daysForAlarmList = new ArrayList<>();

        // Only check_for_updates is handled here; any other non-null mode falls through to the
        // alarm handling below.
        if (intent.getStringExtra("mode") != null) {
            this.mode = intent.getStringExtra("mode");
            if (mode.equals("check_for_updates")) {
                Log.d(TAG, "MODE=checkforupdates for URL : " + url + " with days: " + dayStr);

                // alarms re-set on reboot carry no day list
                if (dayStr != null) {
                    String[] daysSplit = dayStr.split(",");

                    for (String day : daysSplit) {
                        daysForAlarmList.add(day);
                    }
                }


                // With a day list, an unlisted day ends the call after a toast: MONDAY,FRIDAY
                // proceeds on a Friday and returns on a Tuesday. An empty dayStr splits into one
                // empty entry, which no weekday matches, so it always returns.
                if (!daysForAlarmList.contains(dayToday) && dayStr != null) {
                    Toast.makeText(context, "This day " + dayToday + " is not in day csv, not starting service", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    Toast.makeText(context, "Checking for updated files", Toast.LENGTH_LONG).show();
                    Log.d(TAG, "Starting recurring alarm service to download files from a url : " + intent.getStringExtra("url"));
                    builder.setContentTitle("Checking for updates");
                    builder.setSmallIcon(android.R.drawable.ic_menu_info_details);
                    builder.setContentText("URL:" + this.url + " AT: " + new Date());
                    // Uses the url row's id, or 900 when no row holds this url, so repeated checks
                    // of one url replace its notification instead of adding more.
                    int id;
                    Url urlObj = this.urlSqlHelper.getUrlObjByUrl(url);
                    if (urlObj != null) {
                        id = urlObj.getId();
                    } else id = 900;
                    this.notificationManager.notify(id, builder.build());
                    Intent i = new Intent(context, RecurringAlarmService.class);
                    Log.d(TAG, "AUDIO ON: " + intent.getBooleanExtra("audio_on", true));
                    // Copies every extra of the broadcast, so the service gets the url, mode and
                    // whatever else was sent.
                    i.putExtras(intent.getExtras());
                    context.startService(i);

                    return;
                }
            }
        }

        String notificationText = intent.getStringExtra("notification_text");
        // Defaults when omitted: repeat false, snooze 10 minutes, download limit 1, built-in
        // resource -1.
        this.repeat = intent.getBooleanExtra("repeat", false);

        // alarm_type must be present on this path, since switching on a null String throws
        // NullPointerException.
        this.alarmType = intent.getStringExtra("alarm_type");
        this.snoozeMin = intent.getIntExtra("snooze_minutes", 10);
        this.limitToDownload = intent.getIntExtra("limit", 1);
        this.builtInResourceId = intent.getIntExtra("built_in_resource_id", -1);
        Log.d(TAG, "SNOOZE MIN " + this.snoozeMin);

        // A repeating alarm needs a non-null dayStr here; a one-shot alarm builds no list, so the
        // day check below never stops it.
        if (this.repeat) {
            String[] daysSplit = dayStr.split(",");

            for (String day : daysSplit) {
                daysForAlarmList.add(day);
            }
        }

        // A DAILY repeating alarm with MONDAY,FRIDAY is delivered every day but returns here on
        // the other five.
        if (!daysForAlarmList.contains(dayToday) && this.repeat) {
            Log.d(TAG, "This day " + dayToday + " is not in day csv, not starting service");
            return;
        } else {

            Log.d(TAG, "ALARM TYPE FOR SWITCH: " + alarmType);
            // A one-shot alarm is done once it rings, as a played mp3's alarms are: its row goes,
            // so a reboot does not set it again.
            if (!this.repeat) {
                // Runs before the switch, so the row goes even when alarm_type matches no case;
                // with no alarm_id extra it is called with -1.
                new RecurringAlarmSqlHelper(context).deleteById(alarmId);
            }


            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            int snoozeMinutes;
            Intent i;
            // Each case posts a notification under alarmId, replacing any earlier one with that
            // id, then starts one service; an unmatched type does neither.
            switch (alarmType) {
                case "URL":
                    Log.d(TAG, "Starting recurring alarm service to download files from a url : " + this.url);
                    builder.setContentTitle("Received Alarm");
                    builder.setSmallIcon(R.drawable.radar_icon);
                    builder.setContentText("URL:" + intent.getStringExtra("url") + " AT: " + new Date());
                    notificationManager.notify(alarmId, builder.build());

                    i = new Intent(context, RecurringAlarmService.class);
                    // The snooze is put only when present, then putExtras copies every incoming
                    // extra, including that same snooze_minutes.
                    snoozeMinutes = intent.getIntExtra("snooze_minutes", -1);
                    Log.d(TAG, "SNOOZE MIN IN URL ALARM TYPE: " + snoozeMinutes);
                    if(snoozeMinutes != -1) {
                        i.putExtra("snooze_minutes", snoozeMinutes);
                        Log.d(TAG, "SNOOZE MIN > -1 " + snoozeMinutes);
                    }
                    i.putExtras(intent.getExtras());

                    context.startService(i);
                    break;

                case "BUILT_IN":
                    builder.setContentTitle("Received Alarm");
                    builder.setSmallIcon(R.drawable.radar_icon);
                    builder.setContentText("BUILT IN:" + this.url + " AT: " + new Date());
                    notificationManager.notify(alarmId, builder.build());
                    Intent builtInMp3ServiceIntent = new Intent(context, Mp3Service.class);
                    // Here the url extra holds the raw resource name; the id the reboot path
                    // resolved from it travels separately, and -1 means none was sent.
                    builtInMp3ServiceIntent.putExtra("alarm_filename", url);
                    System.out.println("BUILT IN RESOURCE ID : " + this.builtInResourceId);
                    builtInMp3ServiceIntent.putExtra("built_in_resource_id", this.builtInResourceId);
                    context.startService(builtInMp3ServiceIntent);
                    break;

                case "RINGTONE":
                    builder.setContentTitle("Received Alarm");
                    builder.setSmallIcon(R.drawable.radar_icon);
                    builder.setContentText("RINGTONE:" + intent.getStringExtra("url") + " AT: " + new Date());
                    notificationManager.notify(alarmId, builder.build());

                    Intent ringtoneIntent = new Intent(context, Mp3Service.class);
                    ringtoneIntent.putExtra("alarm_filename", url);
                    // Like FILE but with ringtone set true; no snooze is forwarded.
                    ringtoneIntent.putExtra("ringtone", true);
                    context.startService(ringtoneIntent);
                    break;

                case "FILE":
                    builder.setContentTitle("Received Alarm");
                    builder.setSmallIcon(R.drawable.radar_icon);
                    builder.setContentText("FILE:" + intent.getStringExtra("url") + " AT: " + new Date());
                    notificationManager.notify(alarmId, builder.build());
                    Intent mp3ServiceIntent = new Intent(context, Mp3Service.class);
                    mp3ServiceIntent.putExtra("alarm_filename", url);
                    context.startService(mp3ServiceIntent);
                    break;

                case "MP3_DOWNLOAD":
                    builder.setContentTitle("Received Alarm");
                    builder.setSmallIcon(R.drawable.radar_icon);
                    builder.setContentText("MP3 FILENAME:" + intent.getStringExtra("url") + " AT: " + new Date());
                    notificationManager.notify(alarmId, builder.build());

                    Intent mp3DownloadServiceIntent = new Intent(context, Mp3Service.class);
                    snoozeMinutes = intent.getIntExtra("snooze_minutes", -1);
                    // Unlike the URL case's != -1 test, this forwards any snooze of 0 or more, and
                    // an absent extra reads as -1 and is left out.
                    if (snoozeMinutes > -1) {
                        mp3DownloadServiceIntent.putExtra("snooze_minutes", snoozeMinutes);
                    }
                    mp3DownloadServiceIntent.putExtra("alarm_filename", intent.getStringExtra("url"));
                    context.startService(mp3DownloadServiceIntent);
                    break;

                case "INPUT_TEXT":
                    builder.setContentTitle("Reminder");
                    builder.setSmallIcon(R.drawable.radar_icon);
                    // The text comes from notification_text, which the reboot path fills from the
                    // stored url for INPUT_TEXT alarms.
                    builder.setContentText(notificationText);
                    notificationManager.notify(alarmId, builder.build());

                    Intent textToSpeechIntent = new Intent(context, TextToSpeechAlarmService.class);
                    textToSpeechIntent.putExtra("notification_text", intent.getStringExtra("notification_text"));
                    context.startService(textToSpeechIntent);
                    break;

            }
        }
    }
}
