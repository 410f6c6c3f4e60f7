/*
 * Relays an alarm broadcast to Mp3Service: shows a short toast, then builds a new intent that
 * carries only the extras copied below, not the whole incoming bundle. The file name is always
 * copied, even when null. The snooze time and alarm type are copied only when present, and
 * from_url_alarm is always sent, defaulting to false.
 */
package com.brivenor.mp3_website_scanner_alarm.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getName();
    private MediaPlayer mediaPlayer;
    private PendingIntent alarmIntent;
    private int snoozeMinutes;

    @Override
    public void onReceive(final Context context, Intent intent) {
        snoozeMinutes = intent.getIntExtra("snooze_minutes", -1);

        Toast.makeText(context, "ALARM!!!", Toast.LENGTH_SHORT).show();
        // Start service
        String fileName = intent.getStringExtra("alarm_filename");
        Log.d(TAG, "Received alarm in alarm receiver, starting service to play file " + fileName);
        Intent i = new Intent(context, Mp3Service.class);
        i.putExtra("alarm_filename", fileName);
        Log.d(TAG, "ALARM SNOOZE MIN IN ALARM RECEIVER: " + snoozeMinutes);
        // -1 marks an absent snooze extra, so 0 and above are forwarded and a missing value is
        // left out.
        if (snoozeMinutes > -1) {
            i.putExtra("snooze_minutes", snoozeMinutes);
        }

        String alarmType = intent.getStringExtra("alarm_type");
        if (alarmType != null) {
            i.putExtra("alarm_type", alarmType);
        }

        // Always present on the outgoing intent, so the service never has to tell a missing flag
        // from false.
        i.putExtra("from_url_alarm", intent.getBooleanExtra("from_url_alarm", false));
        context.startService(i);

    }
}
