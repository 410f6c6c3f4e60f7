/*
 * Schedules wake-up broadcasts to AlarmReceiver through AlarmManager, either for one mp3 file or
 * for every mp3 of a playlist, spaced one after another. onCreate reads the launch extras and mode
 * preferences. It wires the time picker so that the shared field cal holds the chosen hour and
 * minute, and the date dialog so that datePickedCal holds the chosen day. It then installs one of
 * two click handlers on the set button, depending on whether "playlist_id" is 0. Each alarm uses
 * its mp3 id as the PendingIntent request code and replaces that mp3's row in the alarm table.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.brivenor.mp3_website_scanner_alarm.model.Alarm;
import com.brivenor.mp3_website_scanner_alarm.model.Mp3;
import com.brivenor.mp3_website_scanner_alarm.model.Playlist;
import com.brivenor.mp3_website_scanner_alarm.receiver.AlarmReceiver;
import com.brivenor.mp3_website_scanner_alarm.sqlite.AlarmSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.PlaylistItemSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.sqlite.PlaylistSqlHelper;
import com.brivenor.mp3_website_scanner_alarm.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class SetAlarm extends Options {

	private AlarmManager am;
	/**
	 * Reassigned for every alarm set, so it holds only the most recent PendingIntent.
	 */
	private PendingIntent pi;
	/**
	 * Starts as the current moment; the date dialog replaces it. Only its day, month and year are
	 * ever copied into cal.
	 */
	public Calendar datePickedCal;
	private DatePickerDialog toDatePickerDialog;

	/**
	 * Starts as the creation time. The time picker overwrites hour and minute, the click handlers
	 * overwrite the date, and seconds and milliseconds stay as they were at creation.
	 */
	private Calendar cal = Calendar.getInstance();

	private long repeatIntervalOneDay;
	private long repeatIntervalOneWeek;
	
	private LinearLayout dayChexLayout;
	private LinearLayout timePickerLayout;
	private TimePicker timePicker;
	
	private boolean recurringAlarm = false;
	boolean expandedTimePicker = false;


/**
 * Shows the day checkboxes for the recurring choice and hides them for one-time, whether or not
 * the button ended up checked. The flag changes only when the button is checked.
 */
public void onRadioButtonClicked(View view) {
	
    // Is the button now checked?
    boolean checked = ((RadioButton) view).isChecked();
    
    // Check which radio button was clicked
    switch(view.getId()) {
        case R.id.radio_one_time:
            if (checked){
            recurringAlarm = false;
            }
            dayChexLayout.setVisibility(View.GONE);
            break;
        case R.id.radio_recurring:
            if (checked){
            	recurringAlarm = true;
            }
            dayChexLayout.setVisibility(View.VISIBLE);
            break;
    }
}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_alarm);

		datePickedCal = Calendar.getInstance();

		// One day is 86,400,000 ms and one week is 604,800,000 ms; the L suffixes keep the
		// products in long arithmetic.
		repeatIntervalOneDay = 24L * 3600L * 1000L;
		repeatIntervalOneWeek = 7L * 24L * 3600L * 1000L;
		
		final Util util = new Util(getApplicationContext());
		
		Button expandTimeBtn = (Button) findViewById(R.id.expand_time);
		
		timePicker = (TimePicker) findViewById(R.id.set_alarm_time_picker);
		timePickerLayout = (LinearLayout) findViewById(R.id.time_picker_container);
		
		expandTimeBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View expandBtn) {
				if(!expandedTimePicker){
					// A height of 0 with weight 75 gives the picker container that share of the
					// parent's leftover space; weight 20 shrinks it back.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			                LinearLayout.LayoutParams.FILL_PARENT, 0, 75);
			        timePickerLayout.setLayoutParams(params);
			        expandedTimePicker = true;
					((Button)expandBtn).setText("Collapse");
				}else{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			                LinearLayout.LayoutParams.FILL_PARENT, 0, 20);
			        timePickerLayout.setLayoutParams(params);
			        expandedTimePicker = false;
			        ((Button)expandBtn).setText("Expand");
				}
			}
			
		});
		
		LinearLayout repeatRadioLayout = (LinearLayout) findViewById(R.id.repeat_radios);
		// The repeat radios and the day checkboxes start hidden; the repeat radios reappear only
		// when the launch asks for a repeat choice.
		repeatRadioLayout.setVisibility(View.GONE);
		
		dayChexLayout = (LinearLayout) findViewById(R.id.day_checkboxes_layout);
		dayChexLayout.setVisibility(View.GONE);
		
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing first leaves only the hour in this activity's private preferences.
		// Calendar.HOUR is the 12-hour field, 0 to 11.
		editor.clear();
		editor.putInt("hour", cal.get(Calendar.HOUR));
		editor.commit();
		
		Bundle b = getIntent().getExtras();
		final String fileName;
		fileName = b.getString("file");
		String mp3Url = b.getString("url");
		// Showing the repeat choice also makes recurring the starting state. That skips everything
		// inside the if (!recurringAlarm) block below, including the date dialog and set button
		// wiring.
		if(b.getBoolean("enable_repeat_choice", false)){
			repeatRadioLayout.setVisibility(View.VISIBLE);
			recurringAlarm = true;
		}
		
		String actionBarTitle = b.getString("title");
		final int playlistId = b.getInt("playlist_id", 0);//playlist id will be 0 if its a single alarm
		System.out.println("ACTION BAR TITILE : " + actionBarTitle);

		SharedPreferences modeprefs = getSharedPreferences("mode_prefs",
				MODE_PRIVATE);
		boolean downloadAllMode = modeprefs
				.getBoolean("download_all_mode", false);

		// The snooze is stored in minutes with a default of 10, which gives 600,000 ms below.
		final long snoozeTime = modeprefs.getInt("snooze_time", 10);

		final long snoozeTimeMillis = (1000L) * snoozeTime * 60L;
		
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Only hour and minute move, so cal's date stays as it was until a click handler
				// copies in the picked date.
				cal.set(Calendar.MINUTE,  minute);
				cal.set(Calendar.HOUR_OF_DAY,  hourOfDay);
			}
			
		});
		
		// Everything from here to the end of onCreate runs only when recurringAlarm is false at
		// creation.
		if(!recurringAlarm){
		if (!downloadAllMode) {
			//if playlistId == 0, then its a one time alarm
			if (playlistId == 0) {

				System.out.println("PLAY " + fileName);
				// The last path segment becomes the title, so "/sdcard/Music/song.mp3" shows as
				// "song.mp3".
				String shortNameTitle = fileName.split("/")[fileName.split("/").length-1];
				setTitle(shortNameTitle);
				editor.putString("mp3_file", fileName);
				System.out.println("FILE NAME PLAY BTN:" + fileName);
				// Playlist alarm
			} else {
				System.out.println("PLAYLIST:  " + playlistId);
				PlaylistSqlHelper plsh = new PlaylistSqlHelper(
						getApplicationContext());
				
				Playlist p = plsh.getPlayListById(playlistId);
				setTitle("Playlist: " + p.getTitle());

			}
		}

		Calendar newCalendar = Calendar.getInstance();
		toDatePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar newDate = Calendar.getInstance();
						// The new date keeps the current time of day, but only its date fields are
						// used later.
						newDate.set(year, monthOfYear, dayOfMonth);
						datePickedCal = newDate;

						Toast.makeText(getApplicationContext(),
								"day : " + dayOfMonth, Toast.LENGTH_LONG)
								.show();
					}

				}, newCalendar.get(Calendar.YEAR),
				newCalendar.get(Calendar.MONTH),
				newCalendar.get(Calendar.DAY_OF_MONTH));

		Button btnDatePicker = (Button) findViewById(R.id.date_picker_alarm);

		btnDatePicker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toDatePickerDialog.show();
			}

		});

		final Button setAlarmButton = (Button) findViewById(R.id.set_alarm);
		
		// A zero playlist id means a single-file alarm for the "file" extra; any other id
		// schedules the whole playlist.
		if (playlistId == 0) {
			setAlarmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					
					Intent intent = new Intent(getApplicationContext(),
							AlarmReceiver.class);
					Bundle alarmBundle = new Bundle();
					alarmBundle.putString("alarm_filename", fileName);

					Mp3SqlHelper mp3Sql = new Mp3SqlHelper(
							getApplicationContext());

					Mp3 mp3 = mp3Sql.getMp3ByFileName(fileName);
					// Using the mp3 id as the request code means that setting another alarm for
					// the same file yields the same PendingIntent. With FLAG_UPDATE_CURRENT and
					// am.set, the earlier alarm for that file is then replaced rather than added
					// to.
					final int pendingIntentMp3Id = mp3.getMp3Id();
					
			
					intent.putExtras(alarmBundle);

					pi = PendingIntent.getBroadcast(getBaseContext(),
							pendingIntentMp3Id, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					am = (AlarmManager) getApplicationContext()
							.getSystemService(ALARM_SERVICE);

					cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
					cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
					// Hour and minute already come from the time picker; only the picked date is
					// copied in here.
					cal.set(Calendar.DAY_OF_MONTH, datePickedCal.get(Calendar.DAY_OF_MONTH));
					cal.set(Calendar.MONTH, datePickedCal.get(Calendar.MONTH));
					cal.set(Calendar.YEAR, datePickedCal.get(Calendar.YEAR));
					// RTC_WAKEUP fires at this wall-clock time even if the device is asleep. A
					// time already in the past fires at once.
					am.set(AlarmManager.RTC_WAKEUP,
							cal.getTimeInMillis(), pi);

					String time = util.getTimeUntilAlarm(cal.getTime());

					setAlarmButton.setText("ALARM GOES OFF IN " + time);

					Alarm alarm = new Alarm(mp3.getMp3Id());
					alarm.setFileName(fileName);
					alarm.setAlarmTimeMilli(cal.getTimeInMillis());

					AlarmSqlHelper sqlHelp = new AlarmSqlHelper(
							getApplicationContext());
					// The new alarm replaced this mp3's scheduled one, so its row replaces the old row.
					sqlHelp.deleteByMp3Id(mp3.getMp3Id());
					sqlHelp.insertAlarm(alarm);

				}
			});
			
			
		} else {
			// Fetched once here because each prepared callback below reuses it.
			am = (AlarmManager) getApplicationContext().getSystemService(
					ALARM_SERVICE);
			
			setAlarmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// set an alarm for each mp3 in the playlist, each one
					// following the previous mp3 plus the snooze time

					PlaylistItemSqlHelper playlistItems = new PlaylistItemSqlHelper(
							getApplicationContext());
					ArrayList<Mp3> mp3s = playlistItems
							.getMp3ListByPlaylistId(playlistId,
									getApplicationContext());
					
					System.out.println("DAY BEFORE ALARM SET: "
							+ prefs.getInt("day_num", 0));

					// The first alarm starts at the picked date with the picker's time; each
					// prepared mp3 then moves the copy below forward.
					cal.set(Calendar.DAY_OF_MONTH, datePickedCal.get(Calendar.DAY_OF_MONTH));
					// cal keeps the picker's hour and minute, so the first playlist alarm is at
					// the chosen date and time.
					cal.set(Calendar.MONTH, datePickedCal.get(Calendar.MONTH));
					cal.set(Calendar.YEAR, datePickedCal.get(Calendar.YEAR));
					// The alarms step forward on a copy, so setting them again starts at the chosen
					// time once more.
					final Calendar playlistCal = (Calendar) cal.clone();

					int iter = 0;

					// An empty playlist sets no alarms and still reports "0 Alarm(s) set".
					for (final Mp3 mp3 : mp3s) {
						iter++;
						String mp3Filename = mp3.getFileName();
						
						MediaPlayer mp = new MediaPlayer();
								
						try {
							 mp.setDataSource(getApplicationContext(),
									  Uri.fromFile(new File(mp3Filename))); 
							 // Prepared one after another, so the prepared events, and the alarms,
							 // follow the playlist's order.
							 mp.prepare();
						} catch (Exception e) {

						Toast.makeText(getApplicationContext(), "Err in media player prepare", Toast.LENGTH_SHORT).show(); 
						// A file that cannot be read gets no alarm.
						iter--;
						continue;
						}

						 // Scheduling waits for onPrepared, which the player posts once prepared,
						 // after this click has set every listener.
						 mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
						 {
						 
						 @Override
						 public void onPrepared(MediaPlayer mp) {
						 
						 String mp3Filename = mp3.getFileName();
						 
						 Bundle alarmBundle = new Bundle();
							alarmBundle.putString("alarm_filename", mp3Filename);
							
							Intent intent = new Intent(getApplicationContext(),
									AlarmReceiver.class);

							// The duration in milliseconds is read only after the file is
							// prepared, which is why scheduling waits for this callback.
							long mp3Duration = mp.getDuration();
							int pendingIntentMp3Id = mp3.getMp3Id();

							intent.putExtras(alarmBundle);

							// Each mp3 has its own request code, so the playlist's alarms do not
							// replace one another. If the same mp3 appears twice, the later am.set
							// and row replace the earlier ones.
							pi = PendingIntent.getBroadcast(getBaseContext(),
									pendingIntentMp3Id, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);

							am.set(AlarmManager.RTC_WAKEUP, playlistCal.getTimeInMillis(),
									pi);

							Alarm alarm = new Alarm(mp3.getMp3Id());
							alarm.setFileName(mp3.getFileName());
							alarm.setAlarmTimeMilli(playlistCal.getTimeInMillis());

							AlarmSqlHelper sqlHelp = new AlarmSqlHelper(
									getApplicationContext());
							sqlHelp.deleteByMp3Id(mp3.getMp3Id());
							sqlHelp.insertAlarm(alarm);

							// new alarm time = mp3 dur + snooze
							playlistCal.add(Calendar.MILLISECOND, (int) snoozeTimeMillis + (int) mp3Duration);
						 // Released only after the duration has been read and the alarm stored.
						 mp.release();						 
						 }
						 
						 });

					}// end for
				// iter counts the readable list items. The toast appears at once, while the alarms
				// are still being set as each prepared event arrives.
				Toast.makeText(getApplicationContext(), iter+ " Alarm(s) set, Look at 'Manage alarms' screen to see exact alarm times", Toast.LENGTH_LONG).show();
				}// end onclicklistener onclick
			});
		}
	}
	}

}
