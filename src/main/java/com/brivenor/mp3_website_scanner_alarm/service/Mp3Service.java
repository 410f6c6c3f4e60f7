/*
 * Plays an alarm sound as a service that can be both started and bound. The sound is a system
 * ringtone, a bundled raw resource, or a downloaded mp3 file whose playback resumes from a
 * position stored per mp3 through Mp3SqlHelper. The extras of each start intent choose the source,
 * while the "stop_mp3_service" mode saves the position, tears down the player and replaces the
 * notification with one whose action broadcasts to StartMp3ServiceReceiver. For mp3 files the
 * player prepares asynchronously, and onPrepared does the rest: seeking, starting, registering a
 * call-state listener, posting a Stop notification and opening SnoozeMp3Alarm when snooze minutes
 * were given. Bound clients reach the same instance through Mp3Binder to call play and pause.
 */
package com.brivenor.mp3_website_scanner_alarm.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.SnoozeMp3Alarm;
import com.brivenor.mp3_website_scanner_alarm.StopBuiltInAlarm;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.receiver.StartMp3ServiceReceiver;
import com.brivenor.mp3_website_scanner_alarm.sqlite.AlarmSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Acts as its own MediaPlayer listener: onPrepared starts mp3 files once prepareAsync finishes,
 * and onCompletion frees the player for both mp3 files and built-in sounds.
 */
public class Mp3Service extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = Mp3Service.class.getName();
    private MediaPlayer mPlayer = null;
    /** The ringtone that plays, so that destroying the service stops that one. */
    private Ringtone playingRingtone;

    /**
     * -1 when the intent carries no built_in_resource_id; any other value plays that raw resource
     * instead of a file.
     */
    private int builtInResourceId;
    private String fileName;
    private Mp3SqlHelper mp3SqlHelper;
    /**
     * True when fileName holds a ringtone URI rather than a file path; onDestroy then only stops
     * playingRingtone.
     */
    private boolean ringtone = false;
    private IBinder mBinder = new Mp3Binder();
    private String mode;
    private NotificationManagerCompat notificationManagerCompat;
    private Mp3 mp3;
    /**
     * Set only by pause and cleared by play; it is read through isPaused.
     */
    private boolean paused = false;
    /**
     * True while mPlayer is started. The call listener and the replacement check in onStartCommand
     * both read it.
     */
    private boolean playing = false;
    private PhoneStateChangeListener phoneListener;
    private TelephonyManager telephonyManager;
    /**
     * -1 means the start intent had no snooze_minutes, so onPrepared opens no SnoozeMp3Alarm.
     */
    private int snoozeMinutes = -1;
    private boolean fromUrlAlarm = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Needed by onPrepared to register the call listener, and by stop, completion and destroy
        // to unregister it.
        this.telephonyManager = ((TelephonyManager) this.getApplicationContext().getSystemService(TELEPHONY_SERVICE));
        this.mp3SqlHelper = new Mp3SqlHelper(getApplicationContext());
        // Anything but a stop replaces the mp3 that plays: its position is saved and its player
        // released before the fields below move to the new file.
        if (this.playing && !"stop_mp3_service".equals(intent.getStringExtra("mode"))) {
            // A built-in sound has no mp3 row to keep its position in.
            if (this.mp3 != null) {
                // The saved value is the player position in milliseconds, which play and
                // onPrepared hand back to seekTo unchanged.
                this.mp3SqlHelper.updateSecondsInById(this.mPlayer.getCurrentPosition(), this.mp3.getMp3Id());
            }
            this.mPlayer.release();
            this.setPlaying(false);
        }
        this.ringtone = intent.getBooleanExtra("ringtone", false);
        this.fileName = intent.getStringExtra("alarm_filename");
        this.builtInResourceId = intent.getIntExtra("built_in_resource_id", -1);

        this.mode = intent.getStringExtra("mode");
        this.notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());

        // Can be null, as the log below and the null checks elsewhere allow for.
        this.mp3 = mp3SqlHelper.getMp3ByFileName(this.fileName);
        this.snoozeMinutes = intent.getIntExtra("snooze_minutes", -1);

        Log.d(Mp3Service.TAG, "SNOOZE MIN IN MP3 SERVICE: " + this.snoozeMinutes);
        this.fromUrlAlarm = intent.getBooleanExtra("from_url_alarm", false);
        Log.d(TAG, "ON START CMD WITH mp3 seconds in: " + (mp3 != null ? mp3.getSecondsIn() : "none, not a downloaded mp3"));
        // The stop branch leaves the service running; it only halts the player and swaps the
        // notification.
        if(this.mode !=null && this.mode.equals("stop_mp3_service")) {
            System.out.println("Stopping mp3 service");
            System.out.println("FILE NAME IN STOP MODE: " + this.fileName);
            // The broadcast carries only the file name and no mode.
            Intent startMp3ServiceBroadcastIntent = new Intent(getApplicationContext(), StartMp3ServiceReceiver.class);
            Bundle modeBundle = new Bundle();
            modeBundle.putString("alarm_filename", this.fileName);
            startMp3ServiceBroadcastIntent.putExtras(modeBundle);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext());
            builder.setContentTitle("Play");
            builder.setSmallIcon(R.drawable.play_download_notification_icon);
            builder.setContentText(mp3.getUrl());


            // Both the request code and the notification id are the mp3 id, so this Play
            // notification replaces the Stop one that onPrepared posted for the same mp3.
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent.
            PendingIntent resultPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), mp3.getMp3Id(), startMp3ServiceBroadcastIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            System.out.println("Updating mp3 notification to start broadcast receiver to start it again!");
            builder.addAction(R.drawable.pause_vector, "Play", resultPendingIntent);
            notificationManagerCompat.notify(mp3.getMp3Id(), builder.build());
            // mPlayer is null after playback has completed, or in a service instance that has not
            // played yet.
            if (this.mPlayer != null) {
                this.mp3SqlHelper.updateSecondsInById(this.mPlayer.getCurrentPosition(), this.mp3.getMp3Id());
                this.mPlayer.stop();
                this.mPlayer.release();
                this.mPlayer = null;
                this.setPlaying(false);
                // As on completion, a call ending must not resume the released player.
                if (this.telephonyManager != null && this.phoneListener != null) {
                    telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        }
        else {
            // The ringtone plays without mPlayer, so playing stays false and a later start
            // releases nothing for it.
            if (this.ringtone) {
                playingRingtone = RingtoneManager.getRingtone(this, Uri.parse(this.fileName));
                playingRingtone.play();
                Intent stopIntent = new Intent(getApplicationContext(), StopBuiltInAlarm.class);
                // Both built-in paths give StopBuiltInAlarm a fixed 10 minutes, not the
                // snooze_minutes extra.
                stopIntent.putExtra("snooze_minutes", 10);
                stopIntent.putExtra("ringtone_uri", this.fileName);
                // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(stopIntent);
            } else {
                try {
                    if (this.builtInResourceId != -1) {
                        // MediaPlayer.create returns a player that is already prepared, so it
                        // starts at once and onPrepared never runs for it. As a result, built-in
                        // sounds get no call listener, notification or alarm deletion.
                        mPlayer = MediaPlayer.create(getApplicationContext(), this.builtInResourceId);
                        mPlayer.setOnCompletionListener(this);
                        System.out.println("Starting to play BUILT IN");
                        mPlayer.start();
                        this.setPlaying(true);
                        Intent stopIntent = new Intent(getApplicationContext(), StopBuiltInAlarm.class);
                        stopIntent.putExtra("built_in_resource_id", this.builtInResourceId);
                        stopIntent.putExtra("snooze_minutes", 10);
                        stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(stopIntent);
                    } else {
                        mPlayer = new MediaPlayer();
                        FileInputStream file = new FileInputStream(this.fileName);
                        mPlayer.setDataSource(file.getFD());
                        // Playback begins in onPrepared once preparation finishes.
                        mPlayer.prepareAsync();
                        mPlayer.setOnPreparedListener(this);
                        mPlayer.setOnCompletionListener(this);
                    }
                } catch (FileNotFoundException e) {
                    Log.e(Mp3Service.TAG, "Error with file not found", e);
                } catch (IOException io) {
                    Log.e(Mp3Service.TAG, "IO EXC: file " + this.fileName + " " + io.getMessage());
                }
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so
        // onStartCommand never receives a null intent from a restart.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if(ringtone) {
            playingRingtone.stop();
        }
        else {
            // The id is looked up by file name rather than taken from mp3.
            int mp3Id = this.mp3SqlHelper.getMp3IdByFilename(this.fileName);
            this.cancelNotification(getApplicationContext());
            if (this.mPlayer != null) {
                this.mp3SqlHelper.updateSecondsInById(mPlayer.getCurrentPosition(), mp3Id);
                this.mPlayer.stop();
                this.mPlayer.release();
            }
            if(telephonyManager != null && this.phoneListener != null) {
                telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Resumes from the position stored in mp3 rather than from where the player paused; pause
     * keeps the two equal. Does nothing after completion or stop, since both null mPlayer.
     */
    public void play() {

        if (this.mPlayer != null) {
                Log.i(Mp3Service.TAG, "PLAY CALLED with mp3 seconds in " + mp3.getSecondsIn());
                this.mPlayer.seekTo(mp3.getSecondsIn());
                this.mPlayer.start();
                this.setPlaying(true);
                this.paused = false;
        }
    }

    /**
     * Called by bound clients and by the call listener when the phone rings.
     */
    public void pause() {

        if (this.mPlayer != null) {
            Log.i(Mp3Service.TAG, "PAUSE CALLED, UPDATING CURR POS TO " + this.mPlayer.getCurrentPosition());
            this.mPlayer.pause();
            this.setPlaying(false);
            // The position is stored both in the database and in memory, so the next play seeks
            // back to exactly this point.
            this.mp3SqlHelper.updateSecondsInById(this.mPlayer.getCurrentPosition(), this.mp3.getMp3Id());
            this.mp3.setSecondsIn(this.mPlayer.getCurrentPosition());
            this.paused = true;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned for every bind, and it hands out this service instance.
        return this.mBinder;
    }



    @Override
    public boolean onUnbind(Intent intent) {
        try {
            // The player is gone once it ended or was stopped, and a ringtone or built-in sound
            // has no mp3 row; a player in another state throws IllegalStateException, which is
            // caught so that unbinding finishes anyway.
            if (this.mPlayer != null && this.mp3 != null) {
                this.mp3SqlHelper.updateSecondsInById(this.mPlayer.getCurrentPosition(), this.mp3.getMp3Id());
            }
        }
        catch(IllegalStateException e) {
            Log.e(Mp3Service.TAG, "UNBIND FAILED ", e);
        }
        return super.onUnbind(intent);
    }

    /**
     * Runs only for mp3 files prepared through prepareAsync, so mp3 is expected to hold the row
     * for fileName.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        this.mp3SqlHelper = new Mp3SqlHelper(getApplicationContext());
        // The listener pauses on an incoming call and resumes when the line goes idle.
        this.phoneListener = new Mp3Service.PhoneStateChangeListener();
        if(this.telephonyManager != null) {
            this.telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        int secondsIn = this.mp3.getSecondsIn();
        Log.d(Mp3Service.TAG, "ON PREPARE : SECONDS: " + secondsIn);
        mp.seekTo(secondsIn);
        mp.start();
        this.setPlaying(true);
        // Starting playback records it as last played and removes the alarm entries tied to this
        // mp3 id.
        this.mp3SqlHelper.updateLastPlayed(this.mp3.getMp3Id());
        AlarmSqlHelper alarmSqlHelper = new AlarmSqlHelper(getApplicationContext());
        alarmSqlHelper.deleteByMp3Id(this.mp3.getMp3Id());
        // Tapping Stop starts this service again with the stop mode, which sends onStartCommand
        // down its stop branch.
        Intent stopMp3ServiceIntent = new Intent(this, Mp3Service.class);
        Bundle modeBundle = new Bundle();
        modeBundle.putString("mode", "stop_mp3_service");
        modeBundle.putString("alarm_filename", this.fileName);
        stopMp3ServiceIntent.putExtras(modeBundle);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext());
        builder.setContentTitle("Stop");
        builder.setSmallIcon(R.drawable.play_download_notification_icon);
        builder.setContentText(this.mp3.getUrl());

        PendingIntent resultPendingIntent = PendingIntent.getService(getApplicationContext(), mp3.getMp3Id(), stopMp3ServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.pause_vector, "Stop", resultPendingIntent);
        notificationManagerCompat.notify(mp3.getMp3Id(), builder.build());

        // A value of 0 still counts, because only the -1 default means no snooze.
        if(this.snoozeMinutes > -1) {
            Log.d(Mp3Service.TAG, "Starting Snooze Activity with " + this.snoozeMinutes + " Snooze min");
           Intent stopIntent = new Intent(getApplicationContext(), SnoozeMp3Alarm.class);
           stopIntent.putExtra("alarm_filename", this.fileName);
           stopIntent.putExtra("snooze_minutes", this.snoozeMinutes);
           // The url is passed on only when the alarm came from a url alarm.
           if(this.fromUrlAlarm) {
               stopIntent.putExtra("url", this.mp3.getUrl());
           }
           stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           stopIntent.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                   | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
           getApplicationContext().startActivity(stopIntent);

       }
       else {
           Log.d(Mp3Service.TAG, "No Snooze min");
       }

    }

    /**
     * Cancels the notification whose id is the mp3 id looked up from fileName, the same id used
     * when posting the Play and Stop notifications.
     */
    public void cancelNotification(Context ctx) {
        int mp3Id = this.mp3SqlHelper.getMp3IdByFilename(this.fileName);
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(mp3Id);
    }



    /**
     * Runs for both file and built-in playback. Nulling mPlayer makes later stop, destroy, unbind,
     * play and pause skip it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if(this.mPlayer != null) {
            this.setPlaying(false);
            Log.d(Mp3Service.TAG, "RELEASING MPLAYER");
            this.mPlayer.release();
            this.mPlayer = null;
            this.cancelNotification(getApplicationContext());
            if (this.telephonyManager != null && this.phoneListener != null) {
                telephonyManager.listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Lets a bound client call play, pause and the accessors on the running instance directly.
     */
    public class Mp3Binder extends Binder {
        public Mp3Service getService() {
            return Mp3Service.this;
        }
    }

    public MediaPlayer getmPlayer() {
        return mPlayer;
    }

    public void setmPlayer(MediaPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public Mp3 getMp3() {
        return mp3;
    }

    public void setMp3(Mp3 mp3) {
        this.mp3 = mp3;
    }

    /**
     * Registered only in onPrepared, so it acts only on mp3 file playback. Ringing pauses and
     * saves the position. Going idle calls play whenever the playing flag is false, and play does
     * nothing once mPlayer is null.
     */
    public class PhoneStateChangeListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if(state == TelephonyManager.CALL_STATE_RINGING) {
                if(Mp3Service.this.isPlaying()) {
                    Mp3Service.this.pause();
                }
            } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                if(!Mp3Service.this.isPlaying()) {
                    Mp3Service.this.play();
                }
            }
        }
    }
}
