/*
 * Shows the current alarms from AlarmSqlHelper in a list on the activity_alarm screen, or a
 * message in the list's place when there are none.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.adapter.AlarmAdapter;
import com.brivenor.mp3_website_scanner_alarm.model.Alarm;
import com.brivenor.mp3_website_scanner_alarm.sqlite.AlarmSqlHelper;

import java.util.ArrayList;

public class AlarmActivity extends Options {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		ListView lv = (ListView) findViewById(R.id.alarms_listview);
		ArrayList<Alarm> alarms = new AlarmSqlHelper(getApplicationContext()).getCurrentAlarms();
		// An empty result leaves the ListView with no adapter, so the zero_msg text is the only
		// thing the screen shows.
		if(alarms.size() > 0){
			AlarmAdapter alarmAdapter = new AlarmAdapter(getApplicationContext(), alarms );
			lv.setAdapter(alarmAdapter);
		} else {
			TextView zeroMsg = (TextView) findViewById(R.id.zero_msg);
			zeroMsg.setText(getResources().getString(R.string.zero_msg_alarms));
		}
	}
	
	
}
