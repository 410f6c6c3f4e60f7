/*
 * Posts every URL in the given list to a remote service as form fields, reads back a
 * comma-separated list of URLs and stores each one it did not send in the local URL table. When
 * done, it opens the NewUrl screen on the main thread, whether or not the request succeeded.
 */
package com.brivenor.mp3_website_scanner_alarm.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brivenor.mp3_website_scanner_alarm.NewUrl;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PostToUniqueMp3Urls extends AsyncTask<ArrayList<Url>, Void, String> {
    private Context context;

    public PostToUniqueMp3Urls(Context context) {
        this.setContext(context);
        getContext().getSharedPreferences(
                "mode_prefs", Context.MODE_PRIVATE);
    }

    @Override
    protected String doInBackground(ArrayList<Url>... urls ) {
        // Only the first list passed to execute is used.
        ArrayList<Url> urlList = urls[0];
        // The mode_prefs key unique_mp3_urls_uri points the import at another service.
        String briveNorMp3Url = getContext().getSharedPreferences("mode_prefs", Context.MODE_PRIVATE)
                .getString("unique_mp3_urls_uri", "http://www.sample-host.example/mp3_unique_urls");

        if (urlList.size() >= 0) {
            int mp3Count = 0;

            // Fields are numbered from 1 in list order, so two URLs post as mp3_url_1 and
            // mp3_url_2.
            HashMap<String, String> urlDataMap = new HashMap<String, String>();

            for(Url url: urlList) {
                mp3Count += 1;

                urlDataMap.put("mp3_url_" + mp3Count, url.getUrl());

                System.out.println("MP3 URL : " + url.getUrl());
            }

            try {
                // Jsoup sends the map as a form POST and parses the reply as HTML; text() gives
                // its visible text, which is then split on commas without trimming.
                Document textResp = Jsoup.connect(briveNorMp3Url).data(urlDataMap)
                        .post();

                System.out.println("TEXT RESP: "+ textResp.text());
                String[] splitResp = textResp.text().split(",");

                for (String urlResp: splitResp) {
                    // An empty reply, no new urls, splits into one empty item.
                    if (!urlResp.isEmpty() && !urlDataMap.containsValue(urlResp)) {
                        // Items matching a URL that was sent are skipped; the others are inserted
                        // with four empty extra fields.
                        UrlSqlHelper urlHelper = new UrlSqlHelper(getContext());
                        urlHelper.insertUrl(urlResp, "", "", "", "");
                        System.out.println("INSERTED URL : " + urlResp);
                    } else {
                        System.out.println("URL ALREADY IN PHONE");
                    }
                }
            } catch (IOException exc) {
                System.out.println("REQ ERR: " + exc.getMessage());
                exc.printStackTrace();
            }
        }

        return "foo";
    }

    @Override
    protected void onPostExecute(String fileName) {
        Intent urlIntent = new Intent(getContext(), NewUrl.class);
        // NEW_TASK is needed to start an activity from a context that is not an Activity.
        urlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(urlIntent);
    }
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
