/*
 * Scans a web page or feed for mp3 links, lists what it finds, and shows interstitial ads around
 * scans. onCreate and onResume load the current url, wifi rule and mode from the mode_prefs
 * preferences, and a url_to_follow intent extra can override the stored url. scanClickFunction
 * counts the scan, picks the url to fetch, checks connectivity, shows the progress dialog and
 * starts DownloadFiles. Its doInBackground fetches the page with Jsoup and returns the matching
 * elements. onPostExecute turns those whose link contains mp3 into Mp3 entries for Mp3Adapter and
 * dismisses the dialog.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.brivenor.mp3_website_scanner_alarm.adapter.Mp3Adapter;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class MainActivity extends Options {

    /**
     * Shown just before each DownloadFiles.execute and dismissed as the last step of
     * onPostExecute; because it is not cancelable, the screen stays blocked until the task
     * finishes.
     */
    ProgressDialog progress;
    boolean downloadAllMode;
    /**
     * The current url: the users_set_url preference, replaced by a url_to_follow extra when one is
     * present. An empty string means no url is set, and the literal value "npr" selects the
     * weekday program page in scanClickFunction.
     */
    String urlUserSet;
    /**
     * Set to the number of elements the last scan returned, which includes non-mp3 links.
     */
    int totalFiles;
    // counts how often each scanned link has been seen
    HashMap<String, Integer> dedupeMp3Map = new HashMap<String, Integer>();
    int downloadedCount = 0;
    /**
     * Defaults to true, so a scan is refused without a wifi connection until the user turns the
     * setting off.
     */
    boolean wifiOnly;
    /**
     * Assigned once in onCreate and never refreshed, so every later day-of-week check uses the
     * moment the screen was created.
     */
    public Calendar cal;
    public InterstitialAd interstitial;
    RelativeToAbsoluteUrl urlConverter;
    PendingIntent pi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Any ad object this creates is replaced a few lines below, where the interstitial that
        // actually gets loaded is built.
        loadInterstitialAd();

        progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        progress.setCancelable(false);

        ImageButton refresh = (ImageButton) findViewById(R.id.refresh_button);
        SharedPreferences prefs = getSharedPreferences("mode_prefs", Context.MODE_PRIVATE);
        downloadAllMode = prefs.getBoolean("download_all_mode", false);
        urlUserSet = prefs.getString("users_set_url", "");

        // NewUrl's share path sets url_to_follow, so a shared link replaces the stored url for the
        // scan that start_scan_now triggers below.
        Bundle incomingBundle = this.getIntent().getExtras();
        if (incomingBundle != null) {
            String urlToFollow = incomingBundle.getString("url_to_follow");
            if (urlToFollow != null) {
                // we received a url to follow
                urlUserSet = urlToFollow;
            }
        }

        wifiOnly = prefs.getBoolean("wifi_only", true);

        UrlSqlHelper urlDbHelper = new UrlSqlHelper(getApplicationContext());
        // The helper's onCreate is run against its writable database every time this screen is
        // created.
        urlDbHelper.onCreate(urlDbHelper.getWritableDatabase());

        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.banner_ad_unit_id));

        // Create ad request with the test device.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("F3C2096F2761CBA26868DF83098C5B34").build();

        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);


        // The label shows the current url, or a hint when none is set; scanClickFunction falls
        // back to reading this text.
        TextView urlText = (TextView) findViewById(R.id.enter_url);
        if (urlUserSet.length() > 0) {
            urlText.setText(urlUserSet);
        } else {
            urlText.setText("No url set, use manage urls option to enter a url.");
        }

        cal = Calendar.getInstance();
        // "EEEE" yields the full day name in the default locale, e.g. "Sunday". The
        // checks against "Sunday" and "Saturday" only match English names; every other value takes
        // the weekday branch.
        SimpleDateFormat df = new SimpleDateFormat("EEEE");
        // Debug output only; it has no effect on which url is chosen.
        System.out.println("WHAT DAY IS IT? " + df.format(cal.getTime()));
        System.out.println("WHAT TIEM IS IT? " + cal.getTime());

        Button newUrlBtn = (Button) findViewById(R.id.enter_url_button);
        newUrlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the url manager. It stores the chosen url in users_set_url, which onResume
                // reloads when the user returns here.
                Intent newUrlIntent = new Intent(getApplicationContext(), NewUrl.class);
                startActivity(newUrlIntent);
            }
        });

        // When NewUrl forwards a shared link, this scan starts inside onCreate, before onResume
        // runs, using the url_to_follow value applied above.
        boolean startScanNow = getIntent().getBooleanExtra("start_scan_now", false);
        if (startScanNow == true) {
            scanClickFunction();
        }

        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                scanClickFunction();
                // Runs after the scan, so the refresh button can show an interstitial even on
                // scans whose count is not a multiple of five.
                attemptToShowAd();
            }
        });


        // None of these branches changes any state; only the weekday branch prints.
        if (df.format(cal.getTime()).equals("Sunday")) {

        } else if (df.format(cal.getTime()).equals("Saturday")) {

        } else { // assume weekday
            System.out.println("IN WEEKDAY CASE");
        }

    }

    /**
     * Bumps the persisted scan counter, shows an ad on every fifth scan, then picks the url. A
     * missing wifi connection under the wifi-only rule blocks the scan first. After that the
     * user's url is used, then the label text, then a parameterless task. Each path that starts a
     * task shows the progress dialog first.
     */
    public void scanClickFunction() {
        SharedPreferences prefs = getSharedPreferences("mode_prefs", Context.MODE_PRIVATE);
        int scanCount = prefs.getInt("scan_count", 0);
        scanCount++;

        // commit writes synchronously, so the count survives an app restart; for example, if the
        // stored count is 4, this scan becomes 5 and shows a loaded ad.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("scan_count", scanCount);
        editor.commit();

        if ( scanCount % 5 == 0 && interstitial.isLoaded() ) {
            interstitial.show();
        }

        String nprLink;
        boolean wifiOn = false;
        SimpleDateFormat df = new SimpleDateFormat("EEEE");
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Tests the wifi network specifically, unlike isNetworkAvailable, which accepts any active
        // connection, mobile data included.
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null && mWifi.isConnected()) {
            wifiOn = true;
        }

        // Uses cal from onCreate: a screen opened on a Saturday and scanned after midnight still
        // picks the Saturday page.
        if (df.format(cal.getTime()).equals("Sunday")) {
            nprLink = "http://www.npr.org/programs/weekend-edition-sunday/";
        } else if (df.format(cal.getTime()).equals("Saturday")) {
            nprLink = "http://www.npr.org/programs/weekend-edition-saturday/";
        } else { // assume weekday
            System.out.println("IN WEEKDAY CASE");
            nprLink = "http://www.npr.org/programs/morning-edition/";

        }

        TextView mp3UrlTextView = (TextView) findViewById(R.id.enter_url);
        boolean userHasSetUrl = false;
        if (urlUserSet.length() > 0) {
            userHasSetUrl = true;
        }

        // The wifi gate comes first, so with wifiOnly true and no wifi, no url is scanned whatever
        // is set.
        if (!wifiOn && wifiOnly == true) {
            Toast.makeText(getApplicationContext(), "WIFI NOT CONNECTED, ABORTING" +
                    ", TOGGLE WIFI ON WITH THE 'SETTINGS' MENU ITEM", Toast.LENGTH_LONG).show();
        } else if (userHasSetUrl == true) { // override with manual user entered url if it exists
            Toast.makeText(getApplicationContext(), "Downloading url:" + urlUserSet,
                    Toast.LENGTH_SHORT).show();
            // The literal "npr" maps to the weekday program page; this path starts the task
            // without calling isNetworkAvailable.
            if (urlUserSet.equals("npr")) {
                progress.show();
                new DownloadFiles().execute(nprLink);
            } else if (isNetworkAvailable()) {
                progress.show();
                new DownloadFiles().execute(urlUserSet);
            } else {
                msgNoConnection();
            }
        } else if (mp3UrlTextView.getText() != null && !mp3UrlTextView.getText().toString().equals("")) {
            String url = mp3UrlTextView.getText().toString();
            Toast.makeText(getApplicationContext(), "Downloading url:" + url, Toast.LENGTH_SHORT).show();
            if (isNetworkAvailable()) {
                progress.show();
                new DownloadFiles().execute(url);
            } else {
                msgNoConnection();
            }

        } else {
            Toast.makeText(getApplicationContext(), "Downloading url:" + nprLink, Toast.LENGTH_SHORT).show();
            if (isNetworkAvailable()) {
                progress.show();
                DownloadFiles downloadFiles = new DownloadFiles();
                downloadFiles.execute();

            } else {
                msgNoConnection();
            }

        }
    }

    public void msgNoConnection() {
        Toast.makeText(getApplicationContext(), "No Internet Connection!", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        // The enter_url_button label shows how many urls are stored, so it reflects additions made
        // in NewUrl.
        super.onResume();
        ImageButton button = (ImageButton) findViewById(R.id.refresh_button);

        SharedPreferences prefs = getSharedPreferences("mode_prefs", Context.MODE_PRIVATE);
        downloadAllMode = prefs.getBoolean("download_all_mode", false);
        // The stored url and the url count are reloaded on every resume. The launch intent's
        // url_to_follow is applied after the label is set, so it wins for scanning on every resume.
        urlUserSet = prefs.getString("users_set_url", "");
        ((Button) findViewById(R.id.enter_url_button)).setText("Manage Urls ( " + new UrlSqlHelper(this).getUrlCount() + " )");
        TextView urlText = (TextView) findViewById(R.id.enter_url);
        if (urlUserSet.length() > 0) {
            urlText.setText(urlUserSet);
        } else {
            urlText.setText("No url set, use manage urls option to enter a url.");
        }
        // Reloaded so a change made on the settings screen applies to the next scan without
        // recreating this screen.
        wifiOnly = prefs.getBoolean("wifi_only", true);

        Bundle incomingBundle = this.getIntent().getExtras();
        if (incomingBundle != null) {
            String urlToFollow = incomingBundle.getString("url_to_follow");
            if (urlToFollow != null) {
                // we recieved a url to follow
                urlUserSet = urlToFollow;
            }
        }

    }

    /**
     * True only when some network is active and connected, whether wifi or mobile; a null active
     * network means offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads a click count stored under the click_count_key preference; a missing count reads as 0,
     * which passes the multiple-of-3 test, so the ad object is built on a first run.
     */
    public void loadInterstitialAd() {
        /* Click Count Variables */
        String click_count_key = getResources().getString(R.string.click_count_key);
        SharedPreferences mSettings = getSharedPreferences("mode_prefs", Context.MODE_PRIVATE);
        int cnt;
        cnt = mSettings.getInt(click_count_key, 0);
        if (cnt % 3 == 0) {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.banner_ad_unit_id));
            // Create ad request with the test device.
            AdRequest adRequest = new AdRequest.Builder().
                    addTestDevice("F3C2096F2761CBA26868DF83098C5B34").build();
        }
    }

    /**
     * Does nothing when no ad has finished loading, so a click never waits on the ad.
     */
    public void attemptToShowAd() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }


    /**
     * The background step returns the matched elements, and onPostExecute runs on the UI thread to
     * build the list from them.
     */
    class DownloadFiles extends AsyncTask<String, Void, Elements> {
        /**
         * Written in doInBackground and read in onPostExecute to resolve relative links; this
         * relies on AsyncTask running onPostExecute only after doInBackground.
         */
        String scannedUrl;

        @Override
        protected Elements doInBackground(String... url) {
            String selector = "a";
            String fullUrl = url[0];
            scannedUrl = fullUrl;

            System.out.println("do in bg url: " + fullUrl);

            Elements downloadLinks = new Elements();
            boolean xml = false;
            // This first request only reads the content-type header; a network error or a missing
            // header is caught here and leaves xml false, so the page is handled as html.
            try {
                // check if its an rss , if it is, we will have to use the xmlparser
                String contentTypeHeaderString = Jsoup.connect(fullUrl).timeout(30000).ignoreContentType(true).execute().header("content-type");
                System.out.println("CONTENT-TYPE OF URL : " + fullUrl + " >>  " + contentTypeHeaderString);
                if (contentTypeHeaderString.indexOf("xml") > -1) {
                    xml = true;
                }
            } catch (Exception e) {
                System.out.println("CONTENT TYPE ERR: " + e.getMessage());
            }


            try {
                // Feeds are fetched a second time, parsed with the xml parser, and their enclosure
                // elements are collected; these carry the file in a url attribute.
                if (xml) {
                    String htmlText = Jsoup.connect(fullUrl).timeout(30000).ignoreContentType(true).execute().body();
                    Document xmlDoc = Jsoup.parse(htmlText, "", Parser.xmlParser());
                    downloadLinks = xmlDoc.select("enclosure");
                    String newText = String.valueOf(downloadLinks.size());
                    System.out.println("MP3 COUNT: " + newText);
                } else { // assume html
                    // get without ignoreContentType makes Jsoup reject non-html responses with an
                    // IOException, which the catch below turns into an empty result.
                    Document document = Jsoup.connect(fullUrl).timeout(30000).get();
                    System.out.println(document.body());
                    downloadLinks = document.select(selector);
                    String newText = String.valueOf(downloadLinks.size());
                    System.out.println("MP3 COUNT: " + newText);
                    // The data-uri fallback runs only when the page has no anchors at all; a page
                    // with any link never reaches it.
                    if (downloadLinks.size() == 0) {
                        // no links found, fall back to elements whose data-uri attribute points at an mp3
                        downloadLinks = document.select("*[data-uri*=mp3]");
                        if (downloadLinks.size() > 0) {
                            //mp3 links were found
                            System.out.println("MP3s found:" + downloadLinks.size());
                            for (Element e : downloadLinks) {
                                String mp3 = e.attr("data-uri");
                                System.out.println("MP3 LINK: " + mp3);
                            }

                        } else {
                            System.out.println("NO MP3s found");
                        }
                    }
                }

            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                System.out.println("ERR :: " + e.getMessage());
            }
            return downloadLinks;

        }

        @Override
        protected void onPostExecute(Elements listItems) {

            int mp3Count = 0;
            ArrayList<String> attrsFound = new ArrayList<String>();
            TextView view = (TextView) findViewById(R.id.files);
            int count = 0;
            LinearLayout layout = (LinearLayout) findViewById(R.id.linear);
            int adCount = 0;

            totalFiles = listItems.size();
            Toast.makeText(getApplicationContext(), "TOTAL LINKS SCANNED : " + totalFiles, Toast.LENGTH_SHORT).show();

            ArrayList<Mp3> foundMp3Arr = new ArrayList<Mp3>();

            for (Element li : listItems) {
                adCount++;

                count++;
                // Relative hrefs are resolved against the url actually scanned (an npr page or a
                // shared link).
                String originalUrl = scannedUrl;
                String fileToDownload = "";
                String href = "";

                // Attributes are tried in order href, url, data-uri. An element with none of them
                // keeps an empty href and file path, and the mp3 test below then drops it.
                if (li.hasAttr("href")) {
                    // convert any relative urls to absolute
                    href = new RelativeToAbsoluteUrl(originalUrl).ensureAbsoluteUrl(li.attr("href"));
                    String fileName = Uri.parse(href).getLastPathSegment();
                    fileToDownload = getApplicationContext().getFilesDir() + "/" + fileName;


                } else if (li.hasAttr("url")) {
                    // TODO convert relative to absolute, pick up base url from <base> tag first if it
                    // exists.
                    href = li.attr("url");
                    String fileName = Uri.parse(href).getLastPathSegment();
                    fileToDownload = getApplicationContext().getFilesDir() + "/" + fileName;
                } else if (li.hasAttr("data-uri")) {
                    href = li.attr("data-uri");

                    String fileName = Uri.parse(href).getLastPathSegment();
                    fileToDownload = getApplicationContext().getFilesDir() + "/" + fileName;

                }
                // The map is a field, so links seen in earlier scans of this screen remain
                // recorded. Every href is recorded, including empty and non-mp3 ones.
                if (!dedupeMp3Map.containsKey(href)) {
                    dedupeMp3Map.put(href, 1);
                } else {
                    System.out.println("HAS DEDUPED KEY:" + dedupeMp3Map.get(href) + " FOR " + href);
                }
                System.out.println("Setting href map for " + href + " to " + 1);
                // Marks whether a file with this name is already in the app's files directory.
                boolean existsCheck = (new File(fileToDownload)).exists();

                Mp3 foundMp3 = new Mp3();
                // A plain case-sensitive substring test, so mp3 anywhere in the link counts, in
                // the path or in the query alike.
                if (href.indexOf("mp3") != -1) {
                    mp3Count++;
                    Date alarmDate = cal.getTime();

                    foundMp3.setSourceUri(href);
                    // Always present, because the step above puts every href into the map first.
                    int hrefCount = dedupeMp3Map.get(href);
                    System.out.println("ALDA:" + alarmDate);

                    System.out.println("COUNT 0 - ADDING HREF");
                    foundMp3.setFileName(fileToDownload);
                    foundMp3.setSnoozeFlag(false);

                    foundMp3.setMp3Id(-1);
                    foundMp3.setExistsFlag(existsCheck);
                    // Stores the configured url, not scannedUrl, so on the weekday path this is
                    // the literal "npr".
                    foundMp3.setUrl(urlUserSet);

                    // The count goes from 1 to 2 once and then stays at 2. If a link appears twice
                    // in one scan, both entries are added to the list; the map only records that
                    // the link was seen again.
                    if (hrefCount == 1) {
                        hrefCount += 1;
                        dedupeMp3Map.put(href, hrefCount);
                    }
                    foundMp3Arr.add(foundMp3);

                }

            }
            // end foreach

            ListView mp3ListView = (ListView) findViewById(R.id.listview);
            Mp3Adapter adapter = new Mp3Adapter(MainActivity.this, foundMp3Arr);
            // The add-to-playlist control is hidden for scan results; the dialog is dismissed only
            // after the adapter is attached.
            adapter.setHideAddToPlaylist(true);
            mp3ListView.setAdapter(adapter);
            progress.dismiss();
        }
    }
}
