/*
 * Manages saved urls: it lists them from UrlSqlHelper and adds new ones typed into the field,
 * entered in a dialog opened by the floating button, or shared to the app as text. Each add
 * inserts the url into the database and writes it to users_set_url in mode_prefs, which
 * MainActivity reads as its current url. The typed and dialog paths go through clickButton, which
 * recreates the screen so the list reloads. The share path also starts MainActivity with a request
 * to scan the shared link at once.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.adapter.UrlAdapter;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import java.util.ArrayList;

public class NewUrl extends Options {
    public UrlAdapter urlAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_url);

        final EditText enterUrlInput = (EditText) findViewById(R.id.enter_edit_new_url);
        Button newUrlButton = (Button) findViewById(R.id.submit_new_url_button);
        FloatingActionButton fabButton = (FloatingActionButton) findViewById(R.id.myFAB);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder b = new AlertDialog.Builder(NewUrl.this).setTitle("Add new Url");
                b.setView(R.layout.dialog_new_url);
                final AlertDialog dialog = b.create();
                dialog.setMessage("Enter a new url.");
                dialog.show();
                // Looked up only after show, because the dialog's custom layout is inflated when
                // the dialog is shown.
                final EditText text = (EditText)dialog.findViewById(R.id.dialog_new_url_edittext);
                dialog.findViewById(R.id.dialog_new_url_submit_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before clickButton, which recreates this
                        // activity.
                        dialog.dismiss();
                        clickButton(text.getText().toString());
                    }
                });
                Toast.makeText(getApplicationContext(),"enter a new url",Toast.LENGTH_LONG).show();
            }
        });


        // Shared text is treated as a url as-is. It is stored in the database, made the current
        // url, and handed to MainActivity with start_scan_now, once: a recreated screen keeps the
        // share intent but has saved state.
        if(savedInstanceState == null && Intent.ACTION_SEND.equals(getIntent().getAction())){
            String receivedLink = getIntent().getStringExtra(Intent.EXTRA_TEXT);
            enterUrlInput.setText(receivedLink);
            // grab the url from the incoming text variable and start a scan
            String startScanExtra = "start_scan_now";

            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.putExtra(startScanExtra, true);
            mainIntent.putExtra("url_to_follow",receivedLink);

            // insert new url into database
            UrlSqlHelper urlModel = new UrlSqlHelper(getApplicationContext());
            // The remaining four fields are stored as empty strings, just as clickButton stores
            // them.
            urlModel.insertUrl(receivedLink,"","","","");

            SharedPreferences prefs = getSharedPreferences("mode_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("users_set_url", receivedLink);
            editor.commit();

            // MainActivity's onCreate sees start_scan_now and scans url_to_follow at once, subject
            // to its wifi rule.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);

        }






        newUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The text is passed on unchecked, so an empty field saves an empty url, which
                // MainActivity treats as no url set.
                String urlText = enterUrlInput.getText().toString();
                clickButton(urlText);

            }
        });

        ListView existingUrlsLayout = (ListView) findViewById(R.id.existing_urls_container);
        UrlSqlHelper urlModel = new UrlSqlHelper(getApplicationContext());
        // Loaded once per creation; because clickButton recreates the activity, a newly added url
        // appears in this list.
        ArrayList<Url> urlList = urlModel.getUrlList();

        UrlAdapter urlAdapter = new UrlAdapter(this,urlList);
        urlAdapter.setFragmentManager(getSupportFragmentManager());

        existingUrlsLayout.setAdapter(urlAdapter);


    }

    /**
     * Shows the url, inserts it, and commits it as users_set_url. commit writes synchronously, so
     * the value is stored before MainActivity next reads it.
     */
    public void clickButton(String urlText) {
        Toast.makeText(getApplicationContext(), "URL :" + urlText, Toast.LENGTH_SHORT).show();
        UrlSqlHelper urlModel = new UrlSqlHelper(getApplicationContext());
        urlModel.insertUrl(urlText, "", "", "", "");

        SharedPreferences prefs = getSharedPreferences("mode_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("users_set_url", urlText);
        editor.commit();
        // The recreated screen receives saved state, so the share block in onCreate does not run
        // again for the same share intent.
        this.recreate();

    }
}
