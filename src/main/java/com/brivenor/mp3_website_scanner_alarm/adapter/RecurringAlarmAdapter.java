/*
 * Renders each recurring alarm as a list row showing its url, alarm type and time in a digital
 * font, plus read-only day checkboxes for repeating alarms. The cancel button removes an alarm in
 * three places. It cancels the matching PendingIntent in AlarmManager, removes the item from the
 * adapter, and deletes the database row by the alarm's id. Every call builds a new row view, so no
 * state is carried between rows.
 */
package com.brivenor.mp3_website_scanner_alarm.adapter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.model.RecurringAlarm;
import com.brivenor.mp3_website_scanner_alarm.receiver.RecurringAlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.sqlite.RecurringAlarmSqlHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecurringAlarmAdapter extends ArrayAdapter<RecurringAlarm> {

    /**
     * Twelve-hour clock with an AM/PM marker: hour 14 and minute 5 render as 02:05 PM.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    private Context context;

    public RecurringAlarmAdapter(Context context, ArrayList<RecurringAlarm> recurringAlarms) {
        super(context, 0, recurringAlarms);

        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position

        final RecurringAlarm alarm = getItem(position);
        // The alarm id serves both as the PendingIntent request code and as the database key when
        // the alarm is cancelled.
        final int alarmId = alarm.getId();
        // Position captured at bind time, so the cancel listener can find this row's item later.
        final int fPostion = position;

        // Always inflate a fresh view
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.recurring_alarm_item, parent, false);
        // Lookup view for data population
        //setup objects

        TextView urlTextView = (TextView)convertView.findViewById(R.id.ra_url);
        urlTextView.setText(alarm.getUrl());

        TextView alarmTypeTextView = (TextView)convertView.findViewById(R.id.alarm_type_text);
        alarmTypeTextView.setText("Alarm Type: "+alarm.getAlarmType());

        LinearLayout checkBoxesLayout = (LinearLayout)convertView.findViewById(R.id.alarm_repeating_checkboxed);
        // Non-repeating alarms hide the day checkboxes completely.
        if(alarm.isRepeat()) {
            checkBoxesLayout.setVisibility(View.VISIBLE);
        } else {
            checkBoxesLayout.setVisibility(View.GONE);
        }

        TextView infoTextView = (TextView)convertView.findViewById(R.id.ra_time);

        // Only hour and minute are set; the calendar keeps today's date, which the time-only
        // format drops.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, alarm.getHourOfDay());
        cal.set(Calendar.MINUTE, alarm.getMinuteOfHour());

        //set font
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/digital.ttf");
        // The font asset is loaded again each time a row is bound.
        infoTextView.setTypeface(typeFace);


        infoTextView.setText(timeFormat.format(cal.getTime()));


        //set check marks
        List<String> daysList = new ArrayList<>();
        // Day names are split on commas and matched exactly: "MONDAY,FRIDAY" ticks Monday and
        // Friday, but a space after a comma or lowercase names would match no box.
        for(String day : alarm.getDayName().split(",")) {
            daysList.add(day);
        }

        CheckBox mondayCheck = (CheckBox)convertView.findViewById(R.id.recurring_selected_monday_check);
        if(daysList.contains("MONDAY")) {
            mondayCheck.setChecked(true);
        }

        // Every day box is disabled, so the row only displays the chosen days and cannot change
        // them.
        mondayCheck.setEnabled(false);
        CheckBox tuesCheck = (CheckBox)convertView.findViewById(R.id.recurring_selected_tuesday_check);
        if(daysList.contains("TUESDAY")) {
            tuesCheck.setChecked(true);
        }
        tuesCheck.setEnabled(false);
        CheckBox wedCheck = (CheckBox)convertView.findViewById(R.id.recurring_selected_wednesday_check);
        if(daysList.contains("WEDNESDAY")) {
            wedCheck.setChecked(true);
        }
        wedCheck.setEnabled(false);
        CheckBox thursCheck = (CheckBox)convertView.findViewById(R.id.recurring_selected_thursday_check);
        if(daysList.contains("THURSDAY")) {
            thursCheck.setChecked(true);
        }
        thursCheck.setEnabled(false);
        CheckBox fridayCheck = (CheckBox)convertView.findViewById(R.id.recurring_selected_friday_check);
        if(daysList.contains("FRIDAY")) {
            fridayCheck.setChecked(true);
        }
        fridayCheck.setEnabled(false);
        CheckBox satCheck = (CheckBox)convertView.findViewById(R.id.recurring_selected_saturday_check);
        if(daysList.contains("SATURDAY")) {
            satCheck.setChecked(true);
        }
        satCheck.setEnabled(false);
        CheckBox sundayCheck = (CheckBox)convertView.findViewById(R.id.recurring_selected_sunday_check);
        if(daysList.contains("SUNDAY")) {
            sundayCheck.setChecked(true);
        }
        sundayCheck.setEnabled(false);

        ImageButton cancelAlarmButton = (ImageButton)convertView.findViewById(R.id.cancel_recurring_alarm_button);

        cancelAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //cancel this alarm
                final int id = alarmId;
                final Intent intent = new Intent(getContext(), RecurringAlarmReceiver.class);
                // AlarmManager.cancel removes only an alarm whose PendingIntent matches this one,
                // meaning the same request code (the alarm id) and an equal intent for
                // RecurringAlarmReceiver; extras play no part in that match.
                final PendingIntent pi = PendingIntent.getBroadcast(getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                final AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi);

                //also from the db
                RecurringAlarmAdapter.this.remove(RecurringAlarmAdapter.this.getItem(fPostion));

                RecurringAlarmSqlHelper ah = new RecurringAlarmSqlHelper(RecurringAlarmAdapter.this.getContext());

                // Deletes the stored alarm by the same id that was used as the request code above.
                ah.deleteById(id);

                RecurringAlarmAdapter.this.notifyDataSetChanged();



            }
        });

        return convertView;
    }
}
