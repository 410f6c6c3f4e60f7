/*
 * Stop-or-snooze screen for ringtone and built-in sound alarms. The intent extras decide the mode:
 * a ringtone_uri extra marks a ringtone alarm, otherwise built_in_resource_id names the sound.
 * Stop ends Mp3Service. Snooze first schedules a one-shot broadcast to RecurringAlarmReceiver
 * snoozeMinutes ahead, typed RINGTONE or BUILT_IN with the matching extras, then ends the service
 * and closes.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.receiver.RecurringAlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;

import java.util.Calendar;
import java.util.Random;

public class StopBuiltInAlarm extends AppCompatActivity {

    private boolean ringtone;
    private String ringtoneUri;
    private int snoozeMinutes;
    private int builtInResourceId;
    private AlarmManager am;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_built_in_alarm);
        am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        builtInResourceId = getIntent().getIntExtra("built_in_resource_id", -1);
        // -1 when the extra is missing; cal.add then gives a time one minute in the past, which
        // AlarmManager fires right away.
        snoozeMinutes = getIntent().getIntExtra("snooze_minutes", -1);
        ringtoneUri = getIntent().getStringExtra("ringtone_uri");
        // Any non-null uri, even an empty one, selects ringtone mode.
        if(ringtoneUri != null){
            ringtone = true;
        }else{
            ringtone = false;
        }

        final Button button = (Button) findViewById(R.id.stop_built_in_alarm_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ringtone){
                    // Ringtone mode sends a ringtone flag on the stop intent; the other branch
                    // stops the service with a bare intent.
                    Bundle bund = new Bundle();
                    bund.putBoolean("ringtone", true);
                    Intent intent = new Intent(getApplicationContext(), Mp3Service.class);
                    intent.putExtras(bund);
                    stopService(intent);
                }else{
                    stopService(new Intent(getApplicationContext(), Mp3Service.class));
                }

                finish();
            }
        });

        final Button snoozeButton = (Button) findViewById(R.id.snooze_built_in_alarm_button);
        snoozeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent receiverIntent = new Intent(getApplicationContext(), RecurringAlarmReceiver.class);
                if(ringtone){
                    receiverIntent.putExtra("url", ringtoneUri);
                    receiverIntent.putExtra("alarm_type", "RINGTONE");
                }else{
                    receiverIntent.putExtra("built_in_resource_id", builtInResourceId);
                    // Built-in snoozes carry the literal built_in as url and the resource id as a
                    // separate extra.
                    receiverIntent.putExtra("url", "built_in");
                    receiverIntent.putExtra("alarm_type", "BUILT_IN");
                }

                // A random request code keeps several pending snoozes from replacing each other's
                // extras.
                PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), new Random().nextInt(), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, snoozeMinutes);
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                Toast.makeText(getApplicationContext(), "Snoozed for " + snoozeMinutes + " Minutes", Toast.LENGTH_LONG).show();
                stopService(new Intent(getApplicationContext(), Mp3Service.class));
                finish();

            }
        });

    }
}
