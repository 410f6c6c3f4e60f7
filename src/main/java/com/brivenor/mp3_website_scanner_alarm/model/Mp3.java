/*
 * Holds one mp3 entry's metadata: ids, sort position, file name, url, dates kept as strings,
 * alias, source uri, flags for existence, protection and snooze, seconds in, file length,
 * last-played time and two display flags. Most fields are public and also have accessors, so
 * either route changes the same value. The exists field is reached through setExistsFlag and
 * getExistsFlag. Only openMenu and voiceRecording get explicit false defaults; the rest take Java
 * defaults.
 */
package com.brivenor.mp3_website_scanner_alarm.model;

public class Mp3 {

    public int mp3Id;
    public int sort;
    public String fileName;
    public String url;
    public String lastModifiedDate;
    public String insertDate;
    public String alias;
    public String sourceUri;
    public boolean exists;
    public int secondsIn;
    public boolean protectFlag;
    public boolean snoozeFlag;
    /**
     * These four fields are private, so only their accessors reach them; both longs start at zero.
     */
    private long fileLength;
    private long lastPlayed;
    private boolean openMenu = false;
    private boolean voiceRecording = false;

    /**
     * Returns the text after the last slash, e.g. "music/a.mp3" gives "a.mp3", and a name with no
     * slash comes back whole. Trailing slashes are ignored because split drops trailing empty
     * strings, so "a/b/" gives "b". A null name throws NullPointerException, and a name made only
     * of slashes splits to an empty array and throws ArrayIndexOutOfBoundsException.
     */
    public static String getLastPartOfFile(String fileName) {
        String[] split = fileName.split("/");
        return split[split.length - 1];
    }

    @Override
    public String toString() {
        // The label is the bare file name, so entries with the same name in different folders show
        // the same text.
        return getLastPartOfFile(getLastPartOfFile(this.getFileName()));
    }

    public boolean isSnoozeFlag() {
        return snoozeFlag;
    }

    public void setSnoozeFlag(boolean snoozeFlag) {
        this.snoozeFlag = snoozeFlag;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getMp3Id() {
        return mp3Id;
    }

    public void setMp3Id(int mp3Id) {
        this.mp3Id = mp3Id;
    }

    public void setExistsFlag(boolean ex) {
        this.exists = ex;
    }

    public boolean getExistsFlag() {
        return this.exists;
    }


    public String getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    public int getSecondsIn() {
        return secondsIn;
    }

    public void setSecondsIn(int secondsIn) {
        this.secondsIn = secondsIn;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public boolean isProtectFlag() {
        return protectFlag;
    }

    public void setProtectFlag(boolean protectFlag) {
        this.protectFlag = protectFlag;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(String insertDate) {
        this.insertDate = insertDate;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(long lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isOpenMenu() {
        return openMenu;
    }

    public void setOpenMenu(boolean openMenu) {
        this.openMenu = openMenu;
    }


    public boolean isVoiceRecording() {
        return voiceRecording;
    }

    public void setVoiceRecording(boolean voiceRecording) {
        this.voiceRecording = voiceRecording;
    }
}
