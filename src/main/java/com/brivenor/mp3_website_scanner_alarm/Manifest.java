/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.brivenor.mp3_website_scanner_alarm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brivenor.mp3_website_scanner_alarm.permission.C2D_MESSAGE";
    }
}
