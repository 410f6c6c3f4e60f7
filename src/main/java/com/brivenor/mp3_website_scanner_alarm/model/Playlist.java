package com.brivenor.mp3_website_scanner_alarm.model;

import android.os.Bundle;

/**
 * A named playlist. extras carries the mp3 to add while the playlist is offered in add mode.
 */
public class Playlist {

    private int id;
    private String title;
    private Bundle extras;

    public Playlist(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
