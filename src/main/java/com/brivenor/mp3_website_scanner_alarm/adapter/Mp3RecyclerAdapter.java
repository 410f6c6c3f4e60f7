/*
 * Shows mp3 records in a RecyclerView, each row with a toolbar menu to play, download, set an
 * alarm for or delete the track. onBindViewHolder fills the row from the Mp3 model and database
 * lookups, then sets the menu's state from whether the file exists on disk. A click does one of
 * four things: it opens FragmentMediaPlayer in the activity's media player frame, starts a
 * DownloadMp3 task whose success callback swaps in the stored record and reopens the menu, pushes
 * SetRecurringAlarmFragment, or deletes the file, its row and the list entry. The list given to
 * the constructor is the adapter's backing store, and these actions change it in place.
 */
package com.brivenor.mp3_website_scanner_alarm.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.util.Util;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mp3RecyclerAdapter extends RecyclerView.Adapter<Mp3RecyclerAdapter.ViewHolder> {

    /**
     * Backing list shared with the caller; the set and remove calls below change it directly, so
     * positions shift after a delete.
     */
    private List<Mp3> mp3List;
    private Context context;
    private FragmentManager fragmentManager;
    private Url sourceUrlObj;
    /**
     * Replaced on every bind, and the click listeners read this field when they run, so they use
     * the helper created by the latest bind.
     */
    private Mp3SqlHelper mp3Help;

    private static final String TAG = Mp3RecyclerAdapter.class.getName();

    /**
     * Holds the row's child views, found once per inflated item, so binding does not search the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public Toolbar mp3Toolbar;
        public View viewItem;
        public TextView fileLengthTextView;
        public TextView originalUrlTextView;
        public TextView mp3DateCreated;
        public RadarView radarView;

        public ViewHolder(View viewItem) {
            super(viewItem);
            titleView = (TextView) viewItem.findViewById(R.id.mp3_filename);
            fileLengthTextView = (TextView) viewItem.findViewById(R.id.mp3_item_file_length);
            originalUrlTextView = (TextView)viewItem.findViewById(R.id.original_url);
            mp3Toolbar = (Toolbar) viewItem.findViewById(R.id.mp3_item_toolbar);
            mp3DateCreated = (TextView) viewItem.findViewById(R.id.mp3_date);
            radarView = (RadarView) viewItem.findViewById(R.id.mp3_item_radar);
            this.viewItem = viewItem;
        }
    }

    private Util util;

    public Mp3RecyclerAdapter(Context context, List<Mp3> mp3List) {
        this.context = context;
        this.mp3List = mp3List;
        util = new Util(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        View voiceRecordingItemView = LayoutInflater
                .from(context)
                .inflate(R.layout.mp3_item, parentView, false);

        ViewHolder viewHolder = new ViewHolder(voiceRecordingItemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Mp3 mp3 = mp3List.get(position);
        mp3Help = new Mp3SqlHelper(context);
        final int posFinal = position;

        final String mp3UrlSource = mp3.getUrl();
        // The adapter's Context must be a FragmentActivity, or this cast fails.
        fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();

        sourceUrlObj = new UrlSqlHelper(context).getUrlObjByUrl(mp3.getUrl());

        boolean isSnoozed = mp3.isSnoozeFlag();

        //set original url
        if(mp3.getUrl() != null) {
            holder.originalUrlTextView.setText(mp3.getUrl());
        }

        final int mp3Id = mp3.getMp3Id();

        // Whole megabytes by integer division: 5,500,000 bytes gives 5,371 KB and then 5 MB, while
        // anything under 1,048,576 bytes gives 0 and leaves the label empty.
        long megabytes = mp3.getFileLength() / 1024 / 1024;
        if(megabytes > 0)
            holder.fileLengthTextView.setText(megabytes +" MB");
        else
            holder.fileLengthTextView.setText("");

        String fileName = mp3.getFileName();
        Log.d(TAG, "FILE NAME OF mp3: "+fileName);
        if(fileName != null) {
            // Keeps the text after the last slash, so /sdcard/Music/show.mp3 becomes show.mp3; a
            // name with no slash is kept whole.
            String fileNameShort = fileName.split("/")[fileName.split("/").length - 1];
            Log.d(TAG, "Setting filename text to : "+fileNameShort);
            holder.titleView.setText(fileNameShort);

            // An id of -1 marks a record without a database row, so no alias lookup is made for
            // it.
            if(mp3Id != -1) {
                String alias = mp3Help.getAlias(fileName);
                if(alias.length() > 0) {
                    holder.titleView.setText("ALIAS: " + alias + "\n" + fileNameShort);
                }
            }
         }

        holder.mp3DateCreated.setText(
                mp3.getInsertDate() != null ? "Download Date: " + mp3.getInsertDate() : "** / ** / ****");

        // Recycled holders keep the previous row's menu, so it is cleared before inflating;
        // otherwise a second inflate would add duplicate items.
        holder.mp3Toolbar.getMenu().clear();

        holder.mp3Toolbar.inflateMenu(R.menu.mp3_item_menu);

        holder.radarView = null;


        //check here if file is downloaded, if not, change menu to download; a record without a
        // filename has none
        File file = new File(mp3.getFileName() != null ? mp3.getFileName() : "");
        // An empty path never exists, so records with no filename get the download menu.
        boolean fileExists = file.exists();

        if(!fileExists) {
            // With no local file the first item becomes Download and the second and third items
            // stay hidden until a rebind finds the file.
            holder.mp3Toolbar.getMenu().getItem(0).setTitle("Download");
            holder.mp3Toolbar.getMenu().getItem(1).setVisible(false);
            holder.mp3Toolbar.getMenu().getItem(2).setVisible(false);
        }

        final View viewItem = holder.viewItem;

        // The download callback sets this flag so the menu opens on the rebind that follows a
        // successful download; clearing it keeps later binds from opening it again.
        if(mp3.isOpenMenu()) {
            holder.mp3Toolbar.showOverflowMenu();
            mp3.setOpenMenu(false);
        }

        holder.mp3Toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.mp3_item_option_play_mp3:
                        // Checked again at click time, because the file may have been written or
                        // removed after the row was bound.
                        File file = new File(mp3.getFileName() != null ? mp3.getFileName() : "");
                        boolean fileExists = file.exists();

                        if(fileExists) {
                                int localMp3Id = mp3Help.getMp3IdByFilename(mp3.getFileName());

                                Log.d(TAG, "Filename: "+mp3.getFileName());
                                // Plays only while the filename still has a database row;
                                // otherwise the click does nothing.
                                if(localMp3Id != -1) {
                                    //visible
                                    viewItem.getRootView().findViewById(R.id.media_player_frame).setVisibility(View.VISIBLE);
                                    FragmentMediaPlayer  mediaPLayerFragment= FragmentMediaPlayer.newInstance(mp3.getFileName(), "play_right_away");
                                    fragmentManager.beginTransaction().replace(R.id.media_player_frame, mediaPLayerFragment).commit();
                                }
                        } else {
                            //file not downloaded yet, do that here

                            final RadarView radarView = (RadarView)viewItem.findViewById(R.id.mp3_item_radar);
                            // Shows this row's radar animation while the download runs; the
                            // success callback and the non-mp3 branch hide it again.
                            viewItem.findViewById(R.id.radio_wrapper).setVisibility(View.VISIBLE);
                            radarView.setShowCircles(true);
                            radarView.getParent();
                            radarView.startAnimation();


                                Pattern mp3EndPattern = Pattern.compile("mp3");

                                // find() accepts any source URI that contains mp3 anywhere, for
                                // example in a query string, not only at its end.
                                Matcher mp3EndMatcher = mp3EndPattern.matcher(mp3.getSourceUri());
                            if(mp3EndMatcher.find()) {
                                //its mp3 so start download

                                Toast.makeText(context, "Downloading mp3 file.", Toast.LENGTH_SHORT).show();

                                //dl mp3
                                DownloadMp3 dmp3 = new DownloadMp3(context);


                                // The task receives the stored Url record for this mp3's page url.
                                dmp3.setSourceUrl(new UrlSqlHelper(context).getUrlObjByUrl(mp3UrlSource));
                                dmp3.setDownloadSuccessCallback(new DownloadMp3.DownloadSuccessCallback() {
                                    @Override
                                    public void success(String fileName) {

                                                //stop radar
                                                ((RadarView)viewItem.findViewById(R.id.mp3_item_radar)).stopAnimation();
                                                viewItem.findViewById(R.id.radio_wrapper).setVisibility(View.GONE);
                                                //trigger hidden menu, visible items
                                                Log.d(TAG, "Success in dl, opening menu");

                                                Log.d(TAG, "file name from dl success: "+fileName);

                                                // The record is read back by the filename the task
                                                // reports, so the row shows what was stored.
                                                Mp3 downloadedMp3 = mp3Help.getMp3ByFileName(fileName);
                                                // A refused or failed download stores no row: the
                                                // entry stays as it was.
                                                if (downloadedMp3 == null) {
                                                    return;
                                                }
                                                downloadedMp3.setOpenMenu(true);
                                                //replace this row's entry, wherever it is now, with the downloaded mp3
                                                mp3List.set(mp3List.indexOf(mp3), downloadedMp3);
                                                // Rebinds every row, which shows the full menu for
                                                // the now-existing file and, through the open-menu
                                                // flag, opens it.
                                                Mp3RecyclerAdapter.this.notifyDataSetChanged();

                                    }
                                });
                                //set source uri of item
                                    dmp3.execute(mp3.getSourceUri());


                            } else {
                                //not mp3
                                System.out.println("File was not mp3");
                                radarView.stopAnimation();
                                viewItem.findViewById(R.id.radio_wrapper).setVisibility(View.GONE);

                            }


                        }


                        return true;
                    case R.id.mp3_item_option_set_alarm:
                        //set alarm , file needs to be downloaded first tho
                        SetRecurringAlarmFragment setRecurringAlarmFragment = SetRecurringAlarmFragment.newInstance("", mp3Id);
                        fragmentManager.beginTransaction().replace(R.id.content_frame, setRecurringAlarmFragment)
                                .addToBackStack("home")
                                .commit();
                        return true;
                    case R.id.mp3_item_option_delete_mp3:
                        //delete file
                        File sdCardFile = new File(mp3.getFileName());
                        // The file is removed from storage before the database row; the result of
                        // delete() is not checked, so the row and list entry are removed either
                        // way.
                        sdCardFile.delete();

                        mp3Help.deleteFile(mp3Id);

                        // The row's position now, which earlier deletions may have moved.
                        int removedAt = holder.getAdapterPosition();
                        mp3List.remove(removedAt);
                        Mp3RecyclerAdapter.this.notifyItemRemoved(removedAt);

                        return true;
                }
                // Menu ids not handled above return false, which reports the click as not
                // consumed.
                return false;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {

        // Every row uses the one mp3_item layout, so the default view type is kept.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return mp3List.size();
    }
}
