/*
 * Settings screen that reads and writes the mode_prefs shared preferences and offers maintenance
 * actions. The snooze picker and the wifi button each write their value to mode_prefs as soon as
 * it changes. The wifi flag is also kept in a field so the button knows which way to toggle. Other
 * buttons stop Mp3Service and send the stored urls to PostToUniqueMp3Urls, and the file label
 * shows current file usage and, on API 18 and later, free internal storage.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.async.PostToUniqueMp3Urls;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.util.Util;

import java.util.ArrayList;

public class Settings extends Options {
    /**
     * Mirrors the wifi_only preference, true when unset; the wifi button flips both together.
     */
    boolean wifiOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download_all);

        setTitle("Settings");

        //WIFI RESTRICT
        SharedPreferences prefs = this.getSharedPreferences("mode_prefs", Context.MODE_PRIVATE);
        wifiOnly = prefs.getBoolean("wifi_only", true);

        final NumberPicker picker = (NumberPicker) findViewById(R.id.snooze_minutes);
        // The range is 1 to 30 minutes. The picker opens at the stored value, 5 if none, and each
        // change writes snooze_time to mode_prefs.
        picker.setMaxValue(30);
        picker.setMinValue(1);
        picker.setValue(prefs.getInt("snooze_time", 5));
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                SharedPreferences prefs = getSharedPreferences("mode_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("snooze_time", newVal);
                // commit writes synchronously and blocks until the value is stored.
                editor.commit();

            }
        });


        final Button eraseBtn = (Button) findViewById(R.id.erase_all_btn);
        eraseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String delMsg = new EraseAllMp3s(getApplicationContext()).execute();
                Toast.makeText(getApplicationContext(), delMsg, Toast.LENGTH_SHORT).show();
            }
        });


        final TextView fileSizeTextView = (TextView) findViewById(R.id.erase_all_mp3s_text);
        Util util = new Util(getApplicationContext());
        fileSizeTextView.setText("Erase all files (" + util.getAllFilesSizeInMB() + ") ?");

        // StatFs on the app's internal files directory, so the free space shown is for that
        // storage volume.
        StatFs stats = new StatFs(getFilesDir().getPath());


        // getAvailableBytes exists only from API 18, so older devices keep the label set above
        // without the free space line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long spaceLeft = stats.getAvailableBytes();
            String mbLeft = util.convertBytesToMB(spaceLeft);
            fileSizeTextView.setText("Erase all files (" + util.getAllFilesSizeInMB() + ") ?"
                    + "\nSpace Left: " + mbLeft);
        }


        final TextView wifiRestrictText = (TextView) findViewById(R.id.wifi_text);

        // The label describes the current mode and what pressing the button will switch to.
        if (wifiOnly) {
            wifiRestrictText.setText("Wifi only mode is on, press button to turn it off, so you can use mobile data");
        } else {
            wifiRestrictText.setText("Wifi only mode is off, press button to turn it on, so you are restricted to using wifi only");
        }

        final Button wifiButton = (Button) findViewById(R.id.wifi_button);
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("mode_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String updateText;
                // Toggles the stored flag and the field together so later presses keep
                // alternating.
                if(wifiOnly){
                    editor.putBoolean("wifi_only", false);
                    updateText = "Set to use Wifi or mobile data";
                    wifiOnly = false;
                }else{
                    editor.putBoolean("wifi_only", true);
                    updateText = "Set to Wifi Only";
                    wifiOnly = true;
                }
                editor.commit();
                wifiRestrictText.setText(updateText);
            }
        });


        final Button eraseButton = (Button) findViewById(R.id.erase_all_btn);
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new EraseAllMp3s(getApplicationContext()).execute();
            }
        });

        final Button stopSnoozeButton = (Button) findViewById(R.id.stop_snooze_btn);
        stopSnoozeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent stopSnoozeIntent = new Intent(getApplicationContext(), Mp3Service.class);
                // Stops Mp3Service with a bare intent carrying no extras.
                stopService(stopSnoozeIntent);
            }
        });


        final Button importBtn = (Button) findViewById(R.id.mp3_import_button);
        importBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All stored urls are read on the UI thread and handed to the task in one list.
                UrlSqlHelper urlHelper = new UrlSqlHelper(getApplicationContext());
                ArrayList<Url> urlList = urlHelper.getUrlList();
                ArrayList<String> uniqueList = new ArrayList<String>();
                Toast.makeText(getApplicationContext(), "Importing Urls", Toast.LENGTH_SHORT).show();
                System.out.println("URL COUNT: " + urlList.size());
                // The catch covers exceptions thrown by the execute call itself and only logs
                // them.
                try {
                    new PostToUniqueMp3Urls(getApplicationContext()).execute(urlList);
                } catch (Exception e) {
                    System.out.println("POST MP3 UNIQUE ERR:" + e.getMessage());
                }
            }
        });

    }


}
