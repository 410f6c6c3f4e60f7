/*
 * Helpers for storage totals, alarm timing and file listings. The size methods read every Mp3 row
 * through Mp3SqlHelper and add up the file lengths. The static time methods subtract the current
 * clock from a target Date and turn the difference into text. moveToNextOccurrence rolls a
 * Calendar forward so that such a target lies in the future.
 */
package com.brivenor.mp3_website_scanner_alarm.util;

import android.content.Context;

import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Util {

    private Context context;
    public Util(Context c)
    {
        context = c;
    }


    public long getAllFilesSize()
    {
        long filesSize = 0;
        Mp3SqlHelper db = new Mp3SqlHelper(context);
        for(Mp3 m : db.getMp3List())
        {
            filesSize += m.getFileLength();
        }
        return filesSize;
    }


    public String getAllFilesSizeInMB()
    {

        long filesSize = getAllFilesSize();

        // Integer division truncates twice, so 1,572,864 bytes prints as "1 MB" and anything under
        // 1,048,576 bytes prints as "0 MB".
        long kilobyte = filesSize / 1024;
        long megabyte = kilobyte / 1024;

        return megabyte + " MB";
    }

    public String convertBytesToMB(long fileSize) {

        long kilobyte = fileSize / 1024;
        long megabyte = kilobyte / 1024;

        return megabyte + " MB";

    }


    /**
     * Puts cal on the minute and, when that moment has already passed, moves it a day at a time
     * to its next occurrence.
     */
    public static void moveToNextOccurrence(Calendar cal) {
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Each pass compares against a fresh "now". A time earlier today moves to tomorrow, and an
        // older date advances until it is after now.
        while (cal.before(Calendar.getInstance())) {
            cal.add(Calendar.DATE, 1);
        }
    }

    public static String getTimeUntilNextAlarmMessage(Date d) {


        // This is negative when d is in the past. Every unit is then zero or negative, and the
        // seconds branch is used.
        long alarmInMS = d.getTime() - System.currentTimeMillis();


        long alarmInDays = (alarmInMS / (1000 * 60 * 60 * 24));
        // Each unit subtracts the larger units already counted. For example, 90,061,000 ms gives 1
        // day, 25 - 24 = 1 hour, 1501 - 1440 - 60 = 1 minute and 1 second.
        long alarmInHours = (alarmInMS / (1000 * 60 * 60) ) - ((alarmInDays) * 24);
        long alarmInMin = (alarmInMS / (1000 * 60)) - ( (alarmInDays) * (24) * (60) ) - ((alarmInHours) * 60);
        long alarmInSec = (alarmInMS / (1000)) - ( (alarmInDays) * (24) * (60) * (60) ) - ((alarmInHours) * 60) * 60 - ((alarmInMin) * 60);



        String alarmText = "Going off in ";

        // The largest nonzero unit picks the format, and smaller units still print when they are
        // zero.
        if(alarmInDays > 0)
        {
            //days - hours
            alarmText += String.format("%d days, %d hours, %d minutes and %d seconds", alarmInDays, alarmInHours, alarmInMin, alarmInSec);
        }
        else if(alarmInHours > 0)
        {
            //hours - minutes
            alarmText += String.format("%d hours, %d minutes and %d seconds", alarmInHours, alarmInMin, alarmInSec);

        }
        else if(alarmInMin > 0)
        {
            //minutes - seconds
            alarmText += String.format("%d minutes, %d seconds", alarmInMin, alarmInSec);
        }
        else
        {
            //just seconds
            alarmText += String.format("%d seconds", alarmInSec);
        }


        return alarmText;
    }


    // This will give the time until the Alarm will fire


    public static String getTimeUntilAlarm(Date time) {


        long millis = time.getTime() - (new Date().getTime());


        // Hours are not reduced by days, so 26 hours prints as "26".
        String s = String .format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        String array[] = s.split(":");

        String hour = array[0];
        String minute = array[1];
        String second = array[2];



        // construct string
        String message = "";

        // The hour part is added only when it is nonzero. Only hours and minutes go into the
        // message.
        if(!hour.equals("00"))
        {
            message += hour + " Hours ,";
        }


        message += minute + "Minutes";



        return message;
    }


    public static String printFileNameWithLastModDate(File file) {

        String formattedDateDisplay = "MM-dd-yyyy hh:mm:ss"; // The formatting code used to display the date of last modification
        // hh is the 12-hour clock, and the pattern has no AM/PM field.
        SimpleDateFormat formatter = new SimpleDateFormat(formattedDateDisplay); // The SimpleDateFormat object used to convert the time to a formatted string

        return file.getAbsolutePath() + " | " + formatter.format(file.lastModified());

    }

}
