/*
 * Shows a list of Mp3 entries; each row holds its source URL, size, short file name or alias,
 * download date and a toolbar menu. The menu sets a recurring alarm, deletes the file and its
 * database row, or plays the file. When the file is absent, playing starts DownloadMp3, and on
 * success the entry is swapped for the stored row and its menu reopened. getView reassigns the
 * shared fields on every bind, so these fields describe whichever row was bound last. Click
 * handlers take per-row data from captured final locals.
 */
package com.brivenor.mp3_website_scanner_alarm.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.RadarView;
import com.brivenor.mp3_website_scanner_alarm.async.DownloadMp3;
import com.brivenor.mp3_website_scanner_alarm.fragment.FragmentMediaPlayer;
import com.brivenor.mp3_website_scanner_alarm.fragment.SetRecurringAlarmFragment;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.PlaylistItemSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mp3Adapter extends ArrayAdapter<Mp3> {
    private Url sourceUrlObj;
    private File file;
    /**
     * Recreated on every getView call. Click handlers read this field at click time, so they use
     * the helper assigned last, built from the same context.
     */
    private Mp3SqlHelper mp3Help;
    private PlaylistItemSqlHelper playlistSQLHelper;
    private Toolbar mp3ItemToolbar;
    private FragmentManager fragmentManager;
    /**
     * Reset to null on each bind; it is set only when a row's play action starts a download.
     */
    private RadarView radarView;
    private static final String TAG = Mp3Adapter.class.getName();
    /**
     * Null until setDeleteMode is called.
     */
    private String deleteMode = null;
    private int playlistId;
    private boolean hideAddToPlaylist;
    private boolean hideDelete;
    /**
     * The same list object passed to the superclass. The download callback edits it in place by
     * index, so it has to remain the adapter's backing list.
     */
    private List<Mp3> mp3List;

    public Mp3Adapter(Context context, List<Mp3> mp3s) {
        super(context, 0, mp3s);
        this.mp3List = mp3s;
    }

     
    @Override
 public View getView(int position, View convertView, final ViewGroup parent) {
        // Get the data item for this position
        final Mp3 mp3 = getItem(position);

        mp3Help = new Mp3SqlHelper(getContext());
        playlistSQLHelper = new PlaylistItemSqlHelper(getContext());
        final int posFinal = position;
     // Check if an existing view is being reused, otherwise inflate the view
        final String mp3UrlSource = mp3.getUrl();
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.mp3_item, parent, false);
        }
        // The context must be a support FragmentActivity; any other context makes this cast throw
        // ClassCastException.
        fragmentManager = ((android.support.v4.app.FragmentActivity) getContext()).getSupportFragmentManager();
        sourceUrlObj = new UrlSqlHelper(getContext()).getUrlObjByUrl(mp3.getUrl());

        mp3.isSnoozeFlag();

        final View conViewFinal = convertView;

        TextView originalUrl = (TextView) convertView.findViewById(R.id.original_url);

        if(mp3.getUrl() != null) {
            originalUrl.setText(mp3.getUrl());
        }
        final int mp3Id = mp3.getMp3Id();

        // Integer division truncates, so 1,572,864 bytes gives 1 MB. Anything below 1,048,576
        // bytes gives 0, which shows an empty label.
        long megabytes = mp3.getFileLength() / 1024 / 1024;
        TextView fileLengthTextView = (TextView) conViewFinal.findViewById(R.id.mp3_item_file_length);
        if(megabytes > 0) {
            fileLengthTextView.setText(megabytes + " MB");
        }else{
            fileLengthTextView.setText("");
        }
        TextView filenameTextView = (TextView) conViewFinal.findViewById(R.id.mp3_filename);
        String fileName = mp3.getFileName();
        Log.d(TAG, "FILE NAME OF mp3: " + fileName);
        if(fileName != null) {
            // Takes the last path segment, so "/sdcard/mp3s/track.mp3" gives "track.mp3".
            String fileNameShort = fileName.split("/")[fileName.split("/").length - 1];
            Log.d(TAG, "Setting filename text to : " + fileNameShort);
            filenameTextView.setText(fileNameShort);
            // Aliases are only looked up for entries with a stored id, where -1 marks an entry
            // with no database row. A non-empty alias is shown on its own line above the short
            // name.
            if (mp3Id != -1) {
                String alias = mp3Help.getAlias(fileName);
                if (alias.length() > 0) {
                    filenameTextView.setText("ALIAS: " + alias + "\n" + fileNameShort);
                }
            }
        }

        TextView dateView = (TextView) conViewFinal.findViewById(R.id.mp3_date);
        // Shows a placeholder when no download date is recorded.
        dateView.setText(mp3.getInsertDate() != null ? "Download Date: " + mp3.getInsertDate() : "** / ** / ****");

        mp3ItemToolbar = (Toolbar) conViewFinal.findViewById(R.id.mp3_item_toolbar);
        // Clearing first keeps a recycled toolbar from gaining a second copy of every menu item.
        mp3ItemToolbar.getMenu().clear();
        mp3ItemToolbar.inflateMenu(R.menu.mp3_item_menu);

        radarView = null;

        file = new File(mp3.getFileName());

        // Relies on the order of items in mp3_item_menu. While no file exists on disk, the first
        // item is retitled "Download" and the second and third are hidden.
        if (!file.exists()) {

            mp3ItemToolbar.getMenu().getItem(0).setTitle("Download");
            mp3ItemToolbar.getMenu().getItem(1).setVisible(false);
            mp3ItemToolbar.getMenu().getItem(2).setVisible(false);

        }
        // A one-shot flag set after a download succeeds: the overflow menu opens on the next bind,
        // and clearing the flag stops later rebinds from reopening it.
        if (mp3.isOpenMenu()) {
            mp3ItemToolbar.showOverflowMenu();
            mp3.setOpenMenu(false);
        }
        mp3ItemToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
 public boolean onMenuItemClick(MenuItem item) {
                // Returning true tells the toolbar the click was handled; unknown item ids fall
                // through to false.
                boolean retVal = true;
                switch (item.getItemId()) {
                    case R.id.mp3_item_option_set_alarm:
                        SetRecurringAlarmFragment setRecurringAlarmFragment = SetRecurringAlarmFragment.newInstance("", mp3Id);
                        // Swaps the main content for the alarm screen and keeps it on the back
                        // stack under "home", so Back returns to this list.
                        fragmentManager.beginTransaction().replace(R.id.content_frame, setRecurringAlarmFragment).addToBackStack("home").commit();
                        break;
                    case R.id.mp3_item_option_delete_mp3:
                        File mp3File = new File(mp3.getFileName());

                        // The result of the file delete is ignored. The database row and the list
                        // item are removed either way, and the list item is found by the position
                        // captured at bind time.
                        mp3File.delete();
                        mp3Help.deleteFile(mp3Id);

                        Mp3Adapter.this.remove(Mp3Adapter.this.getItem(posFinal));
                        notifyDataSetChanged();
                        break;
                    case R.id.mp3_item_option_play_mp3:
                        File file = new File(mp3.getFileName());
                        if (file.exists()) {
                            // Playing needs both the file on disk and a stored row found by file
                            // name. With no row (-1), nothing happens.
                            int mp3Id = mp3Help.getMp3IdByFilename(mp3.getFileName());
                            Log.d(TAG, "Filename: " + mp3.getFileName());
                            if (mp3Id != -1) {
                                // The media player frame is outside the list, so it is found from
                                // the root view and made visible before the player fragment is
                                // placed in it.
                                parent.getRootView().findViewById(R.id.media_player_frame).setVisibility(View.VISIBLE);
                                FragmentMediaPlayer mediaPLayerFragment = FragmentMediaPlayer.newInstance(mp3.getFileName(), "play_right_away");
                                fragmentManager.beginTransaction().replace(R.id.media_player_frame, mediaPLayerFragment).commit();
                            }
                        } else {
                            // With no local file, the radar animation is shown in this row while
                            // the download runs.
                            radarView = (RadarView) conViewFinal.findViewById(R.id.mp3_item_radar);
                            conViewFinal.findViewById(R.id.radio_wrapper).setVisibility(View.VISIBLE);
                            radarView.setShowCircles(true);
                            radarView.getParent();
                            radarView.startAnimation();

                            Pattern mp3EndPattern = Pattern.compile("mp3");
                            Matcher mp3EndMatcher = mp3EndPattern.matcher(mp3.getSourceUri());
                            if (mp3EndMatcher.find()) {
                                Toast.makeText(getContext(), "Downloading mp3 file.", Toast.LENGTH_SHORT).show();
                                DownloadMp3 dmp3 = new DownloadMp3(getContext());
                                // DownloadMp3 receives the Url record stored for this entry's page
                                // URL.
                                dmp3.setSourceUrl(new UrlSqlHelper(getContext()).getUrlObjByUrl(mp3UrlSource));
                                dmp3.setDownloadSuccessCallback(new DownloadMp3.DownloadSuccessCallback() {
                                    @Override
 public void success(String fileName) {
                                        // Looks the radar up again from the row view captured at
                                        // bind time, because the shared radarView field is reset
                                        // by later binds.
                                        RadarView radarView = ((RadarView) conViewFinal.findViewById(R.id.mp3_item_radar));

                                        radarView.stopAnimation();
                                        conViewFinal.findViewById(R.id.radio_wrapper).setVisibility(View.GONE);
                                        Log.d(TAG, "Success in dl, opening menu");
                                        Log.d(TAG, "file name from dl success: " + fileName);
                                        Mp3 downloadedMp3 = mp3Help.getMp3ByFileName(fileName);
                                        // A refused or failed download hands back an empty
                                        // name and stores no row: the entry stays as it was.
                                        if (downloadedMp3 == null) {
                                            return;
                                        }
                                        downloadedMp3.setOpenMenu(true);
                                        // Replaces this row's entry, wherever earlier deletions
                                        // moved it; notifyDataSetChanged then rebinds the rows.
                                        mp3List.set(mp3List.indexOf(mp3), downloadedMp3);
                                        Mp3Adapter.this.notifyDataSetChanged();
                                    }
                                });
                                dmp3.execute(mp3.getSourceUri());
                            } else {
                                // A source without "mp3" in it stops the animation and hides the
                                // radar without downloading.
                                System.out.println("File was not mp3");
                                radarView.stopAnimation();
                                conViewFinal.findViewById(R.id.radio_wrapper).setVisibility(View.GONE);
                            }
                        }
                        break;
                    default:
                        retVal = false;
                }
                return retVal;
            }
        });
        return convertView;
    }

    public boolean getHideAddToPlaylist() {
        return hideAddToPlaylist;
    }

    public void setHideAddToPlaylist(boolean hideAddToPlaylist) {
        this.hideAddToPlaylist = hideAddToPlaylist;
    }

    public String getDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(String deleteMode) {
        this.deleteMode = deleteMode;
    }

    /**
     * Holds 0 until setPlaylistId is called.
     */
    public int getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }
}
