/*
 * Plain mutable holder for one recurring alarm. It has only the default constructor, and every
 * field has a getter and setter that neither checks nor converts values. Ints therefore start at
 * 0, strings at null and repeat at false until they are set, and any rule about ranges or formats
 * rests with whoever fills the object.
 */
package com.brivenor.mp3_website_scanner_alarm.model;

/**
 * One row of recurring_alarms: what rings (alarmType and url, a file name, ringtone or text),
 * when (hourOfDay, minuteOfHour and, when repeating, the day names as a csv), how many mp3s a
 * url alarm downloads, and the snooze minutes.
 */
public class RecurringAlarm {

    private int id;
    private String url;
    private int downloadLimit;
    /**
     * 24-hour clock. A 07:30 alarm is stored as 7 here and 30 in minuteOfHour.
     */
    private int hourOfDay;
    private int minuteOfHour;
    /**
     * Comma-separated upper-case day names in Monday-first order, for example MONDAY,FRIDAY when
     * those two boxes are ticked.
     */
    private String dayName;
    /**
     * Minutes to snooze, for example 5 when the snooze field holds 5.
     */
    private int snoozeTime;
    private String repeatInterval;
    /**
     * Holds the source kind as text. The values seen in use are BUILT_IN, FILE, INPUT_TEXT,
     * MP3_DOWNLOAD, URL and RINGTONE.
     */
    private String alarmType;
    private boolean repeat;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDownloadLimit() {
        return downloadLimit;
    }

    public void setDownloadLimit(int downloadLimit) {
        this.downloadLimit = downloadLimit;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public void setHourOfDay(int hourOfDay) {
        this.hourOfDay = hourOfDay;
    }

    public int getMinuteOfHour() {
        return minuteOfHour;
    }

    public void setMinuteOfHour(int minuteOfHour) {
        this.minuteOfHour = minuteOfHour;
    }

    public String getDayName() {
        return dayName;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    public int getSnoozeTime() {
        return snoozeTime;
    }

    public void setSnoozeTime(int snoozeTime) {
        this.snoozeTime = snoozeTime;
    }

    public String getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(String repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }
}
