/*
 * Speaks the text from the "notification_text" extra aloud, prefixed by the current time unless
 * "say_date_before" is false. onStartCommand builds the text first and then creates the
 * TextToSpeech engine. The engine's init callback sets US English and calls speak, which speaks
 * only on Lollipop and later.
 */
package com.brivenor.mp3_website_scanner_alarm.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class TextToSpeechAlarmService extends Service {

    private TextToSpeech tto;
    private String notificationText;
    /**
     * 12-hour time with an AM/PM marker, for example "07:05 AM".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private boolean sayDateBefore = true;

    public TextToSpeechAlarmService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("IN TTO SERVICE");
        notificationText = intent.getStringExtra("notification_text");

        sayDateBefore = intent.getBooleanExtra("say_date_before",true);

        if(sayDateBefore) {
            Calendar cal = Calendar.getInstance();
            String dateBefore = timeFormat.format(cal.getTime());
            notificationText = "Current time: " + dateBefore + " " + notificationText;
        }

        // notificationText must be complete before this point, because speak reads the field only
        // after the engine finishes initializing.
        tto = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if(status != TextToSpeech.ERROR) {
                            tto.setLanguage(Locale.US);
                            speak();
                        }
                    }
                });

        // Not restarted after its process is killed: a restart brings no intent and no text.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void speak(){
        System.out.println("Speak: " + notificationText);
        System.out.println("BUILD VERSION :" + Build.VERSION.SDK_INT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // QUEUE_FLUSH drops anything still queued on this engine, and each call gets a random
            // utterance id.
            tto.speak(notificationText, TextToSpeech.QUEUE_FLUSH, new Bundle(), String.valueOf(new Random().nextInt()));
        }
    }
}
