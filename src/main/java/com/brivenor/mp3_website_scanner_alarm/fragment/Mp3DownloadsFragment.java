/*
 * Shows downloaded MP3s stored in the local SQLite database as swipeable pages in a ViewPager. The
 * first page holds either the MP3s saved for the url passed to newInstance or, when no url was
 * passed, every downloaded MP3, and it also sets the activity title. A "Recently Played" page
 * always follows. onCreateView stores the first page's list in mp3List, and getMp3List returns it.
 */
package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.adapter.Mp3DownloadsPagerAdapter;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3ListPage;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;

import java.util.ArrayList;
import java.util.List;

public class Mp3DownloadsFragment extends Fragment {
    private Mp3SqlHelper mp3SqlHelper;
    private List<Mp3> mp3List;

    private static final String KEY_URL = "url";

    /**
     * The url is kept in the arguments Bundle rather than a field, so it is still there when the
     * system recreates the fragment; passing null selects the all-downloads page.
     */
    public static Mp3DownloadsFragment newInstance(String url) {
        Bundle args = new Bundle();
        Mp3DownloadsFragment fragment = new Mp3DownloadsFragment();
        args.putString(KEY_URL, url);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the view
        View view = inflater.inflate(R.layout.mp3_downloads_viewpager, container, false);

        // Here we prepare the views and other things you need from your view
        final ViewPager viewPager = (ViewPager) view
                .findViewById(R.id.mp3_files_viewpager);

        // The order of pages in this list is the order of tabs in the pager, so the url or
        // all-downloads page is always index 0 and Recently Played is index 1.
        List<Mp3ListPage> pages = new ArrayList<Mp3ListPage>();
        //MP3 listviews
        mp3SqlHelper = new Mp3SqlHelper(getContext());

        // Guards against a fragment created without newInstance, which has no arguments; that case
        // is treated the same as a null url.
        final String url = getArguments() != null ? getArguments().getString(KEY_URL) : null;
        if (url != null) {
        mp3List = mp3SqlHelper.getMp3ListByUrl(url);
            getActivity().setTitle(" Mp3s from " + url);

            pages.add(new Mp3ListPage(
                    "Mp3s from " + url, mp3List));
        }
        // Reached when no url was given.
        if (url == null) {

            mp3List = mp3SqlHelper.getMp3List();
            getActivity().setTitle("All Downloaded Mp3s.");
            //Add page1 manually


            pages.add(new Mp3ListPage(
                    "All Downloaded Mp3s.", mp3List));
        }
        //RECENTLY PLAYED TAB
        List<Mp3> recentlyPlayedMp3s = mp3SqlHelper.getMp3ListByRecentlyPlayed();
        // This page is added whatever the url is, so the pager always holds exactly two pages.
        pages.add(new Mp3ListPage(
                "Recently Played", recentlyPlayedMp3s));

        // Set the pager with an adapter
        Mp3DownloadsPagerAdapter draggableListViewPageAdapter = new Mp3DownloadsPagerAdapter(
                getContext(), pages);
        viewPager.setAdapter(draggableListViewPageAdapter);

        return view;
    }

    /**
     * Returns the list behind the first page; it stays null until onCreateView has run, and after
     * a view rebuild it is a fresh query result.
     */
    public List<Mp3> getMp3List() {
        return mp3List;
    }

}
