/*
 * Settings screen backed by the "mode_prefs" preferences. A switch reads and writes
 * "cellular_enabled", which defaults to true. A button calls EraseAllMp3s and shows the message it
 * returns. A label shows the total size of stored files and, on API 18 and later, the free space
 * on the internal files volume. Preference writes use commit, so they reach storage before the
 * listener returns.
 */
package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.EraseAllMp3s;
import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.util.Util;

public class SettingsFragment extends Fragment {

    private static final String TAG = SettingsFragment.class.getName();

    /**
     * Mirrors the stored preference. It is loaded when the view is created and updated on every
     * toggle.
     */
    private boolean cellularEnabled;

    public static SettingsFragment newInstance(){
        Bundle args = new Bundle();

        SettingsFragment f = new SettingsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(R.layout.settings_fragment, container, false);
        final Switch wifiSwitch = (Switch) fragmentView.findViewById(R.id.wifi_switch);
        final SharedPreferences prefs = getContext().getSharedPreferences("mode_prefs" ,getContext().MODE_PRIVATE) ;
        // true is used when the key has never been written.
        this.cellularEnabled = prefs.getBoolean("cellular_enabled", true);
        if(cellularEnabled){
            wifiSwitch.setChecked(true);
        }else{
            wifiSwitch.setChecked(false);
        }

        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not write the preference again or change the label.
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d(TAG, "SET TO " + b);
                if(b){
                    prefs.edit().putBoolean("cellular_enabled", true).commit();
                    // setChecked with the state the switch already has does not fire the listener
                    // again, so this line causes no recursion.
                    compoundButton.setChecked(true);
                    compoundButton.setText("Cellular Downloads Enabled");
                    compoundButton.setTextColor(getResources().getColor(R.color.green));
                }else{
                    prefs.edit().putBoolean("cellular_enabled", false).commit();
                    compoundButton.setChecked(false);
                    compoundButton.setText("Cellular Downloads Disabled");
                    compoundButton.setTextColor(getResources().getColor(R.color.red));
                }
                cellularEnabled = b;
            }
        });

        final Button deleteAllMp3sBtn = (Button) fragmentView.findViewById(R.id.delete_all_mp3s_button);
        deleteAllMp3sBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The erase runs on the main thread, and the toast shows whatever message execute
                // returns.
                String delMsg = new EraseAllMp3s(getContext()).execute();
                Toast.makeText(getContext(), delMsg, Toast.LENGTH_SHORT).show();
            }
        });


        final TextView fileSizeTextView = (TextView) fragmentView.findViewById(R.id.erase_all_mp3s_text);
        final Util util = new Util(getContext());
        // First set with the file size alone, and replaced below on devices where free space can
        // be read.
        fileSizeTextView.setText("Erase all files (" + util.getAllFilesSizeInMB() + ") ?");
        // Measures the volume that holds the app's internal files directory.
        StatFs stats = new StatFs(getContext().getFilesDir().getPath());
        // StatFs.getAvailableBytes exists only from API 18 (JELLY_BEAN_MR2), so older devices keep
        // the size-only label.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long spaceLeft = stats.getAvailableBytes();
            String mbLeft = util.convertBytesToMB(spaceLeft);
            fileSizeTextView.setText("Erase all files (" + util.getAllFilesSizeInMB() + ") ?\nSpace Left: " + mbLeft);
        }

        return fragmentView;
    }
}
