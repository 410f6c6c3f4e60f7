/*
 * Lists stored mp3 records from the database. When the launching intent carries a url extra, only
 * records for that url are loaded and the title names the url. With no extra, or when that lookup
 * returns null, every stored record is loaded under a general title. The chosen list goes to
 * Mp3Adapter for the list view.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.brivenor.mp3_website_scanner_alarm.adapter.Mp3Adapter;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;

import java.util.List;

public class Mp3ListView extends Options {
    private List<Mp3> mp3List;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mp3_list_view);
        ListView mp3ListView = (ListView) this.findViewById(R.id.mp3_list_view);

        Intent incoming = this.getIntent();
        Bundle extras = incoming.getExtras();
        String url=null;

        if (extras != null) {
            url = extras.getString("url");
        }

        Mp3SqlHelper sqlHelper;

        if (url != null) {
            sqlHelper = new Mp3SqlHelper(getApplicationContext());
            mp3List = sqlHelper.getMp3ListByUrl(url);
            this.setTitle(" Mp3s from " + url);
        }


        // Covers both cases, a missing url extra and a null result from the url lookup; an empty
        // list from the lookup is kept as it is.
        if (getMp3List() == null) {
            sqlHelper = new Mp3SqlHelper(getApplicationContext());
            mp3List = sqlHelper.getMp3List();
            this.setTitle("All Downloaded Mp3s.");
        }


        Mp3Adapter adapter = new Mp3Adapter(this, mp3List);
        mp3ListView.setAdapter(adapter);
    }

    public List<Mp3> getMp3List() {
        return mp3List;
    }

    public void setMp3List(List<Mp3> mp3List) {
        this.mp3List = mp3List;
    }
}
