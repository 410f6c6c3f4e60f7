/*
 * Shows the stored recurring alarms, or a message explaining how to create one when there are
 * none. The rows come from a single query in onCreate, and one text view serves as either the
 * count heading or the empty-state message.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.adapter.RecurringAlarmAdapter;
import com.brivenor.mp3_website_scanner_alarm.model.RecurringAlarm;
import com.brivenor.mp3_website_scanner_alarm.sqlite.RecurringAlarmSqlHelper;

import java.util.ArrayList;

public class RecurringAlarmActivity extends Options {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recurring_alarm);
		
		TextView zeroMsg = (TextView) findViewById(R.id.zero_msg);
		
		ListView lv = (ListView) findViewById(R.id.recurring_alarms_listview);
		
		ArrayList<RecurringAlarm> alarmList;
		alarmList = new RecurringAlarmSqlHelper(getApplicationContext())
		.getCurrentRecurrringAlarms();
		
		// With three alarms the text reads "3 Recurring Alarms" and the adapter fills the list.
		// With zero, the list gets no adapter and stays empty.
		if(alarmList.size()>0){
			zeroMsg.setText(alarmList.size() + " Recurring Alarms");
			RecurringAlarmAdapter alarmAdapter = new RecurringAlarmAdapter(getApplicationContext(), alarmList);
			lv.setAdapter(alarmAdapter);
		}else{
			zeroMsg.setText("You do not have any recurring alarms. To set one, go to the 'manage urls' menu item to add one to an existing url");
		}
}
}
