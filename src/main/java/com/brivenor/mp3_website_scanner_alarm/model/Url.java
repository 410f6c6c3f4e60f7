/*
 * Holds one saved url row. id and url are fixed at construction, while the login, the update-check
 * settings, the day csv and the search-result metadata are set afterwards through setters.
 * getArtistInfo joins artistName and collectionName for display and skips whichever of them is
 * null or empty. searchResult starts false, and the other reference fields start null until set.
 */
package com.brivenor.mp3_website_scanner_alarm.model;

/**
 * One saved url (a page or podcast feed) with its login, its background update check and, for
 * podcast search results, the artist and collection it came with.
 */
public class Url {

    private int id;
    private String url;
    private String userName;
    private String password;
    /**
     * An int flag rather than a boolean: it reads 1 once the auto-check is switched on and 0 once
     * it is switched off.
     */
    private int checkForUpdates;
    /**
     * Minutes between background checks, for example 60 for an hourly check.
     */
    private int checkForUpdatesIntervalMinutes;
    private String artistName;
    private String collectionName;
    /**
     * Days the update check runs on, as comma-separated upper-case day names.
     */
    private String dayCsv;
    private boolean searchResult = false;

    public Url(int id, String url) {
        this.id = id;
        this.url = url;
    }

    /**
     * "artist - collection" for search results that carry them, else "". Never null.
     */
    public String getArtistInfo() {
        String info = "";
        // A null or empty artistName contributes nothing, so neither field can inject the text
        // "null".
        if (artistName != null && artistName.length() > 0) {
            info += artistName;
        }
        if (collectionName != null && collectionName.length() > 0) {
            // The separator is added only when something precedes it. A collection "C" alone gives
            // "C", and artist "A" with collection "C" gives "A - C".
            info += (info.length() > 0 ? " - " : "") + collectionName;
        }
        return info;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getCheckForUpdates() {
        return checkForUpdates;
    }

    public void setCheckForUpdates(int checkForUpdates) {
        this.checkForUpdates = checkForUpdates;
    }

    public int getCheckForUpdatesIntervalMinutes() {
        return checkForUpdatesIntervalMinutes;
    }

    public void setCheckForUpdatesIntervalMinutes(int checkForUpdatesIntervalMinutes) {
        this.checkForUpdatesIntervalMinutes = checkForUpdatesIntervalMinutes;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getDayCsv() {
        return dayCsv;
    }

    public void setDayCsv(String dayCsv) {
        this.dayCsv = dayCsv;
    }

    public boolean isSearchResult() {
        return searchResult;
    }

    public void setSearchResult(boolean searchResult) {
        this.searchResult = searchResult;
    }
}
