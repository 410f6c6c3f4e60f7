/*
 * Base activity that gives its subclasses, here PlayListActivity and PlayMp3, the app's options
 * menu. Each menu selection first adds one to a click counter kept in the private "mode_prefs"
 * preferences. It then maps the item id to the activity it starts. The mp3 list entry opens only
 * when the database holds at least one mp3 and otherwise shows a toast. Ids that match no entry
 * fall through to the AppCompatActivity handling.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.brivenor.mp3_website_scanner_alarm.sqlite.Mp3SqlHelper;

public class Options extends AppCompatActivity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public InterstitialAd interstitial;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The counter is read, incremented and written back on every selection, including ids this
        // class does not handle. An absent key reads as 0, so the first selection stores 1.
        String clickCountKey = getResources().getString(R.string.click_count_key);
        SharedPreferences prefs = getSharedPreferences("mode_prefs", Context.MODE_PRIVATE);
        int clickCount = prefs.getInt(clickCountKey, 0);
        SharedPreferences.Editor editor = prefs.edit();
        clickCount += 1;
        editor.putInt(clickCountKey, clickCount);
        // commit() writes synchronously, so the new count is stored before any activity is started
        // below.
        editor.commit();

        int id = item.getItemId();
        // Each matched branch builds its Intent on the application context, starts the target
        // activity and reports the event as consumed.
        if(id == R.id.home){
            Intent mainIntnet = new Intent(this.getApplicationContext(), MainActivity.class);
            startActivity(mainIntnet);
            ret = true;
        }else if (id == R.id.action_settings) {
            Intent downloadAllIntent = new Intent(this.getApplicationContext(), Settings.class);
            startActivity(downloadAllIntent);
            ret = true;
        }else if(id == R.id.mp3_list_view){
            Mp3SqlHelper mp3SqlHelper = new Mp3SqlHelper(this.getApplicationContext());
            // A list size below 1 means no mp3 rows exist. In both outcomes the item counts as
            // handled.
            if(mp3SqlHelper.getMp3List().size() < 1){
                Toast.makeText(getApplicationContext(),"No Mp3s downloaded yet.", Toast.LENGTH_SHORT).show();
            }else{
                Intent mp3ListViewIntent = new Intent(this.getApplicationContext(), Mp3ListView.class);
                startActivity(mp3ListViewIntent);
            }
            ret = true;
        }else{
            // The four ids matched first start their activity and report the item handled; only
            // an id matching nothing takes its result from super.onOptionsItemSelected.
            if(id == R.id.manage_urls){
                Intent newUrlIntent = new Intent(this.getApplicationContext(), NewUrl.class);
                startActivity(newUrlIntent);
                return true;
            }if(id == R.id.open_downloads_folder){
                Intent downloadFilesIntent = new Intent(this.getApplicationContext(), DownloadsFolderListActivity.class);
                startActivity(downloadFilesIntent);
                return true;
            }if(id == R.id.manage_alarms){
                Intent alarmManagerIntent = new Intent(this.getApplicationContext(), AlarmActivity.class);
                startActivity(alarmManagerIntent);
                return true;
            }if(id == R.id.manage_recurring_alarms){
                Intent recurringAlarmManagerIntent = new Intent(this.getApplicationContext(), RecurringAlarmActivity.class);
                startActivity(recurringAlarmManagerIntent);
                return true;
            }if(id == R.id.playlists){
                // These last two matches set ret instead of returning, so they leave through the
                // single return at the end like the outer branches.
                Intent playListActivity = new Intent(this.getApplicationContext(), PlayListActivity.class);
                startActivity(playListActivity);
                ret = true;
            }else if(id == R.id.recently_played) {
                Intent recentPlayed = new Intent(this.getApplicationContext(), RecentlyPlayedActivity.class);
                startActivity(recentPlayed);
                ret = true;
            }else{
                ret = super.onOptionsItemSelected(item);
            }
        }
        return ret;
    }
}
