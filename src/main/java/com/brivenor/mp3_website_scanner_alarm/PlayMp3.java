/*
 * Player screen for one downloaded mp3, whose path arrives in the "file" intent extra. The local
 * MediaPlayer only prepares the file to learn its length in milliseconds. Play and pause start and
 * stop Mp3Service with the filename, and while playing a Timer posts a tick to the main-thread
 * handler once a second. Each tick adds 1000 to a position counted by this activity rather than
 * read from a player, and updateUi turns that position into seek bar progress plus elapsed,
 * remaining and percent text. Positions are saved to the mp3's database row on pause and after a
 * seek; alias editing, adding to a playlist and setting an alarm also start here.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.adapter.PlaylistAdapter;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.Playlist;
import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.PlaylistSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.util.SecondsToElapsedTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlayMp3 extends Options {

    /**
     * Prepared in onCreate only so that getDuration can fill mp3Duration; nothing here plays
     * through it.
     */
    public MediaPlayer mPlayer;
    public SeekBar seekBar;
    public Timer startTimer;
    /**
     * Decides whether the play button calls start or pause. Ticks and the end-of-track branch of
     * updateUi also overwrite it.
     */
    boolean playing = false;
    boolean started = false;
    private Handler mHandler = new Handler();
    final Handler timerHandler = new Handler();
    public String mp3FileName;
    /**
     * Track length in milliseconds from MediaPlayer.getDuration. It stays 0 when the file could
     * not be opened or prepared.
     */
    public int mp3Duration;

    /**
     * Holds a position in milliseconds despite its name. It starts from the saved value, grows by
     * 1000 per tick, is set directly by a seek and is compared against mp3Duration.
     */
    public int mp3SecondsInForSeekbar = 0;
    /**
     * The same position in whole seconds, recomputed from the millisecond field by integer
     * division.
     */
    public int mp3SecondsInForSeekbarCorrectUnit;

    /**
     * Each run advances the counted position by one second and moves the seek bar to match.
     */
    final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            playing = true;
            updateUi(true,1000);
        }
    };



    /**
     * Called from the Timer thread, which may not touch views, so the work is posted to
     * timerHandler instead of run directly.
     */
    private void updateSeekBar() {
        timerHandler.post(timerRunnable);
    }


    /**
     * Each call creates a new Timer. pause, onDestroy and the end-of-track branch of updateUi are
     * what cancel it.
     */
    public void start(){
        Mp3 mp3 = getMp3ByFileName();
        playing = true;
        Intent serviceIntent = new Intent(getApplicationContext(), Mp3Service.class);
        serviceIntent.putExtra("alarm_filename", mp3.getFileName());
        getApplicationContext().startService(serviceIntent);
        ImageButton playBtn = (ImageButton) findViewById(R.id.play_mp3_button);
        playBtn.setImageResource(R.drawable.pause_icon);
        startTimer = new Timer();
        // Ticks once a second; the UI update itself runs on the handler's thread
        startTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks continue only while the seek bar exists, and playing is overwritten from
                // that check on every tick.
                playing = (seekBar != null);
                if (playing) {
                    updateSeekBar();
                }
            }
        }, 0, 1000);
    }

    /**
     * The timer is cancelled before the service stops so that no further tick advances the
     * position after playback ends.
     */
    public void pause(){
        if(startTimer != null){
            startTimer.cancel();
        }
        playing = false;
        Mp3 mp3 = getMp3ByFileName();
        Intent serviceIntent = new Intent(getApplicationContext(), Mp3Service.class);
        serviceIntent.putExtra("alarm_filename", mp3.getFileName());
        getApplicationContext().stopService(serviceIntent);
        ImageButton playBtn = (ImageButton) findViewById(R.id.play_mp3_button);
        playBtn.setImageResource(R.drawable.play_icon_vector);
    }

    /** The ticks touch this screen's views, so they end with it; the service plays on. */
    @Override
    protected void onDestroy() {
        if(startTimer != null){
            startTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_mp32);
        seekBar = (SeekBar) findViewById(R.id.seek_mp3);
        seekBar.setEnabled(true);

        Intent intent = getIntent();
        String fileName = intent.getStringExtra("file");
        String mode = intent.getStringExtra("mode");

        File localFile = new File(fileName);
        mp3FileName = fileName;
        mPlayer = new MediaPlayer();
        Mp3SqlHelper mp3SqlHelper = new Mp3SqlHelper(this.getApplicationContext());
        // The stream is needed only while prepare reads from its descriptor. On a missing or
        // unreadable file both exceptions are just printed, and the screen carries on with
        // mp3Duration at 0.
        try{
            FileInputStream file = new FileInputStream(fileName);
            mPlayer.setDataSource(file.getFD());
            mPlayer.prepare();
            file.close();
            int duration = mPlayer.getDuration();
            mp3Duration = duration;

            System.out.println("MP3 DUR:" + mp3Duration);

        }catch(FileNotFoundException e){
            System.out.println("FileNotFoundException EXC: file "+ fileName + " " + e.getMessage());
        }catch(IOException e){
            System.out.println("IO EXC: file "+ fileName + " " + e.getMessage());
        }


        // A caller can ask, through the "mode" extra, for Mp3Service to be stopped as the screen
        // opens.
        if(mode != null && mode.equals("stop_mp3_service")){
            Intent stopSnoozeIntent = new Intent(this.getApplicationContext(), Mp3Service.class);
            System.out.println("IN MODE STOP MP3 SERVICE");
            stopService(stopSnoozeIntent);
        }

        ImageButton playBtn = (ImageButton) findViewById(R.id.play_mp3_button);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing also saves the counted position as the row's secondsIn and recreates the
                // screen, so onCreate reloads that saved value.
                if(!playing){
                    playing = true;
                    start();
                }else{
                    playing = false;
                    pause();
                    Mp3SqlHelper mp3SqlHelper = new Mp3SqlHelper(getApplicationContext());
                    int mp3Id = mp3SqlHelper.getMp3IdByFilename(fileName);
                    mp3SqlHelper.updateSecondsInById(mp3SecondsInForSeekbar, mp3Id);
                    recreate();
                }
            }
        });

        System.out.println("SB: Current position = " + mp3Duration );

        Mp3 mp3 = getMp3ByFileName();
        int secondsIn = mp3.getSecondsIn();
        // The saved database position seeds the counter that every later tick and seek updates.
        mp3SecondsInForSeekbar = secondsIn;

        // Integer division drops the remainder, for example 90500 ms becomes 90 seconds.
        mp3SecondsInForSeekbarCorrectUnit = mp3SecondsInForSeekbar / 1000;

        System.out.println("SB: Mp3 position seconds in: "+ secondsIn );
        // Progress is used as a percentage. For example, 45000 ms into a 180000 ms track gives
        // 0.25, then 25.0, then progress 25.
        float seekBarPosition = (float) secondsIn / mp3Duration;
        System.out.println("SB: seekbar position : " + seekBarPosition );

        float t100 = seekBarPosition * 100.0F;
        System.out.println("SB: x100 " + t100 );


        int seekProgress = (int) t100;
        System.out.println("SB: seekProgress " + seekProgress );
        seekBar.setProgress(seekProgress);
        TextView timeInfoText = (TextView) findViewById(R.id.playback_time_info);
        TextView percentageInfoText = (TextView) findViewById(R.id.playback_percentage_info);

        String secondsOfDuration = mp3SecondsInForSeekbarCorrectUnit +  " / " + mp3Duration/1000;
        String percentageVal = String.valueOf(Math.floor((float) mp3SecondsInForSeekbarCorrectUnit/(mp3Duration/1000))+"%");
        // Remaining time is duration minus position, both in milliseconds, before conversion to
        // human-readable text.
        String humanTimeInfoValTimeRemaining = millisToHumanTime(mp3Duration - mp3SecondsInForSeekbar);
        String humanTimeInfoValTimeElapsed = millisToHumanTime(mp3SecondsInForSeekbar);
        timeInfoText.setText("E: " + humanTimeInfoValTimeElapsed + " R: " + humanTimeInfoValTimeRemaining);
        percentageInfoText.setText(percentageVal);

        // Passing false and 0 refreshes the labels without moving the position or the seek bar.
        updateUi(false,0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Keeps the last reported progress so the drag can be converted once, when the touch
            // ends.
            int progressedChanged = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressedChanged = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Pausing first stops both the service and the ticks before the new position is
                // set.
                pause();
                Mp3 mp3 = getMp3ByFileName();
                // For example, progress 40 on a 200000 ms track gives 0.4 and then 80000 ms, which
                // becomes the new position and is saved.
                double percentageProgress = progressedChanged * 0.01;
                System.out.println("Z: % " + percentageProgress);
                double updatedMp3Millis = mp3Duration * percentageProgress;
                System.out.println("Z: updatedMp3Millis " + updatedMp3Millis);
                int updatedMp3MillisInteger = (int)updatedMp3Millis;
                System.out.println("Z: updatedMp3MillisInteger " + updatedMp3MillisInteger);

                mp3SecondsInForSeekbar = updatedMp3MillisInteger;

                Mp3SqlHelper helper = new Mp3SqlHelper(getApplicationContext());
                System.out.println("Z: mp3Id : " + mp3.getMp3Id());
                helper.updateSecondsInById(updatedMp3MillisInteger, mp3.getMp3Id());
                // Only the labels refresh here; the seek bar stays where the user released it.
                updateUi(false,0);
            }
        });

        TextView fileText = (TextView) findViewById(R.id.filename_text);
        // Shows the text after the last "/" in the path, so "a/b/c.mp3" displays as "c.mp3".
        fileText.setText("FILE: " + fileName.split("/")[fileName.split("/").length - 1]);
        Mp3SqlHelper mp3Helper = new Mp3SqlHelper(this.getApplicationContext());
        String alias = mp3Helper.getAlias(fileName);
        // The alias line is added only when getAlias returns non-empty text.
        if(alias.length() > 0) {
            fileText.setText("FILE: " + fileName.split("/")[fileName.split("/").length - 1] + "\n" + "ALIAS: " + alias);
        }

        int secondsInSeconds = mp3.getSecondsIn() / 1000;
        String infoText = "URL: " + mp3.getUrl() + "\n";
        TextView mp3InfoText = (TextView) findViewById(R.id.mp3_info);
        mp3InfoText.setText(infoText);

        // The alias dialog is built once per onCreate. The OK button only dismisses it, and the
        // dismiss listener does the saving.
        LayoutInflater inflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.mp3_alias_dialog,null);
        final EditText aliasText = (EditText) dialogView.findViewById(R.id.alias_update_text);
        final AlertDialog alertDialog =   new AlertDialog.Builder(PlayMp3.this).create();
        Button aliasOkBtn = (Button) dialogView.findViewById(R.id.alias_ok_button);
        alertDialog.setView(dialogView);
        alertDialog.setTitle("Alias");
        alertDialog.setMessage("The alias will be seen on all mp3 lists if you give it one.");
        alertDialog.setCancelable(true);

        aliasOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Because the dialog is cancelable, closing it with back or an outside touch also reaches
        // this listener. In that case it saves whatever is in the field and recreates the screen.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String aliasVal = aliasText.getText().toString();
                Mp3SqlHelper mp3Helper = new Mp3SqlHelper(getApplicationContext());
                mp3Helper.updateAlias(aliasVal, mp3Helper.getMp3IdByFilename(fileName));
                recreate();
            }
        });

        Button aliasBtn = (Button) findViewById(R.id.create_alias_for_mp3);
        aliasBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.show();
            }
        });

        Button addToPlaylistBtn = (Button) findViewById(R.id.add_to_playlist_btn_in_play);
        addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog is built fresh on each click, so it always lists the playlists
                // currently in the database.
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.playlist_item_dialog,null);
                ListView dialogPlaylistView = (ListView) dialogView.findViewById(R.id.playlist_dialog_listview);
                Mp3 mp3 = getMp3ByFileName();
                ArrayList<Playlist> playlists = new PlaylistSqlHelper(getApplicationContext()).getPlaylists();
                // Each playlist gets a Bundle holding this mp3's id and filename as its extras
                // before the adapter, switched with setToAdd, is attached.
                for(Playlist p :playlists){
                    Bundle b = new Bundle();
                    b.putInt("mp3_id", mp3.getMp3Id());
                    b.putString("mp3_filename", mp3.getFileName());
                    p.setExtras(b);
                }
                // With no playlists, no dialog is built; only a toast is shown.
                if(playlists.size() > 0){
                    PlaylistAdapter adapter = new PlaylistAdapter(getApplicationContext(), playlists);
                    adapter.setToAdd();
                    dialogPlaylistView.setAdapter(adapter);
                    final AlertDialog alertDialog =   new AlertDialog.Builder(PlayMp3.this).create();
                    alertDialog.setView(dialogView);
                    alertDialog.setTitle("Add to A Playlist");
                    alertDialog.setMessage("Add this mp3 to a playlist");
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                    // The dismiss button is found in the inflated view and closes the dialog
                    // instance created in this click.
                    Button dismissDialogBtn = (Button) dialogView.findViewById(R.id.dismiss_add_to_playlist_dialog_btn);
                    dismissDialogBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                }else{
                    Toast.makeText(getApplicationContext(), "No Playlists are created yet", Toast.LENGTH_SHORT).show();
                }
            }
        });


        ImageButton setAlarmButton = (ImageButton) findViewById(R.id.set_alarm_button);
        setAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both "file" and "title" carry the full path. FLAG_ACTIVITY_NEW_TASK is set
                // because the activity is started from the application context rather than from
                // this activity.
                Bundle b = new Bundle();
                b.putString("file", fileName);
                b.putString("title", fileName);
                Intent alarmSetIntent = new Intent(getApplicationContext(), SetAlarm.class);
                alarmSetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alarmSetIntent.putExtras(b);
                getApplicationContext().startActivity(alarmSetIntent);
            }
        });
    }

    /**
     * Queries the database on every call, and start, pause, each tick and each seek all call it.
     */
    public Mp3 getMp3ByFileName(){
        Mp3SqlHelper mp3SqlHelper = new Mp3SqlHelper(this.getApplicationContext());
        Mp3 mp3 = mp3SqlHelper.getMp3ByFileName(mp3FileName);
        return mp3;
    }

    /**
     * Integer division drops the leftover milliseconds, so 61999 becomes 61 seconds before
     * conversion.
     */
    public String millisToHumanTime(int millis){
        int seconds = millis / 1000;
        SecondsToElapsedTime converter = new SecondsToElapsedTime(seconds);
        String time = converter.convert();
        return time;
    }

    /**
     * Adds milliIncrement to the counted position, then derives seek progress, percent and time
     * texts from it. For example, with a 180000 ms track at 179500, a tick gives 180500, which
     * takes the end branch below.
     */
    public void updateUi(boolean updateProgress, int milliIncrement){
        Mp3 mp3 = getMp3ByFileName();
        int secondsInMillis;
        if(mp3SecondsInForSeekbar != 0 ){
            secondsInMillis = mp3SecondsInForSeekbar;
        }else{
            secondsInMillis = mp3.getSecondsIn();
        }
        mp3SecondsInForSeekbar = mp3SecondsInForSeekbar + milliIncrement;
        mp3SecondsInForSeekbarCorrectUnit = mp3SecondsInForSeekbar / 1000;
        System.out.println("SB: Mp3 position seconds in: "+ mp3SecondsInForSeekbar);
        float seekBarPosition = (float) mp3SecondsInForSeekbar / mp3Duration;
        System.out.println("SB: seekbar position : " + seekBarPosition );

        float t100 = seekBarPosition * 100.0F;
        System.out.println("SB: x100 " + t100 );


        int seekProgress = (int) t100;

        System.out.println("SB: seekProgress " + seekProgress );

        // Reached the end: rewind and stop playback state
        if(mp3SecondsInForSeekbar  >= mp3Duration){
            seekBar.setProgress(0);
            if(startTimer != null){
                startTimer.cancel();
            }
            playing = false;

            ImageButton playBtn = (ImageButton) findViewById(R.id.play_mp3_button);
            playBtn.setImageResource(R.drawable.play_icon_vector);
            Mp3SqlHelper mp3Helper = new Mp3SqlHelper(getApplicationContext());
            // At the end, the saved position in the database is reset to 0 along with the local
            // counter, so the next visit starts from the beginning.
            mp3Helper.updateSecondsInById(0, mp3.getMp3Id());
            mp3SecondsInForSeekbar = 0;
        }else if(updateProgress) {
            seekBar.setProgress(seekProgress);
        }
        TextView percentageInfoText = (TextView) findViewById(R.id.playback_percentage_info);
        TextView timeInfoText = (TextView) findViewById(R.id.playback_time_info);
        // Math.round returns an int that is stored back into a float. So 45000 ms of 180000 ms
        // gives 25.0 and the label reads "25.0%".
        float p = (float) mp3SecondsInForSeekbar / mp3Duration;
        System.out.println("P: 1: " + p);
        p = p * 100;
        System.out.println("P: 2: " + p);
        p = Math.round(p);
        System.out.println("P: 3: " + p);
        String humanTimeInfoValTimeRemaining = millisToHumanTime(mp3Duration - mp3SecondsInForSeekbar);
        String humanTimeInfoValTimeElapsed = millisToHumanTime(mp3SecondsInForSeekbar);
        timeInfoText.setText("E: " + humanTimeInfoValTimeElapsed + " R: " + humanTimeInfoValTimeRemaining);
        percentageInfoText.setText(p + "%");
    }

}
