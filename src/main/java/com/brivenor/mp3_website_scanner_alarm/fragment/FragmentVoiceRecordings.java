/*
 * Shows the stored voice recordings from Mp3SqlHelper in a RecyclerView through
 * Mp3RecyclerAdapter. Its floating button swaps the content_frame container to a new
 * VoiceRecorderFragment. The list is read each time the view is created, so changes show only when
 * this view is built again.
 */
package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.adapter.Mp3RecyclerAdapter;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;

import java.util.List;

public class FragmentVoiceRecordings extends Fragment {
    private List<Mp3> voiceRecordingsList;
    private Mp3SqlHelper mp3Helper;
    private static final String TAG = FragmentVoiceRecordings.class.getName();
    private FloatingActionButton addVoiceRecodingFab;

    /**
     * The arguments bundle is empty and nothing reads it back.
     */
    public static FragmentVoiceRecordings newInstance() {
        Bundle args = new Bundle();
        FragmentVoiceRecordings fragment = new FragmentVoiceRecordings();
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated with the fragment's context instead of the given inflater. attach
        // is false because the fragment manager adds the returned view itself.
        View convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_voice_recordings, container, false);
        addVoiceRecodingFab = (FloatingActionButton) convertView.findViewById(R.id.add_voice_recording_fab);


        addVoiceRecodingFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager manager = getFragmentManager();
                // Because of replace, this fragment leaves content_frame. With no back stack
                // entry, Back does not return here.
                manager.beginTransaction().replace(R.id.content_frame, VoiceRecorderFragment.newInstance()).commit();
            }
        });

        //Fetch the list of recordings:
        mp3Helper = new Mp3SqlHelper(getContext());
        // Only recordings that Mp3SqlHelper reports as voice recordings are listed.
        voiceRecordingsList = mp3Helper.getVoiceRecordings();

        RecyclerView voiceRecordingsRecyclerView = (RecyclerView) convertView.findViewById(R.id.voice_recordings_recycler_view);
        // LinearLayoutManager defaults to a vertical list.
        voiceRecordingsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        Mp3RecyclerAdapter mp3RecyclerAdapter = new Mp3RecyclerAdapter(getContext(), voiceRecordingsList);
        voiceRecordingsRecyclerView.setAdapter(mp3RecyclerAdapter);


        return convertView;
    }//End onCreateView


}//End FragmentVoiceRecordings
