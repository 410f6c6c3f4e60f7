package com.brivenor.mp3_website_scanner_alarm.model;

import com.brivenor.mp3_website_scanner_alarm.DrawerActivity;

/**
 * One navigation drawer row: its title constant and an icon drawable id (0 for none).
 */
public class DrawerListItem {

    private DrawerActivity.DrawerItemTitles title;
    private int iconId;

    public DrawerListItem(DrawerActivity.DrawerItemTitles title, int iconId) {
        this.title = title;
        this.iconId = iconId;
    }

    public DrawerActivity.DrawerItemTitles getTitle() {
        return title;
    }

    public int getIconId() {
        return iconId;
    }
}
