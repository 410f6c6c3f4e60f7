/*
 * Runs a podcast search for the query passed to newInstance and shows the results in a list.
 * onCreateView reads the query from the arguments and builds the request URL. It starts
 * SearchAsyncTask and shows a radar animation while the request runs. On a background thread, the
 * task downloads the JSON response and turns each result into a Url. Back on the main thread, it
 * binds those entries to the list through a UrlAdapter flagged as search results, then hides the
 * radar. An empty query starts no request and shows a toast instead.
 */
package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.RadarView;
import com.brivenor.mp3_website_scanner_alarm.adapter.UrlAdapter;
import com.brivenor.mp3_website_scanner_alarm.model.Url;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class SearchShowsFragment extends Fragment {

    private static final String TAG = SearchShowsFragment.class.getName();
    /**
     * The encoded query is appended directly to this string, so any replacement base must also end
     * with the term= parameter.
     */
    private static final String SEARCH_API_BASE_URI = "https://itunes.apple.com/search?entity=podcast&term=";
    private static final String ARGS_KEY_QUERY = "query";
    private ListView searchResultsList;
    private UrlAdapter urlAdapter;
    private RadarView radarView;

    /**
     * The query goes into the arguments bundle, which Android keeps when it recreates the
     * fragment, so onCreateView can read it again then.
     */
    public static SearchShowsFragment newInstance(String query){

        Bundle args = new Bundle();
        args.putString(ARGS_KEY_QUERY, query);

        SearchShowsFragment fragment = new SearchShowsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_search_shows, container, false);
        searchResultsList = (ListView) fragmentView.findViewById(R.id.list_search_results_shows);
        this.radarView = (RadarView) fragmentView.findViewById(R.id.search_radar_view);
        String query = getArguments().getString(ARGS_KEY_QUERY);
        if(query.length() > 0){
            // Uri.encode escapes the user's text for the URL, so "my show" becomes term=my%20show.
            // The mode_prefs key search_api_base_uri points the search at another service.
            String searchUri = getContext().getSharedPreferences("mode_prefs", Context.MODE_PRIVATE)
                    .getString("search_api_base_uri", SEARCH_API_BASE_URI) + Uri.encode(query);
            Log.d(TAG, "Searching URI : " + searchUri);
            // Starting the radar after execute still comes before it is stopped, because
            // onPostExecute runs on the main thread only after onCreateView has returned.
            new SearchAsyncTask().execute(searchUri);
            radarView.setVisibility(View.VISIBLE);
            radarView.setShowCircles(true);
            radarView.startAnimation();
        }else{
            Toast.makeText(getContext(), "Empty query!", Toast.LENGTH_LONG).show();
        }
        return fragmentView;
    }

    /**
     * A non-static inner class, so the callbacks can reach the fragment's list, radar and
     * getContext.
     */
    public class SearchAsyncTask extends AsyncTask<String, Void, List<Url>>{

        @Override
        protected List<Url> doInBackground(String... strings) {
            // Only the first URL passed to execute is used.
            String uri = strings[0];
            List<Url> urlList = new ArrayList<>();
            try{
                // The timeout is 30000 ms. ignoreContentType lets Jsoup accept a JSON response
                // instead of rejecting a content type that is not HTML; body() is the raw text.
                String jsonRaw = Jsoup.connect(uri).timeout(30000).ignoreContentType(true).execute().body();
                JSONObject jsonObject = new JSONObject(jsonRaw);
                Log.d(TAG, "JSON "  + jsonRaw);
                // If "results" is missing, getJSONArray throws, and the catch below returns an
                // empty list.
                JSONArray resultsArray = jsonObject.getJSONArray("results");
                for(int i = 0; i < resultsArray.length(); i++){
                    JSONObject resultObject = resultsArray.getJSONObject(i);
                    // A result without a feed url is skipped. getString throws JSONException if a
                    // result lacks a name; that ends the loop, but the results gathered so far are
                    // still returned.
                    String rssFeedUrl = resultObject.optString("feedUrl", null);
                    String artistName = resultObject.getString("artistName");
                    String collectionName = resultObject.getString("collectionName");
                    if (rssFeedUrl != null) {
                        Url url = new Url(-1, rssFeedUrl);
                        url.setArtistName(artistName);
                        url.setCollectionName(collectionName);
                        urlList.add(url);

                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "IO EXC searching:", e);
            } catch (JSONException jsonExc) {
                Log.e(TAG, "JSON EXC searching:", jsonExc);
            }
            // The list is never null, even after an IO or JSON error, so onPostExecute can call
            // size() on it without a check.
            return urlList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<Url> urls) {
            // A search that ends after its screen was left has nowhere to show.
            if (getContext() == null) {
                return;
            }
            // A new adapter is built on each completion, replacing whatever the list showed
            // before.
            urlAdapter = new UrlAdapter(getContext(), urls);
            urlAdapter.setSearchResult(true);
            searchResultsList.setAdapter(urlAdapter);
            urlAdapter.setFragmentManager(getFragmentManager());
            // The count covers only results that had a feed URL; after a failed request it shows
            // 0.
            Toast.makeText(getContext(), urls.size() + " Search Results (From Itunes)", Toast.LENGTH_SHORT).show();
            radarView.stopAnimation();
            radarView.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
}
