/*
 * Records microphone audio to a 3GP file with AAC audio in the app's internal files directory. It
 * then registers the file in the app's mp3 database under a fixed playlist title. The record
 * button needs a non-empty title and no take in progress. It calls newTake to build a fresh
 * MediaRecorder and path, then calls prepare and start. The stop button stops and releases that
 * recorder, adds the file through Mp3SqlHelper, and sets its alias to the entered title. The
 * recording flag alternates the two buttons, and the recorder and filePath set in newTake are
 * shared with the stop handler.
 */
package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class VoiceRecorderFragment extends Fragment {

    /**
     * Replaced for each take by newTake and released when recording stops.
     */
    private MediaRecorder myAudioRecorder;
    /**
     * Set to true just before the recorder is prepared, and cleared only after the take has been
     * saved to the database.
     */
    private boolean recording;
    private String outputFile = null;
    /**
     * Absolute path of the current take. newTake sets it and the stop handler reads it to register
     * the file.
     */
    private String filePath;
    private EditText titleEditText;
    private InterstitialAd interstitial;

    public static VoiceRecorderFragment newInstance(){
        Bundle args = new Bundle();

        VoiceRecorderFragment fragment = new VoiceRecorderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so that Android can recreate them.
     */
    public VoiceRecorderFragment(){
        this.recording = false;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View fragmentView = LayoutInflater.from(this.getContext()).inflate(R.layout.fragment_voice_recorder,
                container, false);
        this.titleEditText = (EditText) fragmentView.findViewById(R.id.voice_recording_title);

        final Button recordBtn = (Button) fragmentView.findViewById(R.id.record_btn);
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(recording){
                    Toast.makeText(getContext(), "Already Recording!", Toast.LENGTH_LONG).show();
                }else{

                    // The title is required up front because the stop handler uses it as the saved
                    // file's alias.
                    if(titleEditText.getText().toString().length() == 0){
                        Toast.makeText(getContext(), "Add a title first", Toast.LENGTH_LONG).show();
                    }else {
                        recording = true;
                        Toast.makeText(getContext(), "Recording", Toast.LENGTH_SHORT).show();
                        // newTake must run first: MediaRecorder needs its source, format, encoder
                        // and output file set before prepare.
                        newTake();
                        try {
                            myAudioRecorder.prepare();
                            myAudioRecorder.start();
                        } catch (IOException e) {
                            System.out.println(e.getMessage());
                            Toast.makeText(getContext(), "ERR IN prepare",
                                    Toast.LENGTH_SHORT).show();
                            System.out.println("ERR RECORD: " + e.getMessage());
                        }


                    }

                }
            }
        });

        final Button stopRecordBtn = (Button) fragmentView.findViewById(R.id.stop_record_btn);
        stopRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!recording){
                    Toast.makeText(getContext(), "Not Recording!", Toast.LENGTH_LONG).show();
                }else {

                    // stop finishes writing the file, so it is complete before it is registered
                    // below.
                    myAudioRecorder.stop();
                    myAudioRecorder.release();

                    Toast.makeText(getContext(), "Stopped Recording", Toast.LENGTH_SHORT).show();

                    // Every take is filed under this one playlist title.
                    final String voicePlaylistTitle = "My Voice Recordings";
                    final Mp3SqlHelper mp3Helper = new Mp3SqlHelper(getContext());
                    // filePath is the same path given to setOutputFile. A new random UUID string
                    // is passed on every save; the title the user entered becomes the alias that
                    // the lists show.
                    mp3Helper.addFile(filePath, UUID.randomUUID().toString(), voicePlaylistTitle, true);
                    // The id is found by looking up the same filePath just passed to addFile, so
                    // the alias goes onto the row added for this take.
                    mp3Helper.updateAlias(titleEditText.getText().toString(), mp3Helper.getMp3IdByFilename(filePath));
                    recording = false;
                }
            }
        });
        return fragmentView;
    }

    /** Sets up a new recorder and file for each take; a released recorder cannot be reused. */
    private void newTake() {
        Date now = new Date();
        // The name is fixed when recording starts, with millisecond resolution.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");
        // The stamp has the form year-month-day_hour:minute:second.millis, giving file names like
        // voice_<stamp>.3gp.
        String dateStrSuffix = format.format(now);
        filePath = getContext().getFilesDir()
                + "/voice_" + dateStrSuffix + ".3gp";
        myAudioRecorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then encoder, with the
        // output file also set before prepare.
        myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        outputFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myrecording.3gp";
        myAudioRecorder.setOutputFile(filePath);
    }
}
