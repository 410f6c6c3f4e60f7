/*
 * Lists scheduled alarms, one row per Alarm, with the alarm's short file name, its trigger time
 * and a button that cancels it. The constructor creates an InterstitialLoader and calls
 * loadInterstitialAd up front, and attemptToShowAd is called after each cancellation. A
 * cancellation undoes the alarm in order: the AlarmManager broadcast, the adapter's list entry,
 * then the AlarmSqlHelper rows for that mp3 id.
 */
package com.brivenor.mp3_website_scanner_alarm.adapter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.model.Alarm;
import com.brivenor.mp3_website_scanner_alarm.receiver.AlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.sqlite.AlarmSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.util.InterstitialLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlarmAdapter extends ArrayAdapter<Alarm> {
    Context context;
    public InterstitialLoader adLoader;

    public AlarmAdapter(Context context, ArrayList<Alarm> alarms) {
        super(context, 0, alarms);
        this.context = context;
        adLoader = new InterstitialLoader(getContext());
        adLoader.loadInterstitialAd();
    }

     
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Alarm alarm = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final int fPostion = position;
        // A recycled row is reused as it is, because every field below is overwritten on each
        // call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.alarm_item, parent, false);
        }

        // Alternating stripes: positions 0, 2 and 4 get light_gray, and 1, 3 and 5 get white. The
        // colour is set on every call because a recycled view keeps its old one.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.light_gray));
        } else {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        }

        TextView fileTextView = (TextView) convertView.findViewById(R.id.filename);

        // Keeps only the text after the last slash, so "/sdcard/Music/song.mp3" shows as
        // "song.mp3". A name without slashes is shown whole.
        fileTextView.setText(alarm.getFileName().split("/")[alarm.getFileName().split("/").length - 1]);
        long millis = alarm.getAlarmTimeMilli();

        // Uses a twelve-hour clock with an AM/PM marker and leaves out the year.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM/dd hh:mm a ");
        String humanDate = sdf.format(new Date(millis));
        TextView dateText = (TextView) convertView.findViewById(R.id.alarm_time);
        dateText.setText(humanDate);

        Button cancelAlarmButton = (Button) convertView.findViewById(R.id.cancel_mp3_alarm_button);

        cancelAlarmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int mp3Id = alarm.getMp3Id();
                Intent intent = new Intent(getContext(),
                        AlarmReceiver.class);
                // AlarmManager.cancel only removes an alarm whose PendingIntent matches this one:
                // the same request code (the mp3 id) and an Intent aimed at AlarmReceiver.
                PendingIntent pi = PendingIntent.getBroadcast(getContext(), mp3Id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) getContext().getSystemService(
                        Context.ALARM_SERVICE);
                am.cancel(pi);
                // Removes the item at the position captured when this row was bound.
                AlarmAdapter.this.remove(AlarmAdapter.this.getItem(fPostion));
                new AlarmSqlHelper(getContext()).deleteByMp3Id(mp3Id);
                notifyDataSetChanged();
                adLoader.attemptToShowAd();
            }
        });
        return convertView;
    }
}
