/*
 * Lists recently played mp3s. The rows come from Mp3SqlHelper's recently-played query and are
 * shown through the same Mp3Adapter the playlist screen uses.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.os.Bundle;
import android.widget.ListView;

import com.brivenor.mp3_website_scanner_alarm.adapter.Mp3Adapter;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;

import java.util.ArrayList;

public class RecentlyPlayedActivity extends Options{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recently_plated);
		
		ListView lv = (ListView) findViewById(R.id.recently_played_listview);
		
		Mp3SqlHelper mp3Help = new Mp3SqlHelper(getApplicationContext());
		ArrayList<Mp3> mp3s = mp3Help.getMp3ListByRecentlyPlayed();
		
		// Unlike the playlist screen, no delete mode, playlist id or hide flag is set, so the
		// adapter runs with its defaults.
		Mp3Adapter mp3Adapter = new Mp3Adapter(this, mp3s);
		lv.setAdapter(mp3Adapter);
	}
	

}
