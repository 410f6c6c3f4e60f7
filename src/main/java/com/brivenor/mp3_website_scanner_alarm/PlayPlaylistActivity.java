/*
 * Shows the songs of one playlist, chosen by the "playlist_id" extra, and passes that id on to the
 * alarm screen. The id is read once in onCreate. When it is nonzero, that playlist's mp3 rows fill
 * the list through an Mp3Adapter, and the playlist's title fills the header. The snooze button's
 * listener captures the same id and starts SetAlarm with it under the same key.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.adapter.Mp3Adapter;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.Playlist;
import com.brivenor.mp3_website_scanner_alarm.sqlite.PlaylistItemSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.PlaylistSqlHelper;

import java.util.ArrayList;

public class PlayPlaylistActivity extends Options{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_playlist);
		
		Intent intent = getIntent();
		// A missing extra yields 0. The code treats 0 as no playlist: the list and header stay
		// unfilled, but the snooze button is still wired and passes 0 on.
		final int playlistId = intent.getIntExtra("playlist_id", 0);
		
		TextView header = (TextView) findViewById(R.id.header_playlist_title);
		
		getResources().getString(R.string.click_count_key);
		
		if(playlistId != 0){
		ListView plLv = (ListView) findViewById(R.id.playlist_items_listview);

		PlaylistItemSqlHelper playlistItems = new PlaylistItemSqlHelper(getApplicationContext());
		ArrayList<Mp3> mp3s = playlistItems.getMp3ListByPlaylistId(playlistId, getApplicationContext());
		Mp3Adapter adapter = new Mp3Adapter(this, mp3s);
		// The adapter gets the delete mode, the playlist id and the hide flag before it is
		// attached, so it is fully configured from the first row it draws.
		adapter.setDeleteMode("delete_from_playlist_only");
		adapter.setPlaylistId(playlistId);
		adapter.setHideAddToPlaylist(true);
		plLv.setAdapter(adapter);
		
		PlaylistSqlHelper sqlh = new PlaylistSqlHelper(getApplicationContext());
		Playlist playlist = sqlh.getPlayListById(playlistId);
		if(playlist != null){
		String name = playlist.getTitle();
		header.setText(name);
		}else{
			// Reached when no playlist row matches the id; the header then keeps its text from the
			// layout.
			Toast.makeText(getApplicationContext(), "playlist was null", Toast.LENGTH_SHORT).show();
		}
		
		}
		
		Button snoozePlay = (Button) findViewById(R.id.snooze_playlist_button);
		
		snoozePlay.setOnClickListener(new View.OnClickListener(){


@Override
public void onClick(View v) {
	final Intent setAlarmIntent = new Intent(getApplicationContext(), SetAlarm.class);
	Bundle bundle = new Bundle();
	// SetAlarm reads this key with a default of 0. A nonzero value there selects scheduling every
	// mp3 of the playlist back to back.
	bundle.putInt("playlist_id", playlistId);
	setAlarmIntent.putExtras(bundle);
	startActivity(setAlarmIntent);
	
}
			
		});
	
}

}
