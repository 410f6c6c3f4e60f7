/*
 * Links one mp3, by id and file name, to one playlist, by id and title. With no constructor, both
 * ids start at zero and both strings at null until set.
 */
package com.brivenor.mp3_website_scanner_alarm.model;

public class PlaylistItem {

    private int playlistId;
    private int mp3Id;
    private String fileName;
    private String playlistTitle;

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

    public String getPlaylistTitle() {
        return playlistTitle;
    }

    public void setPlaylistTitle(String playlistTitle) {
        this.playlistTitle = playlistTitle;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }
}
