package com.brivenor.mp3_website_scanner_alarm.adapter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.fragment.Mp3DownloadsFragment;
import com.brivenor.mp3_website_scanner_alarm.fragment.ScannedUrlFragment;
import com.brivenor.mp3_website_scanner_alarm.fragment.SetRecurringAlarmFragment;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.receiver.RecurringAlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ArrayAdapter that inflates the layout "url_item" and populates the view with
 * the Url string.
 */
public class UrlAdapter extends ArrayAdapter<Url>
{
    private static final String TAG = UrlAdapter.class.getName();
    //This object is used when there are search results
    private boolean searchResult = false;
    private boolean checkForUpdates = false;
    private List<Url> urlList;
    private UrlSqlHelper urlSqlHelper;
    private List<Mp3> mp3List;
    private FragmentManager fragmentManager;
    private Calendar cal;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntentForCheckForUpdates;
    private Intent receiverIntent;
    //This map will be used to get the interval, based on the string
    private Map<String, Long> intervalMap = new HashMap<>();
    // a list to hold the interval strings
    private List<String> intervalList = new ArrayList<>();
    //The chosen interval to scan for updates
    private long intervalSelected;
    private String intervalSelectedVal;
    private String daysCheckedCsv;
    private TextView checkDaysCsvTextView;
    private TextView artistInfoTextView;
    private View checkForUpdatesLayout;
    private Switch switchCheckUpdates;

    public UrlAdapter(Context context, List<Url> urls)
    {
        super(context, 0, urls);
        this.urlList = urls;

        // All values are milliseconds, the unit AlarmManager expects. DAY is 24 * 3,600,000 =
        // 86,400,000.
        intervalMap.put("DAY", 24* AlarmManager.INTERVAL_HOUR);
        intervalMap.put("HALF_DAY", 12*AlarmManager.INTERVAL_HOUR);
        intervalMap.put("QUARTER_DAY", 6*AlarmManager.INTERVAL_HOUR);
        intervalMap.put("EIGHTH_DAY", 3*AlarmManager.INTERVAL_HOUR);
        intervalMap.put("HOUR", AlarmManager.INTERVAL_HOUR);
        intervalMap.put("HALF_HOUR", AlarmManager.INTERVAL_HALF_HOUR);
        intervalMap.put("FIFTEEN_MINUTES", AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        intervalMap.put("10 MIN", 10 * 60 * 1000L);
        intervalMap.put("5 MIN", 5 * 60 * 1000L);
        intervalMap.put("3 MIN", 3 * 60 * 1000L);
        intervalMap.put("1.5 MIN", 90 * 1000L);
        // DAY is used until the spinner reports a selection.
        this.intervalSelected = intervalMap.get("DAY");

        // This order is the spinner order, and position 0 is DAY. Every entry must also be a key
        // in intervalMap, or the unboxing at the spinner selection fails on a null.
        this.intervalList.add("DAY");
        this.intervalList.add("HALF_DAY");
        this.intervalList.add("QUARTER_DAY");
        this.intervalList.add("EIGHTH_DAY");
        this.intervalList.add("HOUR");
        this.intervalList.add("HALF_HOUR");
        this.intervalList.add("FIFTEEN_MINUTES");
        this.intervalList.add("10 MIN");
        this.intervalList.add("5 MIN");
        this.intervalList.add("3 MIN");
        this.intervalList.add("1.5 MIN");

    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        // A fresh UrlSqlHelper is made on each bind. The listeners created below use it through
        // the field.
        urlSqlHelper = new UrlSqlHelper(getContext());
        this.cal = Calendar.getInstance();
        this.alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Get the data item for this position
        final Url url = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.url_item, parent, false);
        }
        // The scan, recurring and downloads menu actions all use fragmentManager.
        // setFragmentManager must be called before any of them is tapped.
        if(fragmentManager == null)
        {
            Log.d(TAG, "FRAG MAN NULL, WILL BREAK!");
        }
        //Find the checkDaysCsvTextView element on the layout
        this.checkDaysCsvTextView = (TextView) convertView.findViewById(R.id.day_csv_url_item_textview);
        Log.d(TAG, "URL DAYS CSV: " + url.getDayCsv());
        // This runs right after checkDaysCsvTextView is looked up, so the schedule text goes to
        // this row's view.
        updateUrlSwitchAndText(url);
        this.checkForUpdatesLayout = (LinearLayout) convertView.findViewById(R.id.check_for_updates_layout);

        // Search results are not saved Urls yet, so the auto-scan controls are hidden for them.
        if(url.isSearchResult())
        {
            this.checkForUpdatesLayout.setVisibility(View.GONE);
        }else {
            this.checkForUpdatesLayout.setVisibility(View.VISIBLE);
        }
        // Perform the check for updates Switch event here
        if(!url.isSearchResult())
        {
            this.switchCheckUpdates = (Switch) convertView.findViewById(R.id.switch_url_check_for_updates);
            // Rows are recycled, so this clears the listener left by another Url before setChecked
            // below; otherwise restoring the saved state would fire that row's toggle logic.
            switchCheckUpdates.setOnCheckedChangeListener(null); //Removes any stored listeners on this Switch, if there are any
            if(url.getCheckForUpdates() == 1)
            {
                //Set the text
                this.switchCheckUpdates.setText("Auto On");
                //Set the Switch status to on
                this.switchCheckUpdates.setChecked(true);
                //Set the background to green
                this.switchCheckUpdates.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green));
            }else
            {
                //Set the text
                this.switchCheckUpdates.setText("Auto Off");
                //Set the Switch status to off
                this.switchCheckUpdates.setChecked(false);
                //Set the background to red
                this.switchCheckUpdates.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red));
            }
            // The listener is attached only after the saved state is shown, so only user toggles
            // reach it.
            this.switchCheckUpdates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
                {
                    if(isChecked) {
                        checkForUpdates = true;
                        //Set checkForUpdates to '1' for the url item obj
                        url.setCheckForUpdates(1);
                        buttonView.setText("On");
                        buttonView.setChecked(true);
                        buttonView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green));
                        //Load the layout for the popup
                        final LinearLayout popupLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.popup_set_url_update_layout, null);
                        //Initialize the PopupWindow with the above layout, and the specified width and height
                        final PopupWindow popup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        //Attach an adapter to the spinner to populate with the interval strings
                        Spinner intervalSpinner = (Spinner) popupLayout.findViewById(R.id.url_popup_check_interval_spinner);
                        CustomSpinnerAdapter intervalAdapter = new CustomSpinnerAdapter(getContext(), R.layout.spinner_item_textview, intervalList);
                        intervalSpinner.setAdapter(intervalAdapter);
                        //Set an onItemClickListener for the spinner
                        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The label at this spinner position is looked up in intervalMap,
                                // so the two must stay in step.
                                intervalSelected = intervalMap.get(intervalList.get(position));
                                intervalSelectedVal = intervalList.get(position);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        //Find the close popup menu option ImageView
                        ImageView closePopupImageView = (ImageView) popupLayout.findViewById(R.id.close_url_check_popup);
                        closePopupImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popup.dismiss();
                                //Set the check-for-updates-switch status back to false
                                buttonView.setChecked(false);
                            }
                        });
                        //Find the Button for the set recurring alarms popup
                        Button submitPopupButton = (Button) popupLayout.findViewById(R.id.set_auto_update_on_btn);
                        submitPopupButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                daysCheckedCsv = getDaysChecked(popupLayout.findViewById(R.id.recurring_day_checkboxes_layout));
                                //Set an alarm to check for updates in the background
                                receiverIntent = new Intent(getContext(), RecurringAlarmReceiver.class);
                                // The action keeps this PendingIntent apart from recurring alarms
                                // whose row id equals this url's id.
                                receiverIntent.setAction("check_for_updates");
                                //Set the interval selected and url as extras to be used in the receiver
                                receiverIntent.putExtra("alarm_interval", intervalSelected);
                                receiverIntent.putExtra("url", url.getUrl());
                                // The receiver gets the interval, url, mode and audio flag as
                                // extras. day_str is added only when at least one day is ticked.
                                receiverIntent.putExtra("mode", "check_for_updates");
                                receiverIntent.putExtra("audio_on", false);
                                Log.d(TAG, "ALARM INTERVAL SELECTED :" + intervalSelected + " -> STR: "
                                        + intervalSelectedVal);
                                Log.d(TAG, "DAYS CHECKED CSV: " + daysCheckedCsv);
                                //Only set the alarm if at least one day was selected
                                if(daysCheckedCsv.length() > 0)
                                {
                                    //Save the DayCsv in the receiverIntent
                                    Log.d(TAG, "Put 'day_str' as extra with value: " + daysCheckedCsv);
                                    receiverIntent.putExtra("day_str", daysCheckedCsv);
                                    //For debugging only
                                    Log.d(TAG, "DAY STR URL:" + daysCheckedCsv);
                                    //Create the PendingIntent that triggers the broadcast receiver
                                    pendingIntentForCheckForUpdates = PendingIntent.getBroadcast(getContext(), url.getId(), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    //Set the alarm
                                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), intervalSelected, pendingIntentForCheckForUpdates);
                                    //Notify the user via toast
                                    Toast.makeText(getContext(), "Set Auto Scan with interval " + intervalSelectedVal
                                            + " FOR DAYS " + daysCheckedCsv + " ,URL "+url.getUrl(), Toast.LENGTH_SHORT).show();
                                    popup.dismiss();
                                    //Update the Url obj in the DB
                                    int minutesInterval = (int)intervalSelected / 1000 / 60;
                                    urlSqlHelper.setUrlToCheckForUpdates(url, 1, daysCheckedCsv, minutesInterval);
                                    //Update the Url obj in the arrayAdapter
                                    url.setCheckForUpdates(1);
                                    url.setDayCsv(daysCheckedCsv);
                                    url.setCheckForUpdatesIntervalMinutes(minutesInterval);
                                    updateUrlSwitchAndText(url);
                                    notifyDataSetChanged();
                                }else
                                {
                                    Toast.makeText(getContext(), "Select at least one day", Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                        //Set the dismiss listener for the popup
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        });
                        // The popup is centred over the list's parent view.
                        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
                    }else
                    {
                        Toast.makeText(getContext(), "Cancelled Checking For Updates in the background", Toast.LENGTH_LONG).show();
                        //Update the Url obj
                        url.setCheckForUpdates(0);
                        //Cancel the pending intent
                        receiverIntent = new Intent(getContext(), RecurringAlarmReceiver.class);
                        receiverIntent.setAction("check_for_updates");
                        // This must match the PendingIntent built when the alarm was set: same
                        // receiver class, action and request code, url.getId(). Extras are
                        // ignored when intents are matched, so this finds and cancels that alarm.
                        pendingIntentForCheckForUpdates = PendingIntent.getBroadcast(getContext(), url.getId(), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(pendingIntentForCheckForUpdates);
                        checkForUpdates = false;
                        //Update the Url obj in the DB
                        urlSqlHelper.setUrlToCheckForUpdates(url, 0, null, 0);
                        buttonView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red));
                        buttonView.setText("Off");
                        //Update the Url obj in the arrayAdapter
                        url.setCheckForUpdates(0);
                        url.setDayCsv(null);
                        url.setCheckForUpdatesIntervalMinutes(0);
                        updateUrlSwitchAndText(url);
                        notifyDataSetChanged();
                    }
                }
            });
        }
        // Lookup the textview for url item
        TextView urlText = (TextView) convertView.findViewById(R.id.url_item);
        // populate the Artist Info Text View if there is any results
        artistInfoTextView = (TextView) convertView.findViewById(R.id.artist_info);
        // getArtistInfo() must not be null here. An empty string hides the view.
        if(url.getArtistInfo().length() > 0)
        {
            artistInfoTextView.setText(url.getArtistInfo());
            artistInfoTextView.setVisibility(View.VISIBLE);
        }else
        {
            artistInfoTextView.setVisibility(View.GONE);
        }
        if(url.isSearchResult())
        {
            // Clicking a search result saves it as a Url and replaces the list entry
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The insert stores empty strings for two of the fields. The row is then read
                    // back, so the list entry gets its id from the DB.
                    urlSqlHelper = new UrlSqlHelper(getContext());
                    urlSqlHelper.insertUrl(url.getUrl(), "", "",url.getArtistName(), url.getCollectionName());
                    Url updatedUrl = urlSqlHelper.getUrlObjByUrl(url.getUrl());
                    // With the flag cleared, the next bind shows this entry's switch and toolbar,
                    // as for any saved Url.
                    updatedUrl.setSearchResult(false);
                    // position is the one captured when this view was bound.
                    urlList.set(position, updatedUrl);
                    notifyDataSetChanged();
                    Toast.makeText(getContext(), "Saved Url", Toast.LENGTH_SHORT).show();
                }
            });
        }else
        {
            urlText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Set the URL in the Preferences on click, so the
                    //user can scan immediately after
                    Toast.makeText(getContext(), "SET URL TO DOWNLOAD : "
                            +url.getUrl(), Toast.LENGTH_SHORT).show();
                    SharedPreferences prefs = getContext().getSharedPreferences(
                            "mode_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("users_set_url", url.getUrl());
                    // commit() writes synchronously, so the chosen url is stored before the Toast
                    // is gone.
                    editor.commit();
                }
            });
        }
        urlText.setText(url.getUrl());
        // Load the Mp3List for this url
        Mp3SqlHelper sqlHelper = new Mp3SqlHelper(getContext());
        mp3List = sqlHelper.getMp3ListByUrl(url.getUrl());

        final Toolbar toolbar = (Toolbar) convertView.findViewById(R.id.toolbar_url_item);
        if(url.isSearchResult())
        {
            toolbar.setVisibility(View.GONE);
        }else{
            // The menu is cleared before inflating because a recycled toolbar would otherwise keep
            // the earlier items and get duplicates.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.url_item_menu);
            toolbar.setVisibility(View.VISIBLE);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId())
                {
                    case R.id.url_item_option_scan:
                        SharedPreferences prefs = getContext().getSharedPreferences(
                                "mode_prefs", Context.MODE_PRIVATE);
                        // scan_count starts at 0 when absent and grows by one for each scan
                        // started from this menu.
                        int scanCount = prefs.getInt("scan_count",0);
                        scanCount++;
                        SharedPreferences.Editor editor = prefs.edit();
                        //Put the users set url in the shared preferences
                        editor.putString("users_set_url", url.getUrl());
                        //Put the scancount obj in the shared prefs
                        editor.putInt("scan_count", scanCount);
                        // Both preferences are written synchronously, before the transaction
                        // starts the scan.
                        editor.commit();
                        //Set up the ScannedUrlFragment to start an automatic scan
                        //by passing in this item's url
                        //and passing in true for 'startScan' so that the scan will begin
                        //immediately
                        ScannedUrlFragment scannedUrlFragment = ScannedUrlFragment.newInstance(url.getUrl(), true);
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, scannedUrlFragment)
                                .addToBackStack("home")
                                .commit();
                        return true;
                    case R.id.url_item_option_set_recurring:
                        SetRecurringAlarmFragment setRecurringAlarmFragment = SetRecurringAlarmFragment.newInstance(url.getUrl(), -1);
                        //Replace the fragment layout with the SetRecurringAlarmFragment
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, setRecurringAlarmFragment)
                                .addToBackStack("home")
                                .commit();
                        return true;
                    case R.id.url_item_option_delete_url:
                        UrlSqlHelper sqlHelper = new UrlSqlHelper(getContext());
                        // The row is deleted by id in the DB first, then the same Url is removed
                        // from the adapter.
                        sqlHelper.deleteUrl(url.getId());
                        // The adapter wraps the same list as urlList, so this also shrinks
                        // urlList.
                        remove(getItem(position));
                        notifyDataSetChanged();
                        return true;
                    case R.id.url_item_option_show_dowloads:
                    Mp3DownloadsFragment downloadFrag = Mp3DownloadsFragment.newInstance(url.getUrl());
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, downloadFrag)
                            .addToBackStack("home")
                            .commit();
                        return true;

                    default:
                        return false;
                }
            }
        });
        return convertView;
    }

    public boolean isSearchResult() {
        return searchResult;
    }

    public void setSearchResult(boolean searchResult)
    {
        this.searchResult = searchResult;
        // Every Url in the list is marked as a search result, whatever argument is passed.
        for(Url url : this.urlList)
        {
            url.setSearchResult(true);
        }

    }

    public void setFragmentManager(FragmentManager fragmentManager)
    {
        this.fragmentManager = fragmentManager;
    }

    public FragmentManager getFragmentManager()
    {
        return this.fragmentManager;
    }

    /**
     * The days are collected Monday to Sunday, whatever order they were ticked in. Monday and
     * Friday give "MONDAY,FRIDAY", and no ticks give "".
     */
    public String getDaysChecked(View view)
    {
        String daysCsv = "";
        List<String> daysChecked = new ArrayList<>();
        CheckBox monday = (CheckBox) view.findViewById(R.id.recurring_monday_check);
        CheckBox tuesday= (CheckBox) view.findViewById(R.id.recurring_tuesday_check);
        CheckBox wednesday = (CheckBox) view.findViewById(R.id.recurring_wednesday_check);
        CheckBox thursday = (CheckBox) view.findViewById(R.id.recurring_thursday_check);
        CheckBox friday = (CheckBox) view.findViewById(R.id.recurring_friday_check);
        CheckBox saturday = (CheckBox) view.findViewById(R.id.recurring_saturday_check);
        CheckBox sunday = (CheckBox) view.findViewById(R.id.recurring_sunday_check);

        if(monday.isChecked())
        {
            daysChecked.add("MONDAY");
        }
        if(tuesday.isChecked())
        {
            daysChecked.add("TUESDAY");
        }
        if(wednesday.isChecked())
        {
            daysChecked.add("WEDNESDAY");
        }
        if(thursday.isChecked())
        {
            daysChecked.add("THURSDAY");
        }
        if(friday.isChecked())
        {
            daysChecked.add("FRIDAY");
        }
        if(saturday.isChecked())
        {
            daysChecked.add("SATURDAY");
        }
        if(sunday.isChecked())
        {
            daysChecked.add("SUNDAY");
        }
        for(String day : daysChecked)
        {
            //Create the csv
            daysCsv += (day + ",");
        }
        //Get rid of last comma
        daysCsv = daysCsv.replaceAll(",$", "");
        return daysCsv;
    }

    private void updateUrlSwitchAndText(Url url)
    {
        //Set the checkDaysCsvTextView text if there is a dayCsv on this Url Obj
        if(url.getDayCsv() != null)
        {
            this.checkDaysCsvTextView.setVisibility(View.VISIBLE);
            int minutesInterval = url.getCheckForUpdatesIntervalMinutes();
            String displayStr;
            // Up to 120 minutes the interval is shown in minutes. Above that it is whole hours:
            // 180 shows "3 hour(s).", 1440 shows "24 hour(s).", and any remainder is dropped.
            if(minutesInterval <= 120)
            {
                displayStr = minutesInterval + " minutes.";
            }else
            {
                displayStr = (minutesInterval / 60) + " hour(s).";
            }
            this.checkDaysCsvTextView.setText(url.getDayCsv() + " every " + displayStr);
        }else
        {
            this.checkDaysCsvTextView.setVisibility(View.GONE);
            this.checkDaysCsvTextView.setText("");
        }
    }
 }
