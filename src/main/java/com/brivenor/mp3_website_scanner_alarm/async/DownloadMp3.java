/*
 * Downloads one MP3 over HTTP into app-private storage on a background thread, then schedules a
 * wake-up alarm for it, posts a play notification, or does neither. A caller builds it with a
 * context, and with an alarm date when alarm or notification handling is wanted. It calls
 * setSourceUrl, plus setMp3 when a date is given, and any of the mode, alarm type, snooze and
 * audio flag setters, then executes it with the file URL. doInBackground checks connectivity and
 * the cellular preference, fetches the file unless it already exists in update-check mode, and
 * returns the saved path, or "" for every outcome that downloads nothing. onPostExecute runs on
 * the main thread: it shows a toast, records the file in the MP3 table outside download-all mode,
 * and hands the result to the optional callback.
 */
package com.brivenor.mp3_website_scanner_alarm.async;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.model.Alarm;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.receiver.AlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;
import com.brivenor.mp3_website_scanner_alarm.sqlite.AlarmSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

public class DownloadMp3 extends AsyncTask<String, Void, String> {

    /**
     * Boolean key in the mode_prefs preferences; when true, onPostExecute skips the MP3 table
     * insert.
     */
    private static final String DOWNLOAD_ALL_MODE = "download_all_mode";
    /**
     * Mode value that turns a run into an update check: an existing file is not fetched again, and
     * the notification title changes.
     */
    private static final String CHECK_FOR_UPDATES = "check_for_updates";
    private static final String TAG = DownloadMp3.class.getName();
    /**
     * Extra keys put on the alarm and play-service intents.
     */
    private static final String ALARM_FILENAME = "alarm_filename";
    private static final String AUDIO_ON = "audio_on";
    private Context context;
    private Date alarmDate;
    private Calendar cal;
    /**
     * True only when the dated constructor got a non-null date; it gates all alarm and
     * notification work after a download.
     */
    private boolean setAlarm = false;
    private Mp3 mp3;
    /**
     * Once setAlarm is true, this picks the path: true schedules an alarm, false posts a play
     * notification instead.
     */
    private boolean audioOnFlag = true;
    private String mode;
    private String alarmType;
    /**
     * -1 means no snooze was set, and then no snooze_minutes extra is added to the alarm.
     */
    private int snoozeMinutes = -1;
    private boolean downloadAllMode;
    private NotificationManagerCompat notificationManager;
    private AlarmManager alarmManager;
    /**
     * Static, so each constructor overwrites the titles for every instance with strings from the
     * current context's resources.
     */
    private static String PLAY_NOTIFICATION_TITLE;
    private static String NEW_MP3_FOUND_TITLE;
    private Url sourceUrl;
    private String fileToDownload;
    /**
     * Read from the cellular_enabled preference, defaulting to true when absent; it only matters
     * when Wi-Fi is not connected.
     */
    private boolean cellularEnabled = true;

    private DownloadSuccessCallback downloadSuccessCallback;

    /**
     * Without a date setAlarm stays false, so a run only downloads and never schedules or
     * notifies.
     */
    public DownloadMp3(Context context) {
        this.setContext(context);

        SharedPreferences sharedPref = getContext().getSharedPreferences(
                "mode_prefs", Context.MODE_PRIVATE);

        downloadAllMode = sharedPref.getBoolean(DOWNLOAD_ALL_MODE, false);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notificationManager = NotificationManagerCompat.from(context);

        PLAY_NOTIFICATION_TITLE = context.getResources().getString(R.string.play);
        NEW_MP3_FOUND_TITLE = context.getResources().getString(R.string.new_mp3_found);

        cellularEnabled = sharedPref.getBoolean("cellular_enabled", true);
    }

    public DownloadMp3(Context context, Date alarmDate) {
        this.setContext(context);
        this.alarmDate = alarmDate;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notificationManager = NotificationManagerCompat.from(context);
        Log.d(TAG, "MP3 DOWNLOAD SERVICE");
        SharedPreferences sharedPref = getContext().getSharedPreferences(
                "mode_prefs", Context.MODE_PRIVATE);
        downloadAllMode = sharedPref.getBoolean(DOWNLOAD_ALL_MODE, false);

        if (alarmDate != null) {
            setAlarm = true;
        }

        PLAY_NOTIFICATION_TITLE = context.getResources().getString(R.string.play);
        NEW_MP3_FOUND_TITLE = context.getResources().getString(R.string.new_mp3_found);

        cellularEnabled = sharedPref.getBoolean("cellular_enabled", true);
    }

    @Override
    protected String doInBackground(String... strings) {
                 String fileName;
        if (!isNetworkAvailable()) {
            toastOnMainThread("No Internet Connection");
            return "";
        }

        // On Wi-Fi the download always proceeds. Otherwise it proceeds only if the user enabled
        // cellular, else a toast is shown and "" returned.
        if (isWifiOn()) {
            Log.d(TAG, "Wifi is on.");
        } else {
            // User is on Mobile Network. We need to know if User has Cellular Enabled.
            if (cellularEnabled && !isWifiOn()) {
                Log.d(TAG, "Wifi is off and cellular is enabled");
            } else {
                Log.d(TAG, "Wifi is not on, and cellular is not enabled.");
                toastOnMainThread("Use settings to enable cellular to download this");
                return "";
            }
        }

        // Only the first argument is used, as the full file URL.
        fileToDownload = strings[0];
        Log.d(TAG, "DOWNLOADING MP3 FILE" + fileToDownload);
        if (getMode() != null) {
            Log.d(TAG, "MODE: " + getMode());
        } else {
            Log.d(TAG, "MODE NULL");
        }

       //get file name
        try {
           // A malformed URL throws here and ends in the IOException branch. A URL whose path ends
           // in ep1.mp3 gives the local path <filesDir>/ep1.mp3.
           URL u = new URL(fileToDownload);
           fileName = getContext().getFilesDir() + "/" + Uri.parse(fileToDownload).getLastPathSegment();

           boolean fileExists = new File(fileName).exists();


           // The fetch is skipped only when the file exists and mode is CHECK_FOR_UPDATES. For
           // example, an existing ep1.mp3 with a null mode is downloaded again and overwritten.
           if (!fileExists || mode == null || !mode.equals(CHECK_FOR_UPDATES)) {

                HttpURLConnection connection = (HttpURLConnection) u.openConnection();

                // sourceUrl must be set before execute. Basic auth is sent only when both user
                // name and password are non-empty; NO_WRAP keeps the Base64 text free of line
                // breaks inside the header.
                if (sourceUrl.getUserName().length() > 0 && sourceUrl.getPassword().length() > 0) {
                    String userPass = sourceUrl.getUserName() + ":" + sourceUrl.getPassword();
                    String basicAuth = "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);
                    connection.setRequestProperty ("Authorization", basicAuth);
                }

                // HttpURLConnection reports -1 when the length is unknown; the value is only
                // logged.
                int lengthOfFile = connection.getContentLength();
                Log.d(TAG, "L of mp3 " + lengthOfFile);

                Log.d(TAG, "FN BEFORE SAVE" + fileName);
                Log.d(TAG, "HTTP URI LAST SEG::::::" + Uri.parse(fileToDownload).getLastPathSegment());
                final InputStream in = connection.getInputStream();
                // openFileOutput writes the last path segment into the same files directory, so
                // the written file matches fileName.
                FileOutputStream outputStream = getContext().openFileOutput(Uri.parse(fileToDownload).getLastPathSegment(), Context.MODE_PRIVATE);

                Log.d(TAG, "Filename saved:" + fileName);

                byte[] buffer = new byte[1024];
                int len = 0;

                // Copies 1 KB at a time until read returns -1 at end of stream.
                while ( (len = in.read(buffer)) > 0)
                    outputStream.write(buffer, 0, len);

                outputStream.close();
                in.close();
                connection.disconnect();

                // mp3 must be set here, since both branches use its id.
                if (setAlarm) {
                    String mp3Filename = fileName;
                    Log.d(TAG, "MP3 FN: " + mp3Filename);
                    if (audioOnFlag) {
                        Bundle alarmBundle = new Bundle();
                        alarmBundle.putString(ALARM_FILENAME, mp3Filename);
                        alarmBundle.putBoolean(AUDIO_ON, audioOnFlag);

                        Log.d(TAG, "SNOOZE MIN: " + getSnoozeMinutes());
                        Log.d(TAG, "ALARM TYPE: " + getAlarmType());
                        // The snooze and alarm type extras are added only when they were set.
                        if (getSnoozeMinutes() != -1) {
                            Log.d(TAG, "SNOOZE MIN > -1");
                            alarmBundle.putInt("snooze_minutes", getSnoozeMinutes());
                        } else {
                            Log.d(TAG, "SNOOZE MIN == -1");
                        }
                        if (getAlarmType() != null) {
                            alarmBundle.putString("alarm_type", getAlarmType());

                            // An alarm type of exactly "URL" also marks the alarm as coming from a
                            // URL alarm.
                            if (getAlarmType().equals("URL")) {
                                alarmBundle.putBoolean("from_url_alarm", true);
                                alarmBundle.putString("alarm_type", getAlarmType());
                            }
                        }
                        Intent intent = new Intent(getContext(), AlarmReceiver.class);
                        intent.putExtras(alarmBundle);
                        // The MP3 id is the request code, and with FLAG_UPDATE_CURRENT a new alarm
                        // for the same MP3 reuses the matching pending intent and refreshes its
                        // extras.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), mp3.getMp3Id(), intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        Log.d(TAG, "PI  : " + pendingIntent.hashCode() + " MP3 ID: " + mp3.getMp3Id() + " TIME:" + alarmDate);
                        // RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the device
                        // when it fires.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate.getTime(), pendingIntent);



                        // The alarm is also stored in the alarm table, keyed by the MP3 id, with
                        // the same file and time.
                        Alarm alarm = new Alarm(mp3.getMp3Id());
                        alarm.setFileName(mp3Filename);
                        long millisAlarm = alarmDate.getTime();
                        alarm.setAlarmTimeMilli(millisAlarm);

                        AlarmSqlHelper sqlHelp = new AlarmSqlHelper(getContext());
                        sqlHelp.insertAlarm(alarm);
                    } else {
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                        // Update checks get the new-MP3 title and a vibration pattern (wait 500
                        // ms, buzz 500, pause 2000, buzz 1000); other runs get the play title.
                        if (mode != null && mode.equals(CHECK_FOR_UPDATES)) {
                            builder.setContentTitle(NEW_MP3_FOUND_TITLE);
                            builder.setVibrate(new long[] { 500, 500, 2000, 1000 });
                        } else {
                            builder.setContentTitle(PLAY_NOTIFICATION_TITLE);
                        }

                        builder.setSmallIcon(R.drawable.play_download_notification_icon);

                        builder.setContentText(mp3.getUrl());
                        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                        Intent playMp3ServiceIntent = new Intent(context, Mp3Service.class);
                        playMp3ServiceIntent.putExtra(ALARM_FILENAME, mp3Filename);
                        // The play action starts Mp3Service with the saved path. The MP3 id is
                        // both the request code and the notification id, so a later notification
                        // for the same MP3 replaces the earlier one.
                        PendingIntent resultPendingIntent = PendingIntent.getService(context,
                                getMp3().getMp3Id(),
                                playMp3ServiceIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                        builder.addAction(R.drawable.play_icon_vector,
                                PLAY_NOTIFICATION_TITLE,
                                resultPendingIntent);

                        notificationManager.notify(
                                getMp3().getMp3Id(),
                                builder.build()
                        );
                    }
                }//end setAlarm

                // A download returns the path even when no alarm or notification was made.
                return fileName;
            } else {
               Log.d(TAG, "File already exists, no action to take");
                return "";
            }
        } catch (IOException exc) {
           Log.d(TAG, "IO EXC DOWNLOAD "  + exc.getMessage());
           Log.d(TAG, "RET EMPTY");
            return "";
        }
    }

    @Override
    protected void onPostExecute(String fileName) {



        Log.d(TAG, "DL POST EXC:" + fileName);
        // An empty name means nothing was downloaded, so no toast and no database work.
        if (!fileName.equals("")) {
            if (!downloadAllMode) {
                Toast.makeText(getContext(), R.string.success_download_mp3, Toast.LENGTH_LONG).show();
                //save to database
                Mp3SqlHelper mp3Helper =  new Mp3SqlHelper(getContext());
                // The file is added only if no row already has this path, so a re-download adds no
                // duplicate.
                Mp3 mp3Found = mp3Helper.getMp3ByFileName(fileName);

                if (mp3Found == null) {
                    mp3Helper.addFile(fileName, fileToDownload, sourceUrl.getUrl(), false);
                }
            } else {
                Toast.makeText(getContext(), R.string.success_download_mp3, Toast.LENGTH_LONG).show();
            }

        } else {
            Log.d(TAG, "Not doing anythink in post execute, empty file name returned");
        }

        // Notify the success callback if one is set
        if (getDownloadSuccessCallback() != null) {
            getDownloadSuccessCallback().success(fileName);
        }

    }

    public Mp3 getMp3() {
        return mp3;
    }
    /**
     * Required before execute when an alarm date was given.
     */
    public void setMp3(Mp3 mp3) {
        this.mp3 = mp3;
    }

    public Calendar getCal() {
        return cal;
    }

    public void setCal(Calendar cal) {
        this.cal = cal;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Required before execute: the background step reads its credentials and onPostExecute stores
     * its URL.
     */
    public void setSourceUrl(Url sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setAudioOnFlag(boolean audioOnFlag) {
        this.audioOnFlag = audioOnFlag;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public int getSnoozeMinutes() {
        return snoozeMinutes;
    }

    public void setSnoozeMinutes(int snoozeMinutes) {
        this.snoozeMinutes = snoozeMinutes;
    }

    public DownloadSuccessCallback getDownloadSuccessCallback() {
        return downloadSuccessCallback;
    }

    public void setDownloadSuccessCallback(DownloadSuccessCallback cb) {
        this.downloadSuccessCallback = cb;
    }

    /**
     * Receives the result on the main thread: the saved path, or "" when nothing was downloaded.
     */
    public interface DownloadSuccessCallback {
        void success(String filename);
    }

    /**
     * doInBackground runs off the main thread, where a toast can't be shown: post it there.
     */
    private void toastOnMainThread(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private boolean isWifiOn() {
        boolean wifiOn = true;

        ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A device with no Wi-Fi network info counts as Wi-Fi off.
        if (mWifi == null || !mWifi.isConnected()) {
            Log.d(TAG, "USER HAS WIFI OFF");
            wifiOn = false;
        } else {
            Log.d(TAG, "USER HAS WIFI ON");
        }

        return wifiOn;
    }

}
