/*
 * Forwards a broadcast's alarm_filename extra to Mp3Service in a new intent, dropping every other
 * extra; a missing file name is passed on as null. Both println calls write progress lines to
 * standard output.
 */
package com.brivenor.mp3_website_scanner_alarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivenor.mp3_website_scanner_alarm.service.Mp3Service;

public class StartMp3ServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("IN receive of StartMp3ServiceReceiver");

        // Start service
        String fileName = intent.getStringExtra("alarm_filename");
        System.out.println("Starting Mp3 Service with filename: " + fileName);

        Intent startMp3ServiceIntent = new Intent(context, Mp3Service.class);
        startMp3ServiceIntent.putExtra("alarm_filename", fileName);
        context.startService(startMp3ServiceIntent);
    }
}
