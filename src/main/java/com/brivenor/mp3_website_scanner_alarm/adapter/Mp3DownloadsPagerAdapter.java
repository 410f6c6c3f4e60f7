/*
 * Feeds a ViewPager from a list of Mp3ListPage. Each page's title becomes its tab title, and its
 * mp3 list fills a new ListView backed by Mp3Adapter. instantiateItem adds that ListView to the
 * container and returns the view itself as the page key. This is why isViewFromObject compares by
 * identity and destroyItem casts the key back to a View to remove it.
 */
package com.brivenor.mp3_website_scanner_alarm.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivenor.mp3_website_scanner_alarm.model.Mp3ListPage;

import java.util.List;

/**
 * One pager page per Mp3ListPage: its title is the page title and its mp3s fill a ListView
 * through Mp3Adapter.
 */
public class Mp3DownloadsPagerAdapter extends PagerAdapter {

    private Context context;
    private List<Mp3ListPage> pages;

    public Mp3DownloadsPagerAdapter(Context context, List<Mp3ListPage> pages) {
        this.context = context;
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ListView listView = new ListView(context);
        listView.setAdapter(new Mp3Adapter(context, pages.get(position).getMp3List()));
        container.addView(listView);
        return listView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
