/*
 * Holds one alarm's mp3 id, file name and trigger time in milliseconds. The constructor sets only
 * the id, so the file name stays null and the time zero until their setters run.
 */
package com.brivenor.mp3_website_scanner_alarm.model;

public class Alarm {
    private int mp3Id;
    private String fileName;
    private long alarmTimeMilli;

    public Alarm(int mp3Id) {
        this.setMp3Id(mp3Id);
    }

    public int getMp3Id() {
        return mp3Id;
    }

    public void setMp3Id(int mp3Id) {
        this.mp3Id = mp3Id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getAlarmTimeMilli() {
        return alarmTimeMilli;
    }

    public void setAlarmTimeMilli(long alarmTimeMilli) {
        this.alarmTimeMilli = alarmTimeMilli;
    }
}
