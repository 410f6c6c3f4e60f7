/*
 * Lists playlists through an ArrayAdapter whose rows behave in one of two ways, chosen by the mode
 * field. With mode null, a row's button opens PlayPlaylistActivity for that playlist, and its
 * delete button removes the playlist from the list and the database. After setToAdd, the button
 * instead adds an mp3, described by the playlist's extras bundle, to that playlist, and the delete
 * button is taken out of the row.
 */
package com.brivenor.mp3_website_scanner_alarm.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.PlayPlaylistActivity;
import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.model.Playlist;
import com.brivenor.mp3_website_scanner_alarm.model.PlaylistItem;
import com.brivenor.mp3_website_scanner_alarm.sqlite.PlaylistItemSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.PlaylistSqlHelper;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<Playlist> {

    /**
     * null means browse mode; "add", set by setToAdd, is the only other value assigned here, and
     * nothing here sets it back to null.
     */
    public String mode = null;

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists) {
        super(context, 0, playlists);
    }

    public void setToAdd() {
        this.mode = "add";
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Playlist playlist = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflates only when no recycled row is passed in; the child views are looked up again
            // on each call either way.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.playlist_item, parent, false);
        }
        // Lookup view for data population
        final TextView title = (TextView) convertView.findViewById(R.id.playlist_title);

        title.setText(playlist.getTitle());

        final Button viewPlaylistButton = (Button)convertView.findViewById(R.id.view_playlist_button);

        if(this.mode != null) {

            if(this.mode.equals("add")) {
                //add it
                viewPlaylistButton.setText("add to "+playlist.getTitle());
                viewPlaylistButton.setGravity(Gravity.RIGHT);

                //remove the delete button in add mode
                LinearLayout delParent = (LinearLayout)convertView.findViewById(R.id.playist_parent);
                ImageButton delImgBtn = (ImageButton) convertView.findViewById(R.id.delete_playlist_button);

                // The delete button is detached from its parent layout rather than hidden.
                delParent.removeView(delImgBtn);

                viewPlaylistButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlaylistItem playlistItem = new PlaylistItem();
                        playlistItem.setPlaylistTitle(playlist.getTitle());

                        // The extras bundle must carry mp3_filename and mp3_id; without a bundle
                        // only an error toast is shown and nothing is stored.
                        if(playlist.getExtras() != null) {
                            Bundle extras = playlist.getExtras();

                            String fileName = extras.getString("mp3_filename");
                            int mp3Id = extras.getInt("mp3_id");
                            playlistItem.setMp3Id(mp3Id);
                            playlistItem.setFileName(fileName);
                            playlistItem.setPlaylistId(playlist.getId());

                            PlaylistItemSqlHelper playlistItemSqlHelper = new PlaylistItemSqlHelper(getContext());

                            // Duplicates are checked by filename within this playlist id, so one
                            // file can be in several playlists but only once in each.
                            if(playlistItemSqlHelper.fileExistsInPlaylist(fileName, playlist.getId())) {
                                Toast.makeText(getContext(), "File already exists in "+playlist.getTitle(), Toast.LENGTH_SHORT).show();
                            } else {
                                // Whatever message the insert returns is shown to the user as is.
                                String msg = playlistItemSqlHelper.insertSongToPlayList(playlistItem);
                                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getContext(), "Something went wrong( extra details not sent to playlist)", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }

        } else {

            viewPlaylistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //view playlist, that was selected

                    //start new activity
                    Intent startPlayIntent = new Intent(getContext(), PlayPlaylistActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start even when getContext() is not
                    // an Activity context.
                    startPlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Bundle info = new Bundle();
                    // The new activity receives only the playlist id, under the key playlist_id.
                    info.putInt("playlist_id", playlist.getId());

                    startPlayIntent.putExtras(info);

                    getContext().startActivity(startPlayIntent);
                }
            });

        }


        if(this.mode == null) {
            // delete it
            ImageButton delButton = (ImageButton) convertView.findViewById(R.id.delete_playlist_button);

            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the row from the adapter first; ArrayAdapter notifies the list by
                    // default, so the row leaves the screen before the database call.
                    remove(getItem(position));

                    //removed from screen, now do it for reals in db
                    PlaylistSqlHelper ph = new PlaylistSqlHelper(getContext());

                    // A playlist with an id of 0 or less is only dropped from the list, with no
                    // database delete.
                    if (playlist.getId() > 0) {
                        ph.deletePlaylist(playlist.getId());
                    }
                }
            });
        }
        // Return the completed view to render on screen
        return convertView;
    }
}
