/*
 * Shows a playback panel for one stored mp3, looked up by file name, and drives playback through a
 * bound Mp3Service. The first play tap starts and binds the service. onServiceConnected then calls
 * start(), which posts a Handler loop once a second. The loop reads the player's duration and
 * calls updateUi to move the seek bar and refresh the elapsed, remaining and percentage text. The
 * playing flag and the mp3Service reference are shared by the tap handler, the service callbacks,
 * the seek bar listener, the close button and the loop, and several of these do nothing while
 * mp3Service is null. Closing the panel saves the position if it is playing, then unbinds.
 */
package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.util.SecondsToElapsedTime;

import java.util.Timer;

/*
 * Fragment for playing an Mp3 (with seekbar and progress)
 *
 */
public class FragmentMediaPlayer extends Fragment implements MediaPlayer.OnCompletionListener {
    /**
     * This is the extra name under which playClick passes the file name to Mp3Service in the start
     * intent.
     */
    public static final String ALARM_FILENAME_KEY = "alarm_filename";
    private static final String TAG = FragmentMediaPlayer.class.getName();
    private static final String ARG_FILENAME = "filename"; //String
    private static final String ARG_MODE = "mode"; //String
    /**
     * When this is the mode, onCreateView stops any running Mp3Service before the panel is used.
     */
    public static final String MODE_STOP_MP3_SERVICE = "stop_mp3_service";

    private View rootView;
    private SeekBar seekBar;

    /**
     * It is set on a play tap and cleared by pause, completion, close, a disconnect or updateUi's
     * end-of-track reset. The update loop keeps going only while it is true.
     */
    private boolean playing = false;
    /**
     * Only the update loop sets this, so it stays 0 until the first tick after playback starts.
     * updateUi divides by it and compares positions with it.
     */
    private int mp3Duration;//Milliseconds
    private ImageButton playBtn;
    private Mp3SqlHelper mp3Helper;
    private Mp3Service mp3Service;
    private Intent mp3ServiceIntent;
    private ServiceConnection mp3ServiceConnection;
    private String mp3FileName;
    private String mode;
    private Timer startTimer;

    private TextView timeInfoText;
    private TextView percentageInfoText;

    private Handler updateHandler;
    /**
     * This is the update loop's period in ms, and also the delay before its first tick.
     */
    private int updateDelay = 1000;
    private Mp3 mp3;
    private ImageView closePanelImage;
    /**
     * Holds a position in milliseconds: the seek target after a drag, or the player position that
     * updateUi reads.
     */
    private int mp3SecondsInForSeekbar; //For when the seek bar is moved

    public static FragmentMediaPlayer newInstance(String filename, String mode) {
        Bundle args = new Bundle();
        args.putString(ARG_FILENAME, filename);
        args.putString(ARG_MODE, mode);
        FragmentMediaPlayer fragment = new FragmentMediaPlayer();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The Handler is created here with no Looper argument, so it posts to the thread that builds
     * the fragment.
     */
    public FragmentMediaPlayer() {
        mp3Service = null;
        mp3SecondsInForSeekbar = 0;
        startTimer = new Timer();
        updateHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_media_player, container, false);
        seekBar = (SeekBar) rootView.findViewById(R.id.seek_mp3);
        playBtn = (ImageButton) rootView.findViewById(R.id.play_mp3_button);
        mode = getArguments().getString(ARG_MODE); //May be null
        closePanelImage = (ImageView) rootView.findViewById(R.id.close_media_panel);
        // The container's root view is kept so the close button can find and hide
        // media_player_frame in the hosting layout.
        final View rootViewParent = container.getRootView();
        seekBar.setEnabled(true);

        mp3Helper = new Mp3SqlHelper(getContext());
        mp3ServiceIntent = new Intent(getContext(), Mp3Service.class);
        mp3FileName = getArguments().getString(ARG_FILENAME);


        TextView fileNameTextView = (TextView) rootView.findViewById(R.id.media_player_filename);
        // A row for this file name must exist. Its id is used later to save positions.
        mp3 = mp3Helper.getMp3ByFileName(mp3FileName);
        fileNameTextView.setText(Mp3.getLastPartOfFile(mp3.getFileName()));

        //Set the mp3 info section
        timeInfoText = (TextView) rootView.findViewById(R.id.playback_time_info);
        Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
        timeInfoText.setTypeface(typeFace);

        percentageInfoText = (TextView) rootView.findViewById(R.id.playback_percentage_info);
        percentageInfoText.setTypeface(typeFace);

        final FragmentMediaPlayer player = this;
        mp3ServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                //Service is running
                Mp3Service.Mp3Binder mp3ServiceBinder = (Mp3Service.Mp3Binder) iBinder;
                mp3Service = mp3ServiceBinder.getService();

                Toast.makeText(getContext(), "Service bound", Toast.LENGTH_SHORT).show();

                // If the service is already playing, start() is not called, so this bind sets up
                // neither the update loop nor the completion listener.
                if (!mp3Service.isPlaying()) {
                    start();
                    // Completion reaches this fragment first, which clears playing and then passes
                    // the event on to the service.
                    mp3Service.getmPlayer().setOnCompletionListener(player);
                } else {
                    Toast.makeText(getContext(), "Already playing", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d(TAG, "Service Disconnected in FragmentMediaPlayer");
                // The display is reset to the start and the started service is stopped, since the
                // binding is gone.
                updateUi(true, 0);
                playing = false;
                getContext().stopService(mp3ServiceIntent);
            }//End onServiceDisconnected
        };//End MP3ServiceConnection

        closePanelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The frame is hidden first, whether or not a service is bound.
                rootViewParent.findViewById(R.id.media_player_frame).setVisibility(View.GONE);

                if (mp3Service != null) {
                    if (playing) {
                        mp3Service.pause();
                        // The position is read after pausing and saved as this mp3 row's
                        // seconds-in value.
                        int curMediaPos = mp3Service.getmPlayer().getCurrentPosition();
                        mp3Helper.updateSecondsInById(curMediaPos, mp3.getMp3Id());
                        Log.d(TAG, "Updating mp3 to " + curMediaPos);
                    }

                    // This fresh read of the row is used only for the log line below.
                    Mp3 mp3 = mp3Helper.getMp3ByFileName(mp3FileName);
                    Log.d(TAG, "MP3 Seconds in after update : " + mp3.getSecondsIn());


                    playing = false;
                    // Unbinding alone does not stop a service started with startService. Clearing
                    // mp3Service makes the next play tap start and bind again.
                    getContext().unbindService(mp3ServiceConnection);
                    mp3Service = null;
                }
            }
        });

        // This runs before any play tap can happen in this view, so a running service is stopped
        // before the panel offers its own playback.
        if (mode != null && mode.equals(MODE_STOP_MP3_SERVICE)) {
            Intent stopSnoozeIntent = new Intent(getContext(), Mp3Service.class);
            Log.d(TAG, "IN MODE STOP MP3 SERVICE");
            getContext().stopService(stopSnoozeIntent);
        }

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClick();
            }
        });

        Log.d(TAG, "SB: Current position = " + mp3Duration);
        // mp3Duration is still 0 here, so 1000 >= 0 and updateUi takes its reset branch: the bar
        // goes to 0, the play icon shows, playing is false and the time reads from 0.
        updateUi(true, 1000);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last progress value reported during a drag. It is read once, when the
            // touch ends.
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
                // Progress is taken as a percentage. For example, 25 on an mp3 of 200000 ms gives
                // 0.25 × 200000 = 50000 ms.
                double percentageProgress = progressedChanged * .01;
                Log.d(TAG, "Z: % " + percentageProgress);

                double updatedMp3Millis = mp3Duration * percentageProgress;
                Log.d(TAG, "Z: updatedMp3Millis " + updatedMp3Millis);

                // The cast truncates any fraction of a millisecond.
                int updatedMp3MillisInteger = (int) updatedMp3Millis;
                Log.d(TAG, "Z: updatedMp3MillisInteger " + updatedMp3MillisInteger);
                mp3SecondsInForSeekbar = updatedMp3MillisInteger;

                // Only a bound service moves. The player, the database row, this fragment's Mp3
                // and the service's Mp3 all get the same position so they stay in step.
                if (mp3Service != null) {
                    mp3Service.getmPlayer().seekTo(mp3SecondsInForSeekbar);
                    mp3Helper.updateSecondsInById(mp3SecondsInForSeekbar, mp3.getMp3Id());
                    mp3.setSecondsIn(mp3SecondsInForSeekbar);
                    mp3Service.getMp3().setSecondsIn(mp3SecondsInForSeekbar);
                }

                // When bound, updateUi reads back the position the player just moved to. When
                // unbound, it replaces the seek target with its default of 0.
                updateUi(true, 0);
            }
        });

        // "play_right_away" starts playback while the view is built, through the same path as a
        // tap.
        if (mode != null && mode.equals("play_right_away")) {
            playClick();
        }


        return rootView;
    }//End onCreateView

    //Start playing Mp3 for now (with callback if done)
    public void start() {
        // Callers reach this only once mp3Service is set (from onServiceConnected or a bound
        // playClick), because the loop calls it on each tick.
        Log.i(TAG, "start()");
        playing = true;

        //Changes the icon to a pause icon
        playBtn.setImageResource(R.drawable.pause_vector);

        // A polling loop that refreshes the duration and the UI every updateDelay ms. It
        // reschedules itself only while this panel and the service play, so a pause, the end of
        // the mp3 or the notification's Stop ends it. The first tick comes 1000 ms after start,
        // and a new start replaces a loop that is still pending.
        updateHandler.removeCallbacksAndMessages(null);
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (playing && mp3Service.isPlaying()) {
                    // This is the only place mp3Duration gets a value, refreshed on each tick.
                    mp3Duration = mp3Service.getmPlayer().getDuration();
                    //Only update the bar every second
                    updateUi(true, updateDelay);
                    updateHandler.postDelayed(this, updateDelay);
                }
            }
        }, updateDelay);
    }//End start

    /**
     * Only whole seconds are kept. For example, 61999 ms becomes 61 seconds before conversion.
     */
    public String millisToHumanTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        SecondsToElapsedTime converter = new SecondsToElapsedTime(seconds);
        return converter.convert();
    }

    //if updateProgress is false (pause not playing) it is just updating the UI
    /*
      Can be called in two situations
      1. Turn off if already playing
      2. Seekbar

      Alternatively it can be called when the Mp3 is complete

     */
    public void updateUi(boolean updateProgress, int milliIncrement) {
        mp3SecondsInForSeekbar = milliIncrement; //By default

        // A bound service replaces the default with the player's real position, so milliIncrement
        // matters only while unbound.
        if (mp3Service != null) {
            mp3SecondsInForSeekbar = mp3Service.getmPlayer().getCurrentPosition();
        }


        Log.d(TAG, "SB: Mp3 position seconds in: " + mp3SecondsInForSeekbar);
        float seekBarPosition = 0f;
        if (mp3Service != null && mp3Service.getmPlayer() != null) {
            // This is the fraction played. For example, 50000 of 200000 ms gives 0.25, which
            // becomes progress 25 below.
            seekBarPosition = ((float) mp3Service.getmPlayer().getCurrentPosition()) / mp3Duration;
        }
        Log.d(TAG, "SB: seekbar position : " + seekBarPosition);
        seekBarPosition = seekBarPosition * 100f;
        Log.d(TAG, "SB: x100 " + seekBarPosition);

        int seekProgress = (int) (seekBarPosition);
        Log.d(TAG, "SB: seekProgress " + seekProgress);

        //If it is complete reset the playback UI
        if (mp3SecondsInForSeekbar >= mp3Duration) {
            // This branch also runs whenever mp3Duration is still 0, since every position is at
            // least 0.
            seekBar.setProgress(0);//Back to start to re-run
            startTimer.cancel();
            playing = false;
            playBtn = (ImageButton) rootView.findViewById(R.id.play_mp3_button);
            playBtn.setImageResource(R.drawable.play_icon_vector);
            mp3SecondsInForSeekbar = 0;
        }
        else if (updateProgress) {
            seekBar.setProgress(seekProgress);
        }


        // The percentage text uses the same position. Math.round returns an int that is stored
        // back in a float, so 50000 of 200000 ms shows "25.0%".
        float p = ((float) mp3SecondsInForSeekbar) / mp3Duration;
        Log.d(TAG, "P: 1: " + p);
        p = p * 100;
        Log.d(TAG, "P: 2: " + p);
        p = Math.round(p);
        Log.d(TAG, "P: 3: " + p);

        // After the reset branch the position is 0, so the remaining time shows the whole
        // duration.
        String humanTimeInfoValTimeRemaining = millisToHumanTime(mp3Duration - mp3SecondsInForSeekbar);
        String humanTimeInfoValTimeElapsed = millisToHumanTime(mp3SecondsInForSeekbar);

        timeInfoText.setText("E: " + humanTimeInfoValTimeElapsed + " R: " + humanTimeInfoValTimeRemaining);
        percentageInfoText.setText(p + "%");
    }//End updateUI

    /**
     * Toggles between play and pause based on the playing flag. With no service, the first play
     * passes the file name as an extra, starts the service and binds to it. Playback then begins
     * in onServiceConnected, not here.
     */
    private void playClick() {

        if (!playing) {
            playing = true;

            if(mp3Service == null) {
                mp3ServiceIntent.putExtra(FragmentMediaPlayer.ALARM_FILENAME_KEY, mp3FileName);
                getContext().startService(mp3ServiceIntent);
                getContext().bindService(mp3ServiceIntent, mp3ServiceConnection, Context.BIND_AUTO_CREATE);
            }else{
                // When already bound, the service resumes and the update loop is posted again.
                mp3Service.play();
                start();
            }
        } else if (mp3Service != null) { // a tap before the service is bound waits for it
            // Clearing playing ends the update loop at its next tick.
            playing = false;
            mp3Service.pause(); //TODO: Stop or clear
            playBtn.setImageResource(R.drawable.play_icon_vector);
        }

    }

    /** The panel's updates and its binding end with it; a started service plays on. */
    @Override
    public void onDestroy() {
        // Removing pending callbacks keeps the loop from touching views after the fragment is
        // destroyed.
        updateHandler.removeCallbacksAndMessages(null);
        if (mp3Service != null) {
            getContext().unbindService(mp3ServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "ON COMPLETE");
        playing = false;
        // mp3Service is set when this listener is registered, because registration happens only in
        // onServiceConnected after assignment.
        mp3Service.onCompletion(mediaPlayer);
    }
}//End FragmentMediaPlayer
