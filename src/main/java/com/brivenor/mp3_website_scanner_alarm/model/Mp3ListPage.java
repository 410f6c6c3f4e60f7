/*
 * Pairs a title with a list of Mp3 entries. The constructor and setter store the given list
 * reference itself, so later changes through either holder show up in the other.
 */
package com.brivenor.mp3_website_scanner_alarm.model;

import java.util.List;

public class Mp3ListPage {

    private String title;
    private List<Mp3> mp3List;

    public Mp3ListPage(String title, List<Mp3> mp3List) {
        this.title = title;
        this.mp3List = mp3List;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Mp3> getMp3List() {
        return mp3List;
    }

    public void setMp3List(List<Mp3> mp3List) {
        this.mp3List = mp3List;
    }
}
