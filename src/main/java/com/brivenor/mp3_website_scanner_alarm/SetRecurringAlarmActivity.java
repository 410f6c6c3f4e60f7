/*
 * Lets the user pick a time, an optional start date and weekdays for a daily url alarm, then saves
 * it and schedules it. The time arrives through onTimeSet, the date through the nested date dialog
 * writing the shared static calendar, and the weekdays are read from checkboxes by getDaysChecked
 * when the create button is pressed. That press inserts a RecurringAlarm row, uses its id as the
 * request code of a broadcast PendingIntent to RecurringAlarmReceiver, and sets a repeating daily
 * wakeup alarm that carries the same settings as extras. The launching intent must carry extras,
 * since the url is read from them without a null check.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.fragment.TimePickerFragment;
import com.brivenor.mp3_website_scanner_alarm.model.RecurringAlarm;
import com.brivenor.mp3_website_scanner_alarm.receiver.RecurringAlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.sqlite.RecurringAlarmSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SetRecurringAlarmActivity extends Options implements TimePickerDialog.OnTimeSetListener {

    /**
     * Chosen alarm time in 24-hour form, starting at the current time when the screen opens and
     * replaced by onTimeSet.
     */
    private int hourOfDay;
    private int minuteOfHour;
    /**
     * Day of week when the screen opened, from Calendar.DAY_OF_WEEK (1 is Sunday, 7 is Saturday);
     * it only travels as the day_num extra.
     */
    public int dayNum = 0;
    /**
     * Stored as the download limit and sent as the limit extra; 1 unless set from outside.
     */
    public int dlLimit = 1;
    /**
     * Snooze length in minutes, stored with the alarm and sent as snooze_minutes.
     */
    public int snoozeMinutes = 10;
    /**
     * Static so the static nested DatePickerDialogFragment can write the picked date into it;
     * onCreate resets it to now, so a date picked on an earlier visit is dropped.
     */
    private static Calendar datePickerCal;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Calendar cal = Calendar.getInstance();
        dayNum = cal.get(Calendar.DAY_OF_WEEK);
        setHourOfDay(cal.get(Calendar.HOUR_OF_DAY));
        setMinuteOfHour(cal.get(Calendar.MINUTE));

        setContentView(R.layout.activity_set_recurring_alarm);
        // This screen always repeats daily, so its day boxes show from the start.
        findViewById(R.id.checkbox_repeating_container).setVisibility(View.VISIBLE);

        Bundle extras = getIntent().getExtras();
        final String url = extras.getString("url");
        datePickerCal = Calendar.getInstance();

        final Button timePickerDialogButton = (Button) findViewById(R.id.time_picker_button);
        // One fragment instance is reused for every press of the time button.
        final TimePickerFragment newFragment = new TimePickerFragment();
        timePickerDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFragment.show(getSupportFragmentManager(), "TimePicker");
            }
        });


        final Button createRecurringAlarmButton = (Button) findViewById(R.id.create_recurring_alarm_button);
        createRecurringAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string means no weekday box is ticked, so nothing is saved or
                // scheduled.
                if (getDaysChecked().length() == 0) {
                    Toast.makeText(getApplicationContext(), "No Day was checked", Toast.LENGTH_LONG).show();
                } else {

                    AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                    //PERSIST ALARM
                    RecurringAlarm recurringAlarm = new RecurringAlarm();
                    recurringAlarm.setDayName(getDaysChecked());
                    recurringAlarm.setDownloadLimit(dlLimit);
                    recurringAlarm.setHourOfDay(getHourOfDay());
                    recurringAlarm.setMinuteOfHour(getMinuteOfHour());
                    recurringAlarm.setSnoozeTime(snoozeMinutes);
                    recurringAlarm.setUrl(url);
                    // A url alarm, scheduled daily below on the checked days.
                    recurringAlarm.setAlarmType("URL");
                    recurringAlarm.setRepeat(true);
                    recurringAlarm.setRepeatInterval("DAILY");

                    RecurringAlarmSqlHelper helper = new RecurringAlarmSqlHelper(getApplicationContext());

                    // The inserted row id doubles as the pending intent request code
                    long insertId = helper.insertRecurringAlarm(recurringAlarm);
                    // Narrowed to int because request codes are ints; -1 is treated below as a
                    // failed insert.
                    int alarmId = (int) insertId;

                    System.out.println("ALARM ID AFTER INSERT ATTEMPT :" + alarmId);
                    // Scheduling happens only after the row is saved, so each scheduled alarm has
                    // a stored id.
                    if (alarmId != -1) {
                        SimpleDateFormat sdf = new SimpleDateFormat("ddd");
                        System.out.println(" OUT OF LOOP: " + datePickerCal.getTime());
                        // This joins the picked date (today if none was picked) with the chosen
                        // hour and minute, on the minute. A moment already past moves on a day at
                        // a time to its next occurrence.
                        datePickerCal.set(Calendar.HOUR_OF_DAY, getHourOfDay());
                        datePickerCal.set(Calendar.MINUTE, getMinuteOfHour());
                        Util.moveToNextOccurrence(datePickerCal);

                        Toast.makeText(getApplicationContext(), "SET FOR " + datePickerCal.getTime(), Toast.LENGTH_LONG).show();
                        System.out.println("FINAL RESULT FOR ALARM : " + datePickerCal.getTime());

                        Intent receiverIntent = new Intent(getApplicationContext(), RecurringAlarmReceiver.class);




                        // Each setting goes along as an extra so the broadcast carries the full
                        // alarm; alarm_millis is the first trigger time worked out above.
                        receiverIntent.putExtra("url", url);
                        receiverIntent.putExtra("hour", getHourOfDay());
                        receiverIntent.putExtra("minute", getMinuteOfHour());
                        receiverIntent.putExtra("day_num", dayNum);
                        receiverIntent.putExtra("day_str", getDaysChecked());
                        receiverIntent.putExtra("limit", dlLimit);
                        receiverIntent.putExtra("alarm_id", alarmId);
                        receiverIntent.putExtra("snooze_minutes", snoozeMinutes);
                        receiverIntent.putExtra("alarm_type", "URL");
                        receiverIntent.putExtra("repeat", true);
                        receiverIntent.putExtra("alarm_millis", datePickerCal.getTimeInMillis());
                        long alarmMillis = receiverIntent.getLongExtra("alarm_millis", 0);


                        // Using alarmId as the request code keeps each saved alarm's PendingIntent
                        // distinct; FLAG_UPDATE_CURRENT replaces the extras if one with that code
                        // already exists.
                        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), alarmId, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // v is the create button, so its own label changes to show the scheduled
                        // time.
                        TextView tv = (TextView) v;
                        tv.setText("SET FOR: " + new Date(alarmMillis));
                        System.out.println("ALARM ID FOR PENDING INTENT  : " + alarmId);


                        // Repeats every 24 hours from the first trigger, e.g. first at 07:30 and
                        // then each day at 07:30, whichever weekdays were ticked; the ticked days
                        // go only in the day_str extra.
                        am.setRepeating(AlarmManager.RTC_WAKEUP, alarmMillis, AlarmManager.INTERVAL_DAY, pi);

                    } else {
                        System.out.println("ALARM WAS NOT INSERTED CORRECTLY");
                    }

                }

            }
        });

    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public void setHourOfDay(int hourOfDay) {
        this.hourOfDay = hourOfDay;
    }

    public int getMinuteOfHour() {
        return minuteOfHour;
    }

    public void setMinuteOfHour(int minuteOfHour) {
        this.minuteOfHour = minuteOfHour;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.hourOfDay = hourOfDay;
        this.minuteOfHour = minute;
        Button timePickerDialogButton = (Button) findViewById(R.id.time_picker_button);
        timePickerDialogButton.setText("HOUR: " + hourOfDay + " | MIN: " + minute);
    }

    /**
     * Builds a comma-separated list of ticked weekdays in Monday-to-Sunday order. With Monday and
     * Friday ticked the loop gives "MONDAY,FRIDAY," and the regex strips the final comma,
     * returning "MONDAY,FRIDAY"; with none ticked it returns an empty string. The boxes are read
     * on every call, so the result reflects their current state.
     */
    public String getDaysChecked() {
        String daysCsv = "";
        List<String> daysChecked = new ArrayList<>();

        CheckBox monday = (CheckBox) findViewById(R.id.recurring_monday_check);
        CheckBox tuesday = (CheckBox) findViewById(R.id.recurring_tuesday_check);
        CheckBox wednesday = (CheckBox) findViewById(R.id.recurring_wednesday_check);
        CheckBox thursday = (CheckBox) findViewById(R.id.recurring_thursday_check);
        CheckBox friday = (CheckBox) findViewById(R.id.recurring_friday_check);
        CheckBox saturday = (CheckBox) findViewById(R.id.recurring_saturday_check);
        CheckBox sunday = (CheckBox) findViewById(R.id.recurring_sunday_check);


        if (monday.isChecked()) {
            daysChecked.add("MONDAY");
        }
        if (tuesday.isChecked()) {
            daysChecked.add("TUESDAY");
        }
        if (wednesday.isChecked()) {
            daysChecked.add("WEDNESDAY");
        }
        if (thursday.isChecked()) {
            daysChecked.add("THURSDAY");
        }
        if (friday.isChecked()) {
            daysChecked.add("FRIDAY");
        }
        if (saturday.isChecked()) {
            daysChecked.add("SATURDAY");
        }
        if (sunday.isChecked()) {
            daysChecked.add("SUNDAY");
        }

        for (String day : daysChecked) {
            daysCsv += day + ",";
        }
        daysCsv = daysCsv.replaceAll(",$", "");
        return daysCsv;

    }

    /**
     * The View parameter matches the signature Android uses for click handlers named in layout
     * XML.
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerDialogFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }


    /**
     * Date dialog whose result goes into the shared static calendar, leaving its hour and minute
     * for the create button to set.
     */
    public static class DatePickerDialogFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            datePickerCal.set(Calendar.YEAR, year);
            datePickerCal.set(Calendar.MONTH, month);
            datePickerCal.set(Calendar.DAY_OF_MONTH, day);
        }
    }

}
