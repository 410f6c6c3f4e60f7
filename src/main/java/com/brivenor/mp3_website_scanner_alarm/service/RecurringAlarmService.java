/*
 * Scans a web page or feed for mp3 links when an alarm fires, and hands each new link to
 * DownloadMp3 to download and schedule. onStartCommand copies the intent extras (url, limit,
 * snooze, mode, audio flag) into fields, swaps the "npr" url for a weekday program page, and
 * starts DownloadFiles. That task's doInBackground fetches the url with Jsoup and returns the
 * matching elements, adding any failure text to the shared error field. onPostExecute then runs on
 * the main thread: it resolves each element to an href and a local file path, makes sure an
 * Mp3SqlHelper row exists, executes a DownloadMp3, and stops the service. The task reads the
 * fields when it runs, not when it starts, so a second start before it finishes changes the url,
 * limit and snooze it uses.
 */
package com.brivenor.mp3_website_scanner_alarm.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.RelativeToAbsoluteUrl;
import com.brivenor.mp3_website_scanner_alarm.async.DownloadMp3;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class RecurringAlarmService extends Service {

    private static final String TAG = RecurringAlarmService.class.getName();

    private Context context;

    private NotificationManagerCompat notificationManager;

    private static final String RECURRING_ALARM_ACTION = "com.brivenor.mp3_website_scanner_alarm.RECURRING_ALARM";

    /**
     * Maximum number of hrefs containing "mp3" handled in one pass. It comes from the "limit"
     * extra and defaults to 1.
     */
    private int limitToDownload = 1;

    private String url;

    private int alarmId = 0;

    private Url sourceUrlObj;

    /**
     * Per-href count for one onPostExecute pass: 1 means the href was seen but not yet queued, and
     * 2 means a DownloadMp3 was started for it. This keeps a repeated element from downloading the
     * same href twice.
     */
    private HashMap<String,Integer> dedupeMp3Map = new HashMap<>();

    /**
     * Minutes added to cal after each queued download. The value is passed on to DownloadMp3 only
     * when it is 0 or more, and -1 is the value when the extra is absent.
     */
    private int snoozeMin = -1;

    private int hrefCount = 0;

    private String alarmType;

    private Calendar cal;

    private String mode;

    private SimpleDateFormat df = new SimpleDateFormat("EEEE");

    private String nprLink = "";

    /**
     * Filled by doInBackground and shown in the notification that reports no results.
     */
    private String error = "";

    private boolean audioOn = true;

    public RecurringAlarmService() {
        Log.d(TAG," REC ALR SERVICE CONSTR");
    }

    private String fileInFilesDir(String href) {
        String fileName = new File(String.valueOf(Uri.parse(href).getLastPathSegment())).getName();
        if (fileName.equals(".") || fileName.equals("..")) {
            return null;
        }
        return context.getFilesDir() + "/" + fileName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, but the mode and the context are still recorded first.
        if(intent.getStringExtra("mode") != null){
            this.mode = intent.getStringExtra("mode");
        }


        Log.d(TAG," REC ALR SERVICE ONBIND");
        context = this.getApplicationContext();
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Run the DL-ing of URL in separate Android Context
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG,"IN RECURRING ALARM SERVICE");
        // Kept in a field because the task and the SQL helpers use it after this call returns.
        context = this.getApplicationContext();

        notificationManager = NotificationManagerCompat.from(context);

        //get snooze minutes and alarm type from intent
        snoozeMin = intent != null ? intent.getIntExtra("snooze_minutes",-1) : -1;
        Log.d(TAG,"SNOOZE MIN : " + snoozeMin);
        alarmType = intent != null ? intent.getStringExtra("alarm_type") : null;


        //check if the url should be npr
        long timeNow = new Date().getTime();
        // "EEEE" yields the full weekday name, and only the exact English names match here.
        // Any other result falls through to the weekday link.
        if(df.format(timeNow).equals("Sunday")){
            nprLink = "http://www.npr.org/programs/weekend-edition-sunday/";
        }else if(df.format(timeNow).equals("Saturday")) {
            nprLink = "http://www.npr.org/programs/weekend-edition-saturday/";

        }else {
            //call in weekday case
            Log.d(TAG,"IN WEEKDAY CASE");
            nprLink = "http://www.npr.org/programs/morning-edition/";
        }
        // Every later step needs the extras. A START_STICKY restart can deliver a null intent, and
        // that case only logs.
        if (intent != null) {

            url = intent.getStringExtra("url");

            audioOn = intent.getBooleanExtra("audio_on",true);

            if(intent.getStringExtra("mode") != null){
                this.mode = intent.getStringExtra("mode");
            }
            Log.d(TAG,"IN REC ALR SERVICE WITH MODE : " + mode);
            // The Url row is looked up by the raw extra, before "npr" is replaced, so for that
            // case the stored record is found under "npr" itself. Every DownloadMp3 in this pass
            // gets this object.
            sourceUrlObj = new UrlSqlHelper(this.getApplicationContext()).getUrlObjByUrl(url);
            Log.d(TAG,"URL USER " + sourceUrlObj.getUserName());
            Log.d(TAG,"URL TO START IN ON START COMMAND: " + url);
            alarmId = intent.getIntExtra("alarm_id", -1);
            Log.d(TAG,"IN SERVICE WITH ALARM ID : " + alarmId);
            url = intent.getStringExtra("url");
            limitToDownload = intent.getIntExtra("limit", 1);

                Log.d(TAG, "STARTING DL IN REC SERVICE");

            // The fetch, href resolution and stored mp3 rows all use the replaced url from here
            // on.
            if(url.equals("npr")){
                url = nprLink;
            }


                try {
                    // execute only queues the task. Network errors are caught inside
                    // doInBackground, so this catch sees only failures in starting the task, and a
                    // random notification id keeps each error visible on its own.
                    new DownloadFiles().execute(url);
                }catch(Exception e){
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setContentTitle(" ERROR ");
                    builder.setSmallIcon(R.drawable.radar_icon);
                    builder.setContentText("BAD REQUEST : " + url);
                    notificationManager.notify(new Random().nextInt(), builder.build());
                }
        }else {
            Log.d(TAG, "NULL INTENT");
        }

        // The system may restart the service with a null intent, which the branch above handles.
        return Service.START_STICKY;
    }

    /**
     * Fetches and parses off the main thread in doInBackground, then does the database work and
     * starts the downloads in onPostExecute, which finishes by stopping the service.
     */
    class DownloadFiles extends AsyncTask<String  ,Void , Elements> {

        @Override
        protected void onPostExecute(Elements listItems) {

            // cal is the base time for the first download and advances by snoozeMin for each one
            // after it.
            cal = Calendar.getInstance();
            Date alarmDate = cal.getTime();


                int mp3Count = 0;

                // Reset on every pass, so duplicates are detected only within one page.
                dedupeMp3Map = new HashMap<>();

                //get list of mp3 files from Url
                List<Mp3> foundMp3Arr = new ArrayList<>();
                //handle mp3 list being 0
                if (listItems == null || listItems.size() == 0) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setContentTitle("Received Alarm");
                    builder.setSmallIcon(R.drawable.radar_icon);
                    builder.setContentText("No list items (mp3s) found for url : " + url + "\n" + error);

                    // Uses alarmId as the notification id, so a later result for the same alarm
                    // replaces this one.
                    notificationManager.notify(alarmId, builder.build());


                }
                Log.d(TAG, "MP3 list items count: " + listItems.size());
                // Elements come in document order, so the limit keeps the first matching hrefs on
                // the page.
                for (Element li : listItems) {
                    String href;
                    String fileToDownload;
                    // Relative hrefs resolve against the url just fetched. Only href values are
                    // resolved; the other attributes are used as-is.
                    String originalUrl = url;
                    // Attributes are tried in this order: href (anchors), data-source, data-uri,
                    // then url, which is the attribute on enclosure tags from XML feeds.
                    if (li.hasAttr("href")) {
                        //get absolute url for href
                        href = new RelativeToAbsoluteUrl(originalUrl).ensureAbsoluteUrl(li.attr("href"));
                        fileToDownload = fileInFilesDir(href);
                    } else {
                        if (li.hasAttr("data-source")) {
                            href = li.attr("data-source");
                            Log.d(TAG,"MP3 HAS DATA SOURCE attr HREF=" + href);
                            fileToDownload = fileInFilesDir(href);
                            Log.d(TAG,"Mp3 File to Dl: " + fileToDownload);
                        } else {
                            if (li.hasAttr("data-uri")) {
                                href = li.attr("data-uri");
                                Log.d(TAG,"MP3 HAS DATA URI attr HREF=" + href);
                                fileToDownload = fileInFilesDir(href);
                                Log.d(TAG, "Mp3 File to Dl: " + fileToDownload);
                            } else {
                                href = li.attr("url");
                                fileToDownload = fileInFilesDir(href);

                            }
                        }
                    }

                    if (fileToDownload == null) {
                        Log.d(TAG, "NO FILE NAME FOR HREF: " + href);
                        continue;
                    }

                    // A repeat keeps its existing count. Once the first occurrence has been queued
                    // that count is 2, so the repeat fails the hrefCount == 1 test below.
                    if (!dedupeMp3Map.containsKey(href)) {
                        dedupeMp3Map.put(href, 1);
                    }else {
                        Log.d(TAG,"HAS DEDUPED KEY:" + dedupeMp3Map.get(href) + " FOR " + href);
                    }
                    Log.d(TAG, "Setting href map for " + href + " to " + 1);

                    // Checked before this pass starts any download, so it reflects only files left
                    // by earlier runs.
                    boolean existsCheck = new File(fileToDownload).exists();

                    Mp3 foundMp3 = new Mp3();
                    // Only hrefs containing "mp3" count toward the limit. Example with limit 1:
                    // the first mp3 href is queued and the second ends the loop.
                    if (href.indexOf("mp3") > -1) {
                        //if the existing mp3 count is greater than limitToDownload stop
                        mp3Count++;
                        // Repeated elements of an href that was already queued still increase
                        // mp3Count. With limit 2 and the same href twice in a row, only one
                        // download starts and the loop ends at the third mp3 href.
                        if (mp3Count > limitToDownload) {
                            Log.d(TAG, "Reached DL limit");
                            break;
                        }
                        foundMp3.setSourceUri(href);

                            Log.d(TAG,"ALARM DATE:" + alarmDate);
                            Log.d(TAG,"MP3 Recurring    alarm service href:" + href);


                            hrefCount = dedupeMp3Map.get(href);
                            Log.d(TAG,"COUNT 0 - ADDING HREF");
                            foundMp3.setFileName(fileToDownload);
                            foundMp3.setSnoozeFlag(false);
                            foundMp3.setMp3Id(-1);

                            foundMp3.setExistsFlag(existsCheck);
                            foundMp3.setUrl(url);

                                // Only the first occurrence in this pass gets here with count 1.
                                // Setting it to 2 before the download starts blocks later copies.
                                if (hrefCount == 1) {
                                    hrefCount++;
                                    dedupeMp3Map.put(href, hrefCount);
                                    DownloadMp3 mp3Dl = new DownloadMp3(context, alarmDate);
                                    mp3Dl.setAudioOnFlag(audioOn);
                                    mp3Dl.setSourceUrl(sourceUrlObj);
                                    Mp3SqlHelper mp3Helper = new Mp3SqlHelper(context);
                                    // Finds the row by local path and inserts it only if it is
                                    // missing, then reads the id again. If the id is still -1
                                    // after the insert, no download starts.
                                    int mp3Id = mp3Helper.getMp3IdByFilename(fileToDownload);

                                    if (mp3Id == -1) {
                                        mp3Helper.addFile(fileToDownload, href, url, false);
                                        mp3Id = mp3Helper.getMp3IdByFilename(fileToDownload);
                                    }

                                    if (mp3Id > -1) {
                                        foundMp3.setMp3Id(mp3Id);
                                        mp3Dl.setMp3(foundMp3);
                                        //add snooze minutes to add to cal and start the dl in separate context
                                        mp3Dl.setContext(getApplicationContext());
                                        // The DownloadMp3 was built with alarmDate before this
                                        // addition, so the first file keeps the base time and each
                                        // later file gets snoozeMin more. For example, with 5 and
                                        // a base of 7:00 the times are 7:00, 7:05 and 7:10.
                                        cal.add(Calendar.MINUTE, snoozeMin);
                                        Log.d(TAG, "SNOOZE MIN: " + snoozeMin);
                                        Log.d(TAG,"CAL ADDED TO: " + cal.getTime());
                                        alarmDate = cal.getTime();

                                        if (mode != null) {
                                            mp3Dl.setMode(mode);
                                        }
                                        Log.d(TAG,"SNOOZE MIN : " + snoozeMin);
                                        Log.d(TAG, "ALARM TYPE: " + alarmType);
                                        // Snooze minutes and alarm type reach the download only
                                        // when a snooze value of 0 or more was supplied.
                                        if (snoozeMin > -1) {
                                            mp3Dl.setSnoozeMinutes(snoozeMin);
                                            mp3Dl.setAlarmType(alarmType);
                                        }

                                        // Runs asynchronously on its own, and this loop does not
                                        // wait for it.
                                        mp3Dl.execute(href);
                                    }else {
                                        Log.d(TAG,"MP3 STILL HAD NO ID AFTER INSERT TO DB");
                                    }
                                }else {
                                    Log.d(TAG,"HREF COUNY DID NOT == 1!! it was " + hrefCount);
                                }
                        foundMp3Arr.add(foundMp3);
                    } else {
                        Log.d(TAG, "MP3 FILE DOES NOT EXIST");
                    }
                }

            // Stops right after queuing; the started DownloadMp3 tasks are not awaited.
            RecurringAlarmService.this.stopSelf();
        }

        @Override
        protected Elements doInBackground(String[] urls) {

            // Matches anchors whose href contains "mp3" anywhere, not only as a file extension.
            String hrefSelector = "a[href*=mp3]";

            String url = urls[0];

            // Each run starts the messages anew; they accumulate in the field and are shown in
            // the no-results notification.
            error="Starting DL : " + url +"\n";

            Log.d(TAG,"do in bg url: " + url);

            Elements downloadLinks = new Elements();
            boolean xml = false;

            //check if contentype is xml
            try {
                // This first request is used only to read the content-type header. If it fails,
                // xml stays false and the page is fetched as HTML below.
                Connection.Response contentTypeResponse = Jsoup.connect(url).timeout(30 * 1000).ignoreContentType(true).execute();
                String contentTypeHeaderString = contentTypeResponse.header("content-type");
                Log.d(TAG,"CONTENT-TYPE OF URL : " + url + " >>  " + contentTypeHeaderString);
                if(contentTypeHeaderString.indexOf("xml") > -1){
                    xml = true;
                }

            }catch (Exception e){
                Log.d(TAG,"CONTENT TYPE ERR: " + e.getMessage());
                error+=e.getMessage() + "\n";
            }


            try {

                if(xml) {
                    // The XML parser keeps the enclosure tags, whose url attribute onPostExecute
                    // reads.
                    String htmlText = Jsoup.connect(url).timeout(30 * 1000).ignoreContentType(true).execute().body();

                    Document xmlDoc = Jsoup.parse(htmlText,"",Parser.xmlParser());

                    Log.d(TAG,"BODY:" + xmlDoc.toString());

                    downloadLinks = xmlDoc.select("enclosure");
                    String msg = "MP3 COUNT IN XML: " + downloadLinks.size();
                    Log.d(TAG,msg);

                }else {
                    // The HTML selectors are tried in turn, each only if the previous one found
                    // nothing: anchors with "mp3" in href, any element with "mp3" in data-uri,
                    // then divs with "mp3" in data-source.
                    Document htmlDoc = Jsoup.connect(url).timeout(30 * 1000).get();
                    downloadLinks = htmlDoc.select(hrefSelector);
                    String msg = "MP3 COUNT IN NON XML: " + downloadLinks.size();
                    Log.d(TAG, msg);
                    //if the selector returns nothing try a few others
                    if (downloadLinks.size() == 0) {
                        downloadLinks = htmlDoc.select("*[data-uri*=mp3]");
                        if (downloadLinks.size() > 0) {
                            Log.d(TAG, "MP3s found:" + downloadLinks.size());
                            for (Element mp3Elem : downloadLinks) {
                                String mp3Link = mp3Elem.attr("data-uri");
                                Log.d(TAG, "MP3 LINK: " + mp3Link);
                            }
                        } else {
                            Log.d(TAG, "NO MP3s found");
                        }
                    }
                    if (downloadLinks.size() == 0) {
                        downloadLinks = htmlDoc.select("div[data-source*=mp3]");
                        if (downloadLinks.size() > 0) {
                            Log.d(TAG, "MP3s found:" + downloadLinks.size());
                            for (Element mp3Elem : downloadLinks) {
                                String mp3Link = mp3Elem.attr("data-source");
                                Log.d(TAG, "MP3 LINK: " + mp3Link);
                            }
                        } else {
                            Log.d(TAG, "NO MP3s found");
                        }
                    }
                }
                Log.d(TAG, "DOWNLOAD LINKS TO RETURN : " + downloadLinks.size());
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "ERR :: " + e.getMessage());
                error+=e.getMessage() + "\n";
            }catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "ERR :: " + e.getMessage());
                error+=e.getMessage() + "\n";
            }

            // After an exception this is whatever was selected before the failure, often empty,
            // which leads onPostExecute to the no-results notification with the error text.
            return downloadLinks;
        }
    }



}
