/*
 * Screen for creating and listing playlists, with the options menu inherited from Options. The
 * button stores the typed text as a new playlist through PlaylistSqlHelper and then recreates the
 * activity. Recreating reruns onCreate, so the list is reloaded from the database and shows the
 * new entry. The list view is filled by a PlaylistAdapter over the playlists read at creation
 * time.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.adapter.PlaylistAdapter;
import com.brivenor.mp3_website_scanner_alarm.model.Playlist;
import com.brivenor.mp3_website_scanner_alarm.sqlite.PlaylistSqlHelper;

import java.util.ArrayList;

public class PlayListActivity extends Options {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_list);
        TextView view =(TextView) findViewById(R.id.new_playlist_text_header);

        final EditText playlistText = (EditText) findViewById(R.id.new_playlist_text);
        Button playlistNewBtn = (Button) findViewById(R.id.new_playlist_button);
        playlistNewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever is typed, including an empty string, is passed unchanged to
                // insertPlaylist.
                String playlistUserStr = playlistText.getText().toString();
                Toast.makeText(getApplicationContext(), "New Playlist : " + playlistUserStr, Toast.LENGTH_SHORT).show();
                new PlaylistSqlHelper(getApplicationContext()).insertPlaylist(playlistUserStr);
                // Rebuilding the activity is how the list refreshes; the adapter is never updated
                // in place.
                recreate();
            }
        });

        ListView playlistView = (ListView) findViewById(R.id.playlist_view);
        PlaylistSqlHelper playlistSqlHelper = new PlaylistSqlHelper(this.getApplicationContext());
        ArrayList<Playlist> playlists = playlistSqlHelper.getPlaylists();
        for(Playlist p : playlists){
        }
        // The adapter gets the full list read just above; rows added later appear only after the
        // next recreate.
        PlaylistAdapter adapter = new PlaylistAdapter(getApplicationContext(),playlists);
        playlistView.setAdapter(adapter);
    }
}
