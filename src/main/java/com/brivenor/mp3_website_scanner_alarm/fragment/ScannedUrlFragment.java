/*
 * Scans a web page or feed for MP3 links and lists what it finds, with an interstitial ad and a
 * radar animation around the scan. onCreateView reads mode settings from the "mode_prefs"
 * SharedPreferences, prepares the ad, starts the radar and, if asked, starts a scan at once.
 * scanClickFunction checks connectivity and the cellular setting, then runs DownloadFiles on a
 * background thread to fetch the url argument with Jsoup and pick out MP3 elements. On the UI
 * thread, onPostExecute turns each element into an Mp3 with a local file path and an exists flag,
 * shows them in a list and stops the radar. dedupeMp3Map keeps per-link counts for as long as this
 * fragment instance lives.
 */
package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.RadarView;
import com.brivenor.mp3_website_scanner_alarm.RelativeToAbsoluteUrl;
import com.brivenor.mp3_website_scanner_alarm.adapter.Mp3Adapter;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class ScannedUrlFragment extends Fragment {
    private static final String TAG = ScannedUrlFragment.class.getName();

    private PendingIntent pi;
    private Url urlObj;
    boolean downloadAllMode;
    private static final String ARGS_URL = "url";
    private static final String ARGS_USERNAME = "username";
    private static final String ARGS_PASSWORD = "password";
    private static final String ARGS_SCAN_NOW = "start_scan_now";
    /**
     * The url saved in preferences under "users_set_url". It is what the screen shows and what
     * each found Mp3 is tagged with, while the scan itself fetches the url argument.
     */
    private String urlUserSet;
    private View view;
    /**
     * Counts every element the scan returned, including those later dropped for not containing
     * "mp3".
     */
    private int totalFiles;
    public Calendar cal;
    public InterstitialAd interstitial;
    private boolean cellularEnabled = true;
    private RadarView radarView;

    /**
     * Keyed by resolved link. A link gets 1 the first time it is seen and 2 once it has produced
     * an Mp3, and the count never goes higher. As a field, it carries over between scans run from
     * the same fragment instance.
     */
    private HashMap<String, Integer> dedupeMp3Map = new HashMap<String, Integer>();
    public static ScannedUrlFragment newInstance(String url, boolean startScanNow) {
        Bundle args = new Bundle();
        args.putString(ARGS_URL, url);
        args.putBoolean(ARGS_SCAN_NOW, startScanNow);
        ScannedUrlFragment fragment = new ScannedUrlFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the view
        view = inflater.inflate(R.layout.fragment_scanned_url, container, false);
        // The ad built here may be replaced a few lines below, where a new interstitial is always
        // created and loaded.
        loadInterstitialAd();
        radarView = (RadarView)view.findViewById(R.id.scanned_url_radar_view);
        radarView.setShowCircles(true);
        radarView.setVisibility(View.VISIBLE);
        radarView.startAnimation();
        // All settings on this screen come from the private "mode_prefs" file: download_all_mode
        // defaults to false, users_set_url to "", and cellular_enabled to true.
        SharedPreferences prefs = getContext().getSharedPreferences("mode_prefs" , Context.MODE_PRIVATE);
        this.downloadAllMode = prefs.getBoolean("download_all_mode", false);

        this.urlUserSet = prefs.getString("users_set_url", "");

        this.cellularEnabled = prefs.getBoolean("cellular_enabled", true);

        final UrlSqlHelper urlDbHelper = new UrlSqlHelper(getContext());
        // Runs the helper's onCreate on the writable database before the lookup, so the query
        // below runs against that prepared database.
        urlDbHelper.onCreate(urlDbHelper.getWritableDatabase());
        urlObj = urlDbHelper.getUrlObjByUrl(urlUserSet);
        // Always creates and loads an interstitial, so interstitial is non-null by the time
        // scanClickFunction or attemptToShowAd checks isLoaded.
        interstitial = new InterstitialAd(getContext());
        interstitial.setAdUnitId(getString(R.string.banner_ad_unit_id));
        AdRequest adRequest =
                new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                        .build();
        interstitial.loadAd(adRequest);

        final TextView urlText = (TextView) view.findViewById(R.id.enter_url);

        if (urlUserSet.length() > 0) {
            urlText.setText(this.urlUserSet);
        } else {
            urlText.setText("No url set, use manage urls option to enter a url.");
        }

        cal = Calendar.getInstance();

        // Unboxing needs the key to be present; newInstance always puts it. A fragment built any
        // other way would fail here.
        boolean startScan = (boolean)this.getArguments().get(ARGS_SCAN_NOW);

        if(startScan) {
            this.scanClickFunction();
        }
        return view;
    }

    /**
     * Each call counts as one scan, even if no network is available.
     */
    public void scanClickFunction() {
        SharedPreferences prefs = getContext().getSharedPreferences("mode_prefs" , Context.MODE_PRIVATE);
        int scanCount =  prefs.getInt("scan_count", 0);
        scanCount++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("scan_count", scanCount);

        editor.commit();
        // commit writes the new count synchronously before it is tested. The ad can show on the
        // 5th, 10th, 15th scan and so on, and only if loading has finished.
        if(scanCount % 5 == 0 && interstitial.isLoaded()) {
            interstitial.show();
        }

        //MAKE SURE NETWORK IS AVAILABLE BEFORE DOWNLOADING
        boolean isOnWifi = false;
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo for Wi-Fi is treated the same as disconnected.
        if(mWifi == null || !mWifi.isConnected()) {
            Log.d(TAG, "USER HAS WIFI OFF");
        } else {
            isOnWifi = true;
            Log.d(TAG, "USER HAS WIFI ON");
        }

        // First refuses when there is no active connection of any kind. Then it refuses when the
        // device is off Wi-Fi and the user has turned cellular use off. Only after both checks is
        // the background scan started.
        if(!isNetworkAvailable()) {
            Toast.makeText(getContext(), "No Network Connection at all!", Toast.LENGTH_LONG).show();
        } else if( !(isOnWifi) && !(cellularEnabled)) {
            String msg = "";
            if(!isOnWifi) msg += "Wifi Is off.";
            if(!cellularEnabled) msg += "You do not have cellular enabled.";
                msg += "Go to Settings to enable it.";
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), "Downloading url: " + this.getArguments().getString(ARGS_URL), Toast.LENGTH_SHORT).show();
            // The scan fetches the url passed to newInstance, and the result is delivered later to
            // onPostExecute on the UI thread.
            new DownloadFiles().execute(this.getArguments().getString(ARGS_URL));

        }
    }

    /**
     * The interstitial is only built here when the stored click count is a multiple of 3,
     * including the default 0. The count is read but not changed.
     */
    public void loadInterstitialAd() {
        String clickCountKey = getResources().getString(R.string.click_count_key);

        SharedPreferences prefs = getContext().getSharedPreferences("mode_prefs", Context.MODE_PRIVATE);
        int clickCount = prefs.getInt(clickCountKey, 0);
        if(clickCount % 3 == 0) { //create the ad on every third click
            interstitial = new InterstitialAd(getContext());
            interstitial.setAdUnitId(getString(R.string.banner_ad_unit_id));
        }
    }

    public void attemptToShowAd() {
        if( interstitial.isLoaded() ) {
            interstitial.show();
        }
    }

    /**
     * Formats cal with df and compares the result with "Sunday" and "Saturday", so df must produce
     * full English day names for the weekend links to be chosen. Every other value falls through
     * to the weekday link.
     */
    private String getNprLink(DateFormat df, Calendar cal) {
        String s;
        if(df.format(cal.getTime()).equals("Sunday")) {
            s = "http://www.npr.org/programs/weekend-edition-sunday/";
        }
        else {
            if(df.format(cal.getTime()).equals("Saturday")) {
                s = "http://www.npr.org/programs/weekend-edition-saturday/";
            } else {
                s = "http://www.npr.org/programs/morning-edition/";
                System.out.println("IN WEEKDAY CASE");
            }
        }

        return s;
    }

    /**
     * Keeps only the last name component, so "a/b/show.mp3" becomes "show.mp3". "." or ".." become
     * empty, so the result stays inside the app's private files directory, for example filesDir +
     * "/show.mp3".
     */
    private String resolveDownloadPath(String fileName) {
        String name = fileName == null ? null : new File(fileName).getName();
        if (".".equals(name) || "..".equals(name)) {
            name = "";
        }
        return getContext().getFilesDir() + "/" + name;
    }

    /**
     * Checks the currently active network of any type, unlike the Wi-Fi-only check in
     * scanClickFunction.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    class DownloadFiles extends AsyncTask<String, Void, Elements> {
        /**
         * Matches anchors whose href contains "mp3" anywhere, so links with "mp3" in a directory
         * or query part match as well.
         */
        String hrefSelector ="a[href*=mp3]";

        protected Elements doInBackground(String... arg) {
            String[] VALID_STREAM_STREAM_SELECTORS = new String[]{"a[href*=mp3]", "*[data-source*=mp3]"};

            String url = arg[0];
            System.out.println("do in bg url: " + url);
            Elements downloadLinks = new Elements();
            boolean xml = false;
            try
            {
                // This first request only reads the content-type header, and ignoreContentType
                // lets Jsoup accept non-HTML responses. If the header is missing or the request
                // fails, the exception is caught and xml stays false, so the HTML path is used.
                final Connection.Response response = Jsoup.connect(url).timeout(30000)
                        .ignoreContentType(true).execute();

                String contentTypeHeaderString = response.header("content-type");
                System.out.println("CONTENT-TYPE OF URL : " + url + " >>  " + contentTypeHeaderString);
                if(contentTypeHeaderString.indexOf("xml") > -1) {
                    xml = true;
                }


            } catch(Exception ex) {
                System.out.println("CONTENT TYPE ERR: " + ex.getMessage());

            }
            try {
                // XML responses are fetched a second time and parsed with the XML parser. RSS
                // enclosure elements are collected, and onPostExecute later reads their "url"
                // attribute.
                if(xml) {
                    final Connection.Response response = Jsoup.connect(url).timeout(30000)
                            .ignoreContentType(true).execute();

                    String htmlText = response.body();
                    Document xmlDoc = Jsoup.parse(htmlText, "", Parser.xmlParser());

                    downloadLinks = xmlDoc.select("enclosure");
                    String msg = "MP3 COUNT: " + downloadLinks.size();
                    System.out.println(msg);
                } else {

                    // Use Jsoup to read the webpage source.
                    final Document doc = Jsoup.connect(url).timeout(30000).get();


                    // HTML selectors are tried in order: anchor hrefs first, then any element's
                    // data-uri, then data-source on divs. Each fallback runs only if the previous
                    // one found nothing.
                    downloadLinks = doc.select(hrefSelector);
                    String msg = "MP3 COUNT: " + downloadLinks.size();
                    System.out.println(msg);

                    //check data-uri

                    if(downloadLinks.size() == 0) {
                        downloadLinks = doc.select("*[data-uri*=mp3]");
                        if (downloadLinks.size() > 0) {
                            System.out.println("MP3s found:" + downloadLinks.size());
                            for (Element mp3Elem : downloadLinks) {
                                String mp3Link = mp3Elem.attr("data-uri");
                                System.out.println("MP3 LINK: " + mp3Link);
                            }
                        } else {
                            System.out.println("NO MP3s found");
                        }
                    }
                    if(downloadLinks.size() == 0) { //data-source within div
                        downloadLinks = doc.select("div[data-source*=mp3]");
                        if (downloadLinks.size() > 0) {
                            System.out.println("MP3s found:" + downloadLinks.size());
                            for (Element mp3Elem : downloadLinks) {
                                String mp3Link = mp3Elem.attr("data-source");
                                System.out.println("MP3 LINK: " + mp3Link);
                            }
                        } else {
                            System.out.println("NO MP3s found");
                        }
                    }
                }

            } catch (IOException ioe) {
                ioe.printStackTrace();
                System.out.println("ERR :: " + ioe.getMessage());
            }

            // On an IOException this is whatever had been selected before the failure, often an
            // empty Elements, so onPostExecute always gets a non-null collection.
            return downloadLinks;
        }

        /**
         * AsyncTask calls this on the UI thread. Bailing out when the fragment is detached keeps
         * the code below from touching a view and context that are gone.
         */
        protected void onPostExecute(Elements listItems) {
            // A scan that ends after its screen was left has nowhere to show.
            if (getContext() == null) {
                return;
            }
            int mp3Count = 0;
            List<String> mp3Names = new ArrayList<String>();
            TextView finishOutput = (TextView)view.findViewById(R.id.files);
            int count = 0;
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.linear);
            int adCount = 0;
            totalFiles = listItems.size();
            Toast.makeText(getContext(),  "TOTAL LINKS SCANNED : " + totalFiles, Toast.LENGTH_SHORT).show();
            ArrayList<Mp3> foundMp3Arr = new ArrayList<Mp3>();

            for (Element li : listItems) {
                adCount++;
                count++;

                SharedPreferences prefs = getContext().getSharedPreferences("mode_prefs" , Context.MODE_PRIVATE);
                // Relative hrefs are resolved against the saved url, not against the url that was
                // actually fetched.
                String originalUrl = prefs.getString("users_set_url","");
                String href = "";
                String fileName = "";

                String fileToDownload = "";
                // The first attribute present wins, in the order href, url, data-uri, data-source.
                // An element with none of them leaves href and fileToDownload as "".
                if (li.hasAttr("href")) {
                    RelativeToAbsoluteUrl r_urlObj = new RelativeToAbsoluteUrl(originalUrl);

                    href = r_urlObj.ensureAbsoluteUrl(li.attr("href"));
                    fileName = Uri.parse(href).getLastPathSegment();
                    fileToDownload = resolveDownloadPath(fileName);
                } else if (li.hasAttr("url")) {
                    href = li.attr("url");
                    fileName = Uri.parse(href).getLastPathSegment();
                    fileToDownload = resolveDownloadPath(fileName);
                } else if (li.hasAttr("data-uri")) { //Try data-uri
                    href = li.attr("data-uri");
                    fileName = Uri.parse(href).getLastPathSegment();
                    fileToDownload = resolveDownloadPath(fileName);
                } else if (li.hasAttr("data-source")) { //Try div data-source
                    href = li.attr("data-source");
                    fileName = Uri.parse(href).getLastPathSegment();
                    fileToDownload = resolveDownloadPath(fileName);
                }

                Log.d(TAG,  "File To Download: " + fileToDownload);

                if (!dedupeMp3Map.containsKey(href)){
                    //NO DEDUPE KEY, CREATE IT FRESH
                    dedupeMp3Map.put(href, 1);
                } else {
                    System.out.println("HAS DEDUPED KEY:" + dedupeMp3Map.get(href) + " FOR " + href);
                }

                System.out.println("Setting href map for " + href + " to " + 1);

                // existsCheck marks links whose file name is already in the private files
                // directory, so earlier downloads can be told apart.
                File fileTest = new File(fileToDownload);
                boolean existsCheck = fileTest.exists();

                Mp3 foundMp3 = new Mp3();
                // Only links containing "mp3" become list entries. Data-source and enclosure
                // matches are checked again here because the attribute value decides inclusion. An
                // Mp3Id of -1 marks entries that are not yet database rows.
                if (href.indexOf("mp3") != -1) {
                    mp3Count++;
                    Date alarmDate = cal.getTime();
                    foundMp3.setSourceUri(href);
                    int hrefCount = dedupeMp3Map.get(href);
                    System.out.println("ALDA:" + alarmDate);
                    System.out.println("COUNT 0 - ADDING HREF");
                    Log.d(TAG,  "FILE TO DL: " + fileToDownload);

                    foundMp3.setFileName(fileToDownload);
                    foundMp3.setSnoozeFlag(false);
                    foundMp3.setMp3Id(-1);
                    foundMp3.setExistsFlag(existsCheck);
                    foundMp3.setUrl(urlUserSet);
                    // Moves a link's count from 1 to 2 the first time it yields an Mp3. Later hits
                    // with count 2 leave the map unchanged.
                    if(hrefCount == 1) {
                        hrefCount++;
                        dedupeMp3Map.put(href, hrefCount);
                    }
                    foundMp3Arr.add(foundMp3);
                }
            }

            ListView  mp3ListView = (ListView) view.findViewById(R.id.listview);
            Mp3Adapter adapter = new Mp3Adapter(getContext(), foundMp3Arr);
            // The list is rebuilt from scratch on each scan; this adapter has add-to-playlist
            // hidden.
            adapter.setHideAddToPlaylist(true);
            mp3ListView.setAdapter(adapter);

            // Ends the radar started in onCreateView now that results are on screen, then offers
            // the interstitial if one has loaded.
            radarView.stopAnimation();
            radarView.setVisibility(View.GONE);
            attemptToShowAd();
        }
    }
}
