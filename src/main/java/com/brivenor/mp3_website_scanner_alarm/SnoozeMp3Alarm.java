/*
 * Alarm screen that wakes the device, shows a clock and lets the user stop or snooze. Settings
 * arrive as intent extras; the stop button stops Mp3Service and closes. The snooze button first
 * schedules a one-shot broadcast to RecurringAlarmReceiver that many minutes ahead, then stops and
 * closes the same way. A full wake lock is taken in onCreate and released in onStop, and a
 * self-reposting Handler runnable refreshes the clock every minute until onDestroy removes it.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.receiver.RecurringAlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class SnoozeMp3Alarm extends AppCompatActivity {
    private static final String TAG = SnoozeMp3Alarm.class.getName();
    private String alarmType;
    /**
     * Snooze length from the snooze_minutes extra (10 if absent), changed by the picker and used
     * when snoozing.
     */
    private int snoozeMinutes;
    /**
     * Sent back as the url extra when snoozing, so the snoozed alarm carries the same file name.
     */
    private String alarmFileName;
    private AlarmManager am;
    private PowerManager.WakeLock wakeLock;
    private String url = "";

    private TextView clockTextView;
    /**
     * Hours in 24-hour form plus an AM/PM marker, e.g. 07:30 AM.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm a");
    /**
     * Created with the activity on the main thread, so the clock runnable runs on the UI thread.
     */
    Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_built_in_alarm);

        Window window = this.getWindow();
        // Lets the screen appear over the lock screen, dismiss a non-secure keyguard, turn the
        // display on and keep it on while shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken; onStop releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire();

        alarmFileName = getIntent().getStringExtra("alarm_filename");
        snoozeMinutes = getIntent().getIntExtra("snooze_minutes", 10);
        alarmType = getIntent().getStringExtra("alarm_type");
        url = getIntent().getStringExtra("url");

        Log.d(TAG, "URL : " + url);
        Log.d(TAG, "ALARM TYPE : " + alarmType);
        Log.d(TAG, "ALARM FILENAME: " + alarmFileName);
        Log.d(TAG, "SNOOZE MIN: " + snoozeMinutes);


        final NumberPicker numberPicker = (NumberPicker) findViewById(R.id.snooze_min_num_picker);
        // Snooze can be set from 1 to 120 minutes here, starting at the received value.
        numberPicker.setMaxValue(120);
        numberPicker.setMinValue(1);
        numberPicker.setValue(snoozeMinutes);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                snoozeMinutes = newVal;
            }
        });

        updateTime();

        // Each run updates the clock and reposts itself 60 s later, so the shown minute can lag
        // the real one by up to a minute.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateTime();
                handler.postDelayed(this, 60000);
            }
        };
        handler.post(runnable);

        final Button button = (Button) findViewById(R.id.stop_built_in_alarm_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService(new Intent(getApplicationContext(), Mp3Service.class));
                finish();
            }
        });

        final Button snoozeButton = (Button) findViewById(R.id.snooze_built_in_alarm_button);
        snoozeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Schedules the snooze as a fresh broadcast to RecurringAlarmReceiver typed
                // MP3_DOWNLOAD, with an empty day_str and the file name as url.
                Intent receiverIntent = new Intent(getApplicationContext(), RecurringAlarmReceiver.class);
                receiverIntent.putExtra("url", alarmFileName);
                receiverIntent.putExtra("alarm_type", "MP3_DOWNLOAD");
                receiverIntent.putExtra("snooze_minutes", snoozeMinutes);
                receiverIntent.putExtra("day_str", "");
                // A random request code keeps this PendingIntent apart from others, so an earlier
                // pending snooze is not overwritten.
                PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), new Random().nextInt(), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Calendar cal = Calendar.getInstance();
                // E.g. snoozing at 07:30 with 10 minutes fires at 07:40; am.set fires only once.
                cal.add(Calendar.MINUTE, snoozeMinutes);
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                Toast.makeText(getApplicationContext(), "Snoozing for " + snoozeMinutes + " Minutes", Toast.LENGTH_LONG).show();
                // The sound stops only after the snooze is scheduled.
                stopService(new Intent(getApplicationContext(), Mp3Service.class));
                finish();

            }
        });

    }


    /** The clock runnable reposts itself, so it is removed with the screen. */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs whenever the screen stops, including when the user leaves without pressing a button;
     * isHeld guards against releasing a lock that is not held, which throws.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            Log.d(TAG, "RELEASED WAKE LOCK");
        } else {
            Log.d(TAG, "WAKE LOCK NULL");
        }
        Log.d(TAG, "ACTIVITY STOPPED");
    }


    /**
     * Looks up the clock view and loads the digital font from assets on each call before writing
     * the formatted time.
     */
    private void updateTime() {
        Date date = new Date();
        String timeText = sdf.format(date.getTime());
        clockTextView = (TextView) findViewById(R.id.clock_text);
        Typeface typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/digital.ttf");
        clockTextView.setTypeface(typeFace);
        clockTextView.setText(timeText);
    }

}
