/*
 * Builds the form for creating an alarm and, on the create button, stores it as a RecurringAlarm
 * row and schedules a broadcast to RecurringAlarmReceiver. onCreateView fills the source spinners
 * (built-in sounds, ringtones, device files, saved urls and their mp3 downloads), wires the
 * listeners that record the choices in fields, and attaches the create handler. The time comes
 * back through onActivityResult from TimePickerFragment under request code 50, and the date comes
 * from the nested DatePickerDialogFragment. That dialog writes the static calendar and button
 * shared with this fragment. Many listeners write urlSelected; the create handler's switch sets
 * the final value before the row is stored.
 */
package com.brivenor.mp3_website_scanner_alarm.fragment;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.R;
import com.brivenor.mp3_website_scanner_alarm.adapter.CustomSpinnerAdapter;
import com.brivenor.mp3_website_scanner_alarm.adapter.CustomSpinnerAdapterMp3;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.RecurringAlarm;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.receiver.RecurringAlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.RecurringAlarmSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SetRecurringAlarmFragment extends Fragment {

    /**
     * Argument keys read back in onCreateView. THUNDER_MP3_PATH doubles as the first built-in
     * sound name and as the raw resource name looked up for it.
     */
    private static final String ARG_KEY_URL = "url";
    private static final String THUNDER_MP3_PATH = "thunder";
    private static final String ARG_KEY_MP3_ID = "mp3_id";
    /**
     * Renders the weekday abbreviation, month/day/two-digit year and a 12-hour time with an AM/PM
     * marker. It is used for the button texts and the log line.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MM/dd/yy hh:mm a");

    /**
     * Static so the static DatePickerDialogFragment can reach them. Each onCreateView replaces
     * both, so they always refer to the most recently created form.
     */
    private static Calendar datePickerCal;
    private static Button setAlarmButton;
    private Util util;

    private View view;

    /**
     * Start at the current hour and minute in onCreateView, and are replaced when a time arrives
     * in onActivityResult. The create handler copies them into the row, the calendar and the
     * "hour"/"minute" extras.
     */
    private int hourOfDay;
    private int minuteOfHour;
    /**
     * Flipped by the repeat switch. When true, an empty day list is rejected and the alarm is
     * scheduled with setRepeating; when false, it is scheduled once with set.
     */
    private boolean repeat = false;
    /**
     * Takes one of the string tags set by the source spinner or by a positive mp3 id. It chooses
     * the branch of the create handler's switch and is stored on the row and sent as the
     * "alarm_type" extra.
     */
    private String alarmType = "BUILT_IN";
    /**
     * Stored as the row's download limit and sent as the "limit" extra.
     */
    private int dlLimit = 1;
    private Spinner urlSpinner;
    private Spinner builtInSoundsSpinner;
    private Spinner spinnerFilesOnDevice;
    private Spinner spinnerMp3Downloads;

    /**
     * Starts at 10 and follows the snooze field. Text that does not parse keeps the last good
     * value.
     */
    private int snoozeMinutes = 10;
    /**
     * The raw resource id of the chosen built-in sound, found by name. Resources.getIdentifier
     * returns 0 when no resource has that name.
     */
    private int builtInResourceId;
    private String builtInFileName = THUNDER_MP3_PATH;
    /**
     * The last writer wins among the fragment arguments, the built-in, ringtone and url spinners,
     * the notification text and the create handler's switch. Its value at insert time becomes the
     * row's url.
     */
    private String urlSelected;

    /**
     * The ringtone's uri and id joined by "/" from ringtoneMap. It stays null until the ringtone
     * spinner reports a selection.
     */
    private String ringtoneSelected;
    /**
     * Only used to pick the starting position of the source spinner; at most one of the two is
     * true after onCreateView.
     */
    private boolean fromUrl = false;
    private boolean fromMp3Item = false;
    /**
     * Maps each ringtone title to its "uri/id" string. When two ringtones share a title, the later
     * cursor row overwrites the earlier one.
     */
    private Map<String, String> ringtoneMap = new HashMap<String, String>();
    private Spinner ringtoneSpinner;
    private FragmentManager fragManager;
    private Switch playOrNotifySwitch;
    private boolean audioOn = true;
    /**
     * Filled from the arguments in onCreateView; a value above 0 opens the form on that mp3.
     */
    private int mp3Id = -1;
    /**
     * Holds Mp3.toString() of the chosen download, which is matched against the spinner entries to
     * preselect one.
     */
    private String mp3DownloadFilenameSelected;
    private CustomSpinnerAdapterMp3 mp3DownloadsAdapterMp3;
    /**
     * The list the mp3 downloads listener indexes by position.
     */
    private List<Mp3> downloadsSpinnerList;
    /**
     * The mp3 used for MP3_DOWNLOAD. It is set from the id argument, the preselect loop, the
     * downloads spinner and the url spinner.
     */
    private Mp3 mp3;
    private Mp3SqlHelper mp3SqlHelper;
    private LinearLayout textAlarmLayout;
    private String notificationText;
    private String alarmFileName;

    /**
     * A url of "" means no url was passed. The url must not be null, because onCreateView calls
     * length() on it. An mp3Id above 0 takes precedence over the url.
     */
    public static SetRecurringAlarmFragment newInstance(String url, int mp3Id) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY_URL, url);
        args.putInt(ARG_KEY_MP3_ID, mp3Id);
        SetRecurringAlarmFragment fragment = new SetRecurringAlarmFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created first because the mp3 lookup a few lines below needs it.
        mp3SqlHelper=new  Mp3SqlHelper(getContext());

        urlSelected = getArguments().getString(ARG_KEY_URL);

        mp3Id =getArguments().getInt(ARG_KEY_MP3_ID);
        util = new Util(getContext());
        System.out.println("MP3 ID: "+mp3Id);

        // A non-empty url opens the form on the Url source (spinner position 2).
        if (urlSelected.length() > 0) {
            fromUrl = true;
            fromMp3Item = false;
        }

        // A positive id switches to the Mp3 Download source, replaces urlSelected with that mp3's
        // url, and records its toString() for preselecting the downloads spinner. getUrl() is
        // called on the lookup result straight away, so the id has to match a stored mp3.
        if (mp3Id > 0) {
            fromUrl = false;
            fromMp3Item = true;
            mp3=mp3SqlHelper.getMp3ById(mp3Id);
            urlSelected=mp3.getUrl();
            mp3DownloadFilenameSelected=mp3.toString();
            System.out.println("MP3 FILENAME SELECTED : "+mp3DownloadFilenameSelected);
            alarmType = "MP3_DOWNLOAD";
        }



        fragManager = getActivity().getSupportFragmentManager();
        view = inflater.inflate(R.layout.activity_set_recurring_alarm, container, false);

        // Starts at the current date and time. The date dialog changes its date, onActivityResult
        // changes its hour and minute, and the create handler reads it as the fire time.
        datePickerCal = Calendar.getInstance();
        // The hour and minute default to now, so with no time picked the alarm lands on the
        // current minute's next occurrence.
        setHourOfDay(datePickerCal.get(Calendar.HOUR_OF_DAY)); //defaults to the current hour.
        setMinuteOfHour(datePickerCal.get(Calendar.MINUTE));
        urlSpinner = view.findViewById(R.id.recurring_url);
        builtInSoundsSpinner = view.findViewById(R.id.built_in_sounds);
        spinnerFilesOnDevice = view.findViewById(R.id.spinner_files_on_device);
        ringtoneSpinner = view.findViewById(R.id.spinner_ringtones);
        playOrNotifySwitch = view.findViewById(R.id.switch_play_notify);
        spinnerMp3Downloads = view.findViewById(R.id.spinner_mp3_downloads);
        final EditText notificationEditText = view.findViewById(R.id.notification_text);
        textAlarmLayout = view.findViewById(R.id.notification_text_container);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Create Alarm");


        //built in sounds setup
        final List<String> builtInSounds = new ArrayList<String>();
        builtInSounds.add(THUNDER_MP3_PATH);
        builtInSounds.add("Buzz");
        builtInSounds.add("Bell");


        //set builtin sounds spinner
        CustomSpinnerAdapter builtInSoundsArrayAdapter = new CustomSpinnerAdapter(getContext(), R.layout.spinner_item_textview, builtInSounds);
        builtInSoundsSpinner.setAdapter(builtInSoundsArrayAdapter);
        // Looks up the resource named "thunder" so the id matches the first spinner entry before
        // any selection is reported.
        builtInResourceId = getResources().getIdentifier(THUNDER_MP3_PATH, "raw", getContext().getPackageName());
        builtInSoundsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Both the resource id and urlSelected follow the chosen name; the name is what
                // the row keeps for a built-in alarm.
                builtInResourceId = getResources().getIdentifier(builtInSounds.get(position), "raw", getContext().getPackageName());
                urlSelected = builtInSounds.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //RINGTONES Setup
        RingtoneManager ringtoneManager = new RingtoneManager(getContext());
        // TYPE_RINGTONE limits the cursor to ringtones. Each row contributes its title to the
        // spinner and "uri/id" to the map; for example, uri U with id 12 becomes "U/12".
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor ringtoneCursor = ringtoneManager.getCursor();

        final List<String> ringtoneTitleList = new ArrayList<>();
        while (ringtoneCursor.moveToNext()) {
            String notificationTitle = ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String notificationUri = ringtoneCursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            String ringtoneId = ringtoneCursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            ringtoneMap.put(notificationTitle, notificationUri + "/" + ringtoneId);
            System.out.println("ringtone uri : " + notificationUri + "/" + ringtoneId);
            ringtoneTitleList.add(notificationTitle);
        }

        CustomSpinnerAdapter ringtoneAdapter = new CustomSpinnerAdapter(getContext(), R.layout.spinner_item_textview, ringtoneTitleList);
        ringtoneSpinner.setAdapter(ringtoneAdapter);
        ringtoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // The title goes into urlSelected, and the map turns it back into the uri/id
                // string used as the alarm's url.
                urlSelected = ringtoneTitleList.get(position);
                ringtoneSelected = ringtoneMap.get(urlSelected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Chooses whose downloads fill the spinner: the opening mp3's url, else the passed url,
        // else an empty list. urlSelected already holds the mp3's url in the first case.
        if(mp3!=null){
            downloadsSpinnerList=mp3SqlHelper.getMp3ListByUrl(mp3.getUrl());
        }else if(urlSelected!=null&&urlSelected.length()>0){
            downloadsSpinnerList=mp3SqlHelper.getMp3ListByUrl(urlSelected);

        }else{
            System.out.println("Warning mp3 list is empty");
            downloadsSpinnerList=new ArrayList<>();
        }

        mp3DownloadsAdapterMp3 = new CustomSpinnerAdapterMp3(getContext(), R.layout.spinner_item_textview, downloadsSpinnerList);
        spinnerMp3Downloads.setAdapter(mp3DownloadsAdapterMp3);
        // Walks the list to find the entry whose toString() equals the remembered filename,
        // selects that position, and points mp3 at the list's own object. With no match, nothing
        // is preselected and mp3 keeps its value.
        int mp3Pos=0;
        for(Mp3 mp3Item:downloadsSpinnerList){
            if(mp3Item.toString().equals(mp3DownloadFilenameSelected)){
                spinnerMp3Downloads.setSelection(mp3Pos);
                //position selected changes mp3 ptr.
                mp3=mp3Item;
                break;
            }
            mp3Pos++;
        }

        spinnerMp3Downloads.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Keeps the filename and the mp3 object in step with the chosen position.
                mp3DownloadFilenameSelected = downloadsSpinnerList.get(position).toString();
                mp3 = downloadsSpinnerList.get(position);


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Checked means "Play" and unchecked means "Notify". Only audioOn is recorded, and it is
        // sent as the "audio_on" extra.
        playOrNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (isChecked) {
                    audioOn = true;
                    compoundButton.setText("Play");
                } else {
                    audioOn = false;
                    compoundButton.setText("Notify");
                }
            }//end of oncheckedChanged
        });


        // Holds display strings from util.printFileNameWithLastModDate, not paths; the file
        // listener splits them apart again.
        final ArrayList<String> downloadsMp3List = new ArrayList<>();

        File publicDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);


        // File.listFiles returns null when the directory cannot be listed, hence the null checks
        // for both folders.
        File downloadedFiles[] = publicDownloadsDir.listFiles();
        if (downloadedFiles != null) {


            for (File f : downloadedFiles) {

                String dlFilePath = f.getAbsolutePath();
                // Keeps a Downloads entry when "mp3" appears anywhere in its absolute path,
                // including folder names and other extensions that contain it.
                if (dlFilePath.indexOf("mp3") != -1) {
                    downloadsMp3List.add(util.printFileNameWithLastModDate(f));
                }

                System.out.println("Downloads File : " + dlFilePath);
            }

        }


        File musicFiles[] = musicDir.listFiles();
        if (musicFiles != null) {
            for (File f : musicFiles) {
                String musicPath = f.getAbsolutePath();

                // Music entries are added without any filter.
                downloadsMp3List.add(util.printFileNameWithLastModDate(f));
                System.out.println("MUSIC DL : " + downloadsMp3List);
            }

        }
        // Reversing puts the Music entries first, each folder in the opposite order from its
        // listing. listFiles itself guarantees no order.
        Collections.reverse(downloadsMp3List);

        CustomSpinnerAdapter mp3FilesFromDeviceAdapter = new CustomSpinnerAdapter(getContext(), R.layout.spinner_item_textview, downloadsMp3List);
        spinnerFilesOnDevice.setAdapter(mp3FilesFromDeviceAdapter);
        spinnerFilesOnDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Keeps the text before the first " | "; for example, "song.mp3 | <date>" becomes
                // "song.mp3". A file name that itself contains " | " would be cut short.
                alarmFileName = downloadsMp3List.get(position);
                alarmFileName = alarmFileName.split(" \\| ")[0]; //get rid of date

                // -1 means no mp3 row has this filename. Such a file is added under a fresh random
                // UUID with the source label, so each selection of an unknown file adds one row.
                if(mp3SqlHelper.getMp3IdByFilename(alarmFileName)==-1){
                    //This file is not yet in mp3 scanner db file table. Import
                    Mp3 mp3=new Mp3();
                    mp3.setFileName(alarmFileName);
                    Toast.makeText(getContext(), "Importing File to Mp3 Scanner", Toast.LENGTH_LONG).show();

                    mp3.setSourceUri("Downloads Folder Of Phone");
                    mp3SqlHelper.addFile(alarmFileName,UUID.randomUUID().toString(),"Downloads Folder Of Phone",false);


                }else{
                    System.out.println("File was already in mp3 file scanner, redirecting to playMp3");
                }





            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        // Collects the saved urls and remembers the index of the one equal to urlSelected. With no
        // break, a url saved twice resolves to its last index. urlSelected must be non-null here.
        List<Url> urls = new UrlSqlHelper(getContext()).getUrlList();

        final List<String> urlList = new ArrayList<String>();
        int urlIndex = 0;
        int urlIndexSelected = -1;
        for (Url urlObj : urls) {
            if (urlSelected.equals(urlObj.getUrl())) {
                urlIndexSelected = urlIndex;
            }
            urlList.add(urlObj.getUrl());
            urlIndex++;
        }


        //url spinner
        CustomSpinnerAdapter spinnerArrayAdapter = new CustomSpinnerAdapter(getContext(),
                android.R.layout.simple_spinner_item, urlList);

        urlSpinner.setAdapter(spinnerArrayAdapter);

        //select the passed url if it is known.
        if (urlIndexSelected > -1) {
            urlSpinner.setSelection(urlIndexSelected);
            urlSpinner.setVisibility(View.VISIBLE);
            downloadsSpinnerList=mp3SqlHelper.getMp3ListByUrl(urlSelected);
            mp3DownloadsAdapterMp3.notifyDataSetChanged();

        } else if (urlList != null && urlList.size() > 0) {
            urlSpinner.setSelection(0);
            urlSelected = urlList.get(0); //first or default
            downloadsSpinnerList=mp3SqlHelper.getMp3ListByUrl(urlSelected);
            mp3DownloadsAdapterMp3.notifyDataSetChanged();
        }


        urlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // The adapter is emptied and refilled from the new url's mp3 list, so the
                // downloads spinner shows only that url's files.
                urlSelected = urlList.get(position);
                downloadsSpinnerList = mp3SqlHelper.getMp3ListByUrl(urlSelected);
                mp3DownloadsAdapterMp3.clear();
                mp3DownloadsAdapterMp3.addAll(downloadsSpinnerList);
                mp3DownloadsAdapterMp3.notifyDataSetChanged();
                System.out.println("Url changed to "+urlSelected+" , Size of dl list : "+downloadsSpinnerList.size());
                // When the new url has no downloads, mp3 keeps its previous value, and
                // MP3_DOWNLOAD still uses it. An mp3 of the url shown (the one the form was
                // opened for) stays chosen.
                if(!downloadsSpinnerList.isEmpty() && (mp3 == null || !urlSelected.equals(mp3.getUrl()))){
                    spinnerMp3Downloads.setSelection(0);
                    mp3 = downloadsSpinnerList.get(0);
                    System.out.println("MP3 SELECTED: "+mp3.getFileName());
                }


            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // The day checkboxes are shown only while repeating; getDaysChecked still reads them when
        // they are hidden.
        final LinearLayout repeatCheckboxesLayout = view.findViewById(R.id.checkbox_repeating_container);
        final Switch repeatSwitch = view.findViewById(R.id.repeat_switch);

        //show or hide the repeat day checkboxes
        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    repeatCheckboxesLayout.setVisibility(View.VISIBLE);
                    compoundButton.setText("On");
                    repeat = true;
                } else {
                    repeatCheckboxesLayout.setVisibility(View.GONE);
                    repeat = false;
                    compoundButton.setText("Off");
                }
            }
        });


        Spinner alarmSourceSpinner = view.findViewById(R.id.alarm_source_spinner);
        // setSelection(2) and setSelection(7) below depend on this order: "Url" is at 2 and "Mp3
        // Download" at 7.
        final List<String> alarmSourceOptions = new ArrayList<>();
        alarmSourceOptions.add("Built In");
        alarmSourceOptions.add("Import Files");
        alarmSourceOptions.add("Url");
        alarmSourceOptions.add("Input Text");
        alarmSourceOptions.add("Ringtones");
        alarmSourceOptions.add("Voice");
        alarmSourceOptions.add("Playlist");
        alarmSourceOptions.add("Mp3 Download");

        CustomSpinnerAdapter sourceAdapter = new CustomSpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, alarmSourceOptions);
        alarmSourceSpinner.setAdapter(sourceAdapter);

        if (fromUrl) {
            alarmSourceSpinner.setSelection(2);
        }

        // Checked after fromUrl, so an mp3 opening ends on position 7.
        if (fromMp3Item) {
            alarmSourceSpinner.setSelection(7);
        }

        alarmSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each case shows the widgets for its source, hides the rest and sets alarmType.
                // Voice and Playlist hide every source widget, so they have nothing to pick.
                String selectedSource = alarmSourceOptions.get(position);
                String toastContent = "";
                switch(selectedSource){
                    case "Input Text":
                        toastContent="Input Text";
                        urlSpinner.setVisibility(View.GONE);
                        textAlarmLayout.setVisibility(View.VISIBLE);
                        builtInSoundsSpinner.setVisibility(View.GONE);
                        spinnerFilesOnDevice.setVisibility(View.GONE);
                        ringtoneSpinner.setVisibility(View.GONE);
                        spinnerMp3Downloads.setVisibility(View.GONE);


                        alarmType = "INPUT_TEXT";
                        break;

                    case "Voice":
                        toastContent = "Voice";
                        urlSpinner.setVisibility(View.GONE);
                        textAlarmLayout.setVisibility(View.GONE);
                        builtInSoundsSpinner.setVisibility(View.GONE);
                        spinnerFilesOnDevice.setVisibility(View.GONE);
                        ringtoneSpinner.setVisibility(View.GONE);
                        spinnerMp3Downloads.setVisibility(View.GONE);


                        alarmType = "VOICE";
                        break;
                    case "Playlist":
                        toastContent = "Playlist";
                        urlSpinner.setVisibility(View.GONE);
                        textAlarmLayout.setVisibility(View.GONE);
                        builtInSoundsSpinner.setVisibility(View.GONE);
                        spinnerFilesOnDevice.setVisibility(View.GONE);
                        ringtoneSpinner.setVisibility(View.GONE);
                        spinnerMp3Downloads.setVisibility(View.GONE);


                        alarmType = "PLAYLIST";
                        break;

                    case "Built In":
                        toastContent = "Built in";
                        alarmType = "BUILT_IN";
                        urlSpinner.setVisibility(View.GONE);
                        textAlarmLayout.setVisibility(View.GONE);
                        builtInSoundsSpinner.setVisibility(View.VISIBLE);
                        spinnerFilesOnDevice.setVisibility(View.GONE);
                        ringtoneSpinner.setVisibility(View.GONE);
                        break;
                    case "Ringtones":
                        toastContent = "Ringtones";
                        urlSpinner.setVisibility(View.GONE);
                        textAlarmLayout.setVisibility(View.GONE);
                        builtInSoundsSpinner.setVisibility(View.GONE);
                        spinnerFilesOnDevice.setVisibility(View.GONE);
                        ringtoneSpinner.setVisibility(View.VISIBLE);
                        spinnerMp3Downloads.setVisibility(View.GONE);

                        alarmType = "RINGTONE";
                        break;
                    case "Import Files":
                        toastContent = "Mp3 files";
                        urlSpinner.setVisibility(View.GONE);
                        textAlarmLayout.setVisibility(View.GONE);
                        builtInSoundsSpinner.setVisibility(View.GONE);
                        spinnerFilesOnDevice.setVisibility(View.VISIBLE);
                        ringtoneSpinner.setVisibility(View.GONE);
                        spinnerMp3Downloads.setVisibility(View.GONE);

                        alarmType = "FILE";
                        break;
                    case "Url":
                        urlSpinner.setVisibility(View.VISIBLE);
                        textAlarmLayout.setVisibility(View.GONE);
                        builtInSoundsSpinner.setVisibility(View.GONE);
                        spinnerFilesOnDevice.setVisibility(View.GONE);
                        ringtoneSpinner.setVisibility(View.GONE);
                        spinnerMp3Downloads.setVisibility(View.GONE);

                        toastContent = "Url";
                        alarmType = "URL";


                        break;

                    case "Mp3 Download":
                        // The url spinner stays visible with the downloads spinner, because
                        // choosing a url refills the downloads list.
                        toastContent = "Mp3 Download";
                        urlSpinner.setVisibility(View.VISIBLE);
                        textAlarmLayout.setVisibility(View.GONE);
                        builtInSoundsSpinner.setVisibility(View.GONE);
                        spinnerFilesOnDevice.setVisibility(View.GONE);
                        ringtoneSpinner.setVisibility(View.GONE);
                        spinnerMp3Downloads.setVisibility(View.VISIBLE);


                        alarmType = "MP3_DOWNLOAD";
                }
                Toast.makeText(getContext(), toastContent, Toast.LENGTH_LONG).show();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        Button timePickerDialogButton = view.findViewById(R.id.time_picker_button);
        // A single dialog fragment is reused across clicks. Request code 50 ties its result to the
        // branch in onActivityResult.
        final TimePickerFragment newFragment = new TimePickerFragment();
        timePickerDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newFragment.setTargetFragment(SetRecurringAlarmFragment.this, 50);
                newFragment.show(fragManager, "TimePicker");
            }
        });


        // Opens DatePickerDialogFragment, which writes the chosen date into the shared calendar.
        Button setDateBtn = view.findViewById(R.id.set_date_recurring_alarm_button);
        setDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog();
            }
        });

        final EditText snoozeMinPicker = view.findViewById(R.id.snooze_min_picker);
        // The field starts with the default of 10 so the field and snoozeMinutes agree before any
        // edit.
        snoozeMinPicker.setText(String.valueOf(snoozeMinutes));
        snoozeMinPicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Empty or non-numeric text throws here, and the catch keeps the previous
                    // value.
                    snoozeMinutes = Integer.parseInt(editable.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });


        //Listener for button to set alarm at date criteria
        setAlarmButton = view.findViewById(R.id.create_recurring_alarm_button);
        setAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so edits made after choosing a source still count.
                notificationText=notificationEditText.getText().toString();
                // Any non-empty notification text replaces urlSelected for every alarm type, not
                // just INPUT_TEXT. The switch below sets it again for the types that ring a
                // url, sound, file, ringtone or mp3.
                if(notificationText.length()>0){
                    urlSelected=notificationText;
                }

                //validation
                String checkedDaysCsv = getDaysChecked();

                // This rejects a repeating alarm that has no day checked. A one-shot alarm is
                // stored with an empty day list.
                if (checkedDaysCsv.length() == 0 && repeat) {
                    Toast.makeText(getContext(), "No Day was checked", Toast.LENGTH_LONG).show();
                } else {
                    //Passed validation so Store in db
                    AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

                    // The receiver gets "mode" "normal" for every alarm created here; other values
                    // are not set in this class.
                    Intent intent = new Intent(getContext(), RecurringAlarmReceiver.class);
                    intent.putExtra("mode", "normal");

                    // Added whenever the field has text, whatever the alarm type.
                    if (notificationText.length() > 0) {
                        intent.putExtra("notification_text", notificationText);

                    }

                    System.out.println("ALARM TYPE: " + alarmType);
                    System.out.println("SNOOZE MIN: " + snoozeMinutes);

                    //put the alarm source into the intent depending on the alarm type
                    switch (alarmType) {
                        case "URL":
                            // The url shown in its spinner; the other sources' spinners and the
                            // notification text also write urlSelected.
                            urlSelected = (String) urlSpinner.getSelectedItem();
                            intent.putExtra("url", urlSelected);

                            break;
                        case "BUILT_IN": //default
                            intent.putExtra("url", "built_in");
                            intent.putExtra("built_in_resource_id", builtInResourceId);
                            // The urlSelected assignments in this switch run before the row is
                            // stored, so the row keeps what rings: the sound's name, the file,
                            // the ringtone's uri or the mp3's file. RebootReceiver reads it.
                            urlSelected = builtInSoundsSpinner.getSelectedItem().toString();
                            break;

                        case "FILE":
                            intent.putExtra("url", alarmFileName);
                            urlSelected = alarmFileName;

                            break;
                        case "INPUT_TEXT":

                            // Text over 40 characters is cut to its first 39. For example, a
                            // 50-character text becomes 39 characters, while a 40-character text
                            // is kept whole.
                            String notifShort = notificationText;
                            if(notificationText.length()>40){
                                notifShort=notificationText.substring(0,39);
                            }
                            intent.putExtra("url", notifShort);

                            break;
                        case "RINGTONE":
                            // Null when no ringtone selection has been reported, and the row then
                            // stores null as its url.
                            intent.putExtra("url", ringtoneSelected);
                            urlSelected = ringtoneSelected;

                            break;
                        case "MP3_DOWNLOAD":
                            // With no mp3, no "url" extra is added and urlSelected keeps its
                            // earlier value.
                            if(mp3!=null){
                                intent.putExtra("url", mp3.getFileName());
                                urlSelected = mp3.getFileName();
                            }
                            break;
                    }


                    // Built after the switch, so it picks up the switch's final urlSelected.
                    RecurringAlarm recurringAlarm = new RecurringAlarm();
                    recurringAlarm.setDayName(checkedDaysCsv); // which days of the week alarm to activate
                    recurringAlarm.setDownloadLimit(dlLimit); //how many downloads of a site should alarm take
                    recurringAlarm.setHourOfDay(getHourOfDay()); //hour to trigger
                    recurringAlarm.setMinuteOfHour(getMinuteOfHour());
                    recurringAlarm.setSnoozeTime(snoozeMinutes);
                    recurringAlarm.setUrl(urlSelected);
                    recurringAlarm.setAlarmType(alarmType);
                    recurringAlarm.setRepeat(repeat);
                    // What RebootReceiver reads to schedule it again: daily when repeating.
                    recurringAlarm.setRepeatInterval(repeat ? "DAILY" : "ONCE");


                    RecurringAlarmSqlHelper helper = new RecurringAlarmSqlHelper(getContext());
                    // The insert id, cast to int, is both the "alarm_id" extra and the
                    // PendingIntent request code, so each stored row gets its own pending intent.
                    // -1 is treated as a failed insert, and then nothing is scheduled.
                    long insertId = helper.insertRecurringAlarm(recurringAlarm);
                    int alarmId = (int) insertId;
                    System.out.println("ALARM ID AFTER INSERT ATTEMPT :" + alarmId);

                    //MAIN CREATE ALARM ALGORITHM HERE
                    //get date picked from tool
                    //currently set by timepickerfagment
                    if (alarmId != -1) { // checks that db wrote it

                        // If no date was picked, the calendar keeps the day of view creation. The
                        // alarm is on the minute, and a moment already past moves on a day at a
                        // time to its next occurrence.
                        datePickerCal.set(Calendar.HOUR_OF_DAY, getHourOfDay());
                        datePickerCal.set(Calendar.MINUTE, getMinuteOfHour());
                        Util.moveToNextOccurrence(datePickerCal);
                        String result = dateFormat.format(datePickerCal.getTime());
                        System.out.println("FINAL RESULT FOR ALARM : " + result);

                        // The receiver gets the full alarm description in extras. getDaysChecked
                        // reads the checkboxes again, so it matches checkedDaysCsv unless they
                        // change between the two reads.
                        intent.putExtra("hour", getHourOfDay());
                        intent.putExtra("minute", getMinuteOfHour());
                        intent.putExtra("day_str", getDaysChecked());
                        intent.putExtra("limit", dlLimit);
                        intent.putExtra("alarm_id", alarmId);
                        intent.putExtra("snooze_minutes", snoozeMinutes);
                        intent.putExtra("alarm_millis", datePickerCal.getTimeInMillis());
                        intent.putExtra("alarm_type", alarmType);
                        intent.putExtra("repeat", repeat);
                        intent.putExtra("audio_on", audioOn);

                        // FLAG_UPDATE_CURRENT replaces the extras of any existing pending intent
                        // with the same request code and target.
                        PendingIntent pi = PendingIntent.getBroadcast(getContext(), alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // v is the create button, so its label now shows the scheduled moment
                        // instead of "Create…".
                        TextView tv = (TextView) v;
                        tv.setText("ALARM SET FOR: " + dateFormat.format(datePickerCal.getTime()));
                        System.out.println("ALARM ID FOR PENDING INTENT  : " + alarmId);
                        // Util builds the message from the final fire time, after the move to the
                        // next occurrence.
                        String alarmSetToast = util.getTimeUntilNextAlarmMessage(datePickerCal.getTime());
                        Toast.makeText(getContext(), alarmSetToast, Toast.LENGTH_LONG).show();

                        if (repeat) {
                            // The interval is one day (86,400,000 ms), so the alarm
                            // fires every day. The checked days are carried only in the "day_str"
                            // extra and are not filtered here.
                            am.setRepeating(AlarmManager.RTC_WAKEUP, datePickerCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

                        } else {
                            // A one-shot alarm fires once at the computed moment, which is also
                            // sent as "alarm_millis".
                            am.set(AlarmManager.RTC_WAKEUP, datePickerCal.getTimeInMillis(), pi);

                        }
                    } else {
                        System.out.println("ALARM WAS NOT INSERTED CORRECTLY");
                    }
                }
            }
        });


        return view;
    }


    public int getHourOfDay() {
        return hourOfDay;
    }

    public void setHourOfDay(int hourOfDay) {
        this.hourOfDay = hourOfDay;
    }

    public int getMinuteOfHour() {
        return minuteOfHour;
    }

    public void setMinuteOfHour(int minuteOfHour) {
        this.minuteOfHour = minuteOfHour;
    }


    /**
     * Reads the seven checkboxes in a fixed Monday-to-Sunday order, whatever order they were
     * ticked in. It joins the names with commas and strips the trailing one; for example, Friday
     * and Monday give "MONDAY,FRIDAY", and none gives "". It needs view, so it only works after
     * onCreateView.
     */
    public String getDaysChecked() {
        String daysCsv = "";
        List<String> daysChecked = new ArrayList<>();

        CheckBox monday = view.findViewById(R.id.recurring_monday_check);
        CheckBox tuesday = view.findViewById(R.id.recurring_tuesday_check);
        CheckBox wednesday = view.findViewById(R.id.recurring_wednesday_check);
        CheckBox thursday = view.findViewById(R.id.recurring_thursday_check);
        CheckBox friday = view.findViewById(R.id.recurring_friday_check);
        CheckBox saturday = view.findViewById(R.id.recurring_saturday_check);
        CheckBox sunday = view.findViewById(R.id.recurring_sunday_check);

        if (monday.isChecked()) {
            daysChecked.add("MONDAY");
        }
        if (tuesday.isChecked()) {
            daysChecked.add("TUESDAY");
        }
        if (wednesday.isChecked()) {
            daysChecked.add("WEDNESDAY");
        }
        if (thursday.isChecked()) {
            daysChecked.add("THURSDAY");
        }
        if (friday.isChecked()) {
            daysChecked.add("FRIDAY");
        }
        if (saturday.isChecked()) {
            daysChecked.add("SATURDAY");
        }
        if (sunday.isChecked()) {
            daysChecked.add("SUNDAY");
        }

        for (String day : daysChecked) {
            daysCsv += day + ",";
        }

        // The regex removes only a single comma at the end.
        return daysCsv.replaceAll(",$", "");
    }


    /**
     * Static, so it reaches the form only through the static calendar and button. A
     * SetRecurringAlarmFragment view must therefore exist before a date is set.
     */
    public static class DatePickerDialogFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Opens on today's date. It does not start from a date picked earlier in the calendar.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            datePickerCal.set(Calendar.YEAR, year);
            datePickerCal.set(Calendar.MONTH, month);
            datePickerCal.set(Calendar.DAY_OF_MONTH, day);
            setAlarmButton.setText("Create Recurring Alarm For \n" + dateFormat.format(datePickerCal.getTime()));
        }
    }

    /**
     * Uses the activity's fragment manager, captured in onCreateView.
     */
    public void showDatePickerDialog() {
        DialogFragment newFragment = new DatePickerDialogFragment();
        newFragment.show(fragManager, "datePicker");
    }


    /**
     * Only request code 50 (the time picker) is handled, and resultCode is not checked. For that
     * code, data must be non-null. A missing extra keeps the current hour or minute as the
     * default.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            hourOfDay = data.getIntExtra("hour", hourOfDay);
            minuteOfHour = data.getIntExtra("minute", minuteOfHour);

            Toast.makeText(getContext(), "hour:" + hourOfDay + " min: " + minuteOfHour, Toast.LENGTH_SHORT).show();
            // The calendar is updated here only so the button label shows the new time; the create
            // handler sets the hour and minute again from the fields.
            datePickerCal.set(Calendar.MINUTE, minuteOfHour);
            datePickerCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            setAlarmButton.setText("Create Recurring Alarm For \n" + dateFormat.format(datePickerCal.getTime()));
        }
    }

    public int getMp3Id() {
        return mp3Id;
    }

    /**
     * onCreateView overwrites mp3Id from the arguments, so a value set before the view is created
     * does not last.
     */
    public void setMp3Id(int mp3Id) {
        this.mp3Id = mp3Id;
    }
}
