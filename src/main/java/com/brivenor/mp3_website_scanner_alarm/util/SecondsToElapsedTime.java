/*
 * Formats a count of seconds as an "Xh Ym Zs" string.
 */
package com.brivenor.mp3_website_scanner_alarm.util;

public class SecondsToElapsedTime {
    int seconds;
    public SecondsToElapsedTime(int s)
    {
        this.seconds=s;
    }

    public String convert()
    {

        int m;
        int s;
        int h;
        String hms;

        if(seconds<60)
            hms="0h 0m "+seconds+"s";
        else if(seconds<3600) {
            // For example, 125 seconds gives m = 2 and s = 5, which prints "0h 2m 5s". With 3725
            // seconds, the next branch gives "1h 2m 5s".
            m = (seconds / 60) % 60;
            s=seconds % 60;
            hms="0h "+m+"m "+s+"s";
        }
        else {
            h=seconds / 3600;
            m = (seconds / 60) % 60;
            s=seconds % 60;
            hms=h+"h "+m+"m "+s+"s";
        }
       return hms;
    }
}
