/*
 * Drives the app's url screens and checks both what they show and what they store. Each test seeds
 * urls through UrlSqlHelper, builds an activity with Robolectric, then clicks views, dialogs or a
 * row's toolbar menu through TestSupport. It reads the results back from the database, the
 * "users_set_url" value in the "mode_prefs" preferences, the latest toast and the intents the app
 * started. The counts asserted assume each test starts with no saved urls.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.fragment.Mp3DownloadsFragment;
import com.brivenor.mp3_website_scanner_alarm.fragment.ScannedUrlFragment;
import com.brivenor.mp3_website_scanner_alarm.fragment.SetRecurringAlarmFragment;
import com.brivenor.mp3_website_scanner_alarm.model.Url;
import com.brivenor.mp3_website_scanner_alarm.sqlite.UrlSqlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.brivenor.mp3_website_scanner_alarm.TestSupport.app;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.idle;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.row;
import static com.brivenor.mp3_website_scanner_alarm.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UrlsTest {

    /**
     * Builds whichever activity the manifest marks as the launcher, using the package's launch
     * intent; the cast fails if that activity is not DrawerActivity. setup() runs create, start,
     * resume and visible, and idle() then drains posted main-looper work so the lists are filled
     * before callers read them. VoiceSearchImportTest reuses this method.
     */
    static DrawerActivity openDrawerApp() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    /**
     * The url the app last made current, or null if none has been picked yet; mode 0 is
     * MODE_PRIVATE.
     */
    static String prefsUrl() {
        return app().getSharedPreferences("mode_prefs", 0).getString("users_set_url", null);
    }

    @Test
    public void addUrlThroughTheDialogRejectAnEmptyOneAndDeleteTheAddedOne() {
        // One url is saved first, so the url added through the dialog is expected at row 1 and the
        // count becomes 2.
        new UrlSqlHelper(app()).insertUrl("http://first.example/feed", "", "", "", "");
        DrawerActivity activity = openDrawerApp();
        activity.findViewById(R.id.fab_new_url).performClick();
        // Lets the dialog fragment transaction commit so the "new_url" tag can be found.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("new_url");
        View dialogView = dialog.getView();

        // Submitting with the url field empty must only toast and leave the dialog open.
        dialogView.findViewById(R.id.dialog_new_url_submit_button).performClick();
        idle();
        assertEquals("Enter a url first", toast());
        assertTrue(dialog.isAdded());

        ((EditText) dialogView.findViewById(R.id.dialog_new_url_edittext)).setText("http://host.example/show");
        ((EditText) dialogView.findViewById(R.id.url_username)).setText("ann");
        ((EditText) dialogView.findViewById(R.id.url_password)).setText("secret");
        dialogView.findViewById(R.id.dialog_new_url_submit_button).performClick();
        idle();

        // The username and password typed into the dialog are stored on the same database row as
        // the url.
        Url saved = new UrlSqlHelper(app()).getUrlObjByUrl("http://host.example/show");
        assertEquals("ann", saved.getUserName());
        assertEquals("secret", saved.getPassword());
        ListView list = (ListView) activity.findViewById(R.id.url_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("http://host.example/show", ((TextView) row(list, 1).findViewById(R.id.url_item)).getText().toString());
        // A valid submit dismisses the dialog, so its tag no longer resolves.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("new_url"));

        // Deleting through the row's toolbar menu removes the database row; getUrlObjByUrl then
        // returns null.
        TestSupport.menu(row(list, 1), R.id.toolbar_url_item, R.id.url_item_option_delete_url);
        assertNull(new UrlSqlHelper(app()).getUrlObjByUrl("http://host.example/show"));
    }

    @Test
    public void tapUrlToPickItThenDeleteItFromItsMenu() {
        new UrlSqlHelper(app()).insertUrl("http://a.example/feed", "", "", "", "");
        new UrlSqlHelper(app()).insertUrl("http://b.example/feed", "", "", "", "");
        DrawerActivity activity = openDrawerApp();
        ListView list = (ListView) activity.findViewById(R.id.url_listview);

        // Tapping the url text picks that url as current, which shows as both a toast and a saved
        // preference.
        row(list, 1).findViewById(R.id.url_item).performClick();
        assertEquals("SET URL TO DOWNLOAD : http://b.example/feed", toast());
        assertEquals("http://b.example/feed", prefsUrl());

        // Deleting row 0 (a.example) must refresh the live adapter without rebuilding the activity
        // and leave only b.example in the database.
        TestSupport.menu(row(list, 0), R.id.toolbar_url_item, R.id.url_item_option_delete_url);
        assertEquals(1, list.getAdapter().getCount());
        List<Url> left = new UrlSqlHelper(app()).getUrlList();
        assertEquals(1, left.size());
        assertEquals("http://b.example/feed", left.get(0).getUrl());
    }

    @Test
    public void linkSharedToDrawerAppIsSavedOnceAndListedWithTheDrawerAtHand() {
        // A plain-text ACTION_SEND share whose EXTRA_TEXT carries the link, sent straight to
        // DrawerActivity.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app(), DrawerActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://shared.example/rss");
        ActivityController<DrawerActivity> screen = Robolectric.buildActivity(DrawerActivity.class, share).setup();
        DrawerActivity activity = screen.get();
        idle();
        assertEquals("Imported url (bottom of list)", toast());
        ListView list = (ListView) activity.findViewById(R.id.url_listview);
        assertEquals("http://shared.example/rss", ((TextView) row(list, 0).findViewById(R.id.url_item)).getText().toString());
        assertNotNull(new UrlSqlHelper(app()).getUrlObjByUrl("http://shared.example/rss"));
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Drawer position 2 opens the Alarms screen, which shows that the drawer still works after
        // an import.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        idle();
        assertEquals("Alarms", activity.getSupportActionBar().getTitle().toString());

        // recreate() builds a new activity with the same share intent, so the link arrives a
        // second time; it must not be saved twice, and the drawer must still hold its 5 entries.
        activity = screen.recreate().get();
        idle();
        assertEquals(1, new UrlSqlHelper(app()).getUrlList().size());
        assertEquals(5, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    @Test
    public void menuAppOpensNewUrlWhereDialogAndTypedUrlsAreSavedAndShownAsCurrentOnReturn() {
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class)).setup();
        MainActivity main = mainScreen.get();
        main.findViewById(R.id.enter_url_button).performClick();
        // Robolectric records started activities without launching them, so the NewUrl intent is
        // popped here and built by hand.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewUrl.class.getName(), next.getComponent().getClassName());
        NewUrl newUrl = Robolectric.buildActivity(NewUrl.class, next).setup().get();
        newUrl.findViewById(R.id.myFAB).performClick();
        // NewUrl's FAB shows a plain Dialog rather than a fragment, so the dialog is fetched
        // through ShadowDialog.
        android.app.Dialog addDialog = ShadowDialog.getLatestDialog();
        assertEquals("enter a new url", toast());
        ((EditText) addDialog.findViewById(R.id.dialog_new_url_edittext)).setText("http://dialog.example/feed");
        addDialog.findViewById(R.id.dialog_new_url_submit_button).performClick();
        idle();
        assertEquals("http://dialog.example/feed", prefsUrl());
        ((EditText) newUrl.findViewById(R.id.enter_edit_new_url)).setText("http://typed.example/page");
        newUrl.findViewById(R.id.submit_new_url_button).performClick();
        idle();
        assertEquals("http://typed.example/page", prefsUrl());

        // After pause then resume, MainActivity must show the typed url as current and count both
        // saved urls (the dialog one and the typed one).
        mainScreen.pause().resume();
        assertEquals("http://typed.example/page", ((TextView) main.findViewById(R.id.enter_url)).getText().toString());
        assertEquals("Manage Urls ( 2 )", ((TextView) main.findViewById(R.id.enter_url_button)).getText().toString());
    }

    @Test
    public void newUrlRowMenuOpensScanAlarmAndDownloadsScreensAndItsSwitchSetsAnAutoCheck() {
        new UrlSqlHelper(app()).insertUrl("http://a.example/feed", "", "", "", "");
        // Reports neither wifi nor mobile, so every screen below opens with the device offline.
        TestSupport.network(false, false);
        NewUrl newUrl = Robolectric.buildActivity(NewUrl.class).setup().get();
        ListView list = (ListView) newUrl.findViewById(R.id.existing_urls_container);
        // These are parallel arrays: menu item i must put an instance of screens[i] into
        // content_frame, and a back press must empty content_frame again before the next item is
        // tried.
        int[] items = {R.id.url_item_option_scan, R.id.url_item_option_set_recurring, R.id.url_item_option_show_dowloads};
        Class<?>[] screens = {ScannedUrlFragment.class, SetRecurringAlarmFragment.class, Mp3DownloadsFragment.class};
        for (int i = 0; i < items.length; i++) {
            TestSupport.menu(row(list, 0), R.id.toolbar_url_item, items[i]);
            assertTrue(screens[i].isInstance(newUrl.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
            newUrl.onBackPressed();
            idle();
            assertNull(newUrl.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        }

        ((Switch) row(list, 0).findViewById(R.id.switch_url_check_for_updates)).setChecked(true);
        // Checking the row's switch opens a popup form, and the most recent popup window is that
        // form. Choosing Monday and submitting must schedule exactly one alarm.
        View form = shadowOf(app()).getLatestPopupWindow().getContentView();
        ((CheckBox) form.findViewById(R.id.recurring_monday_check)).setChecked(true);
        form.findViewById(R.id.set_auto_update_on_btn).performClick();
        assertEquals(1, AlarmsTest.alarms().getScheduledAlarms().size());
    }

    @Test
    public void linkSharedToNewUrlIsSavedMadeCurrentAndHandedToTheScanner() {
        // The same kind of share as above, but sent to NewUrl.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app(), NewUrl.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://shared.example/page");
        NewUrl activity = Robolectric.buildActivity(NewUrl.class, share).setup().get();
        assertEquals("http://shared.example/page", prefsUrl());
        assertNotNull(new UrlSqlHelper(app()).getUrlObjByUrl("http://shared.example/page"));
        // Unlike DrawerActivity, NewUrl passes a shared link on to MainActivity, with
        // start_scan_now set to true and the link in url_to_follow.
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("start_scan_now", false));
        assertEquals("http://shared.example/page", main.getStringExtra("url_to_follow"));

        ((EditText) activity.findViewById(R.id.enter_edit_new_url)).setText("http://typed.example/page");
        activity.findViewById(R.id.submit_new_url_button).performClick();
        idle();
        assertEquals("http://typed.example/page", prefsUrl());
        assertEquals(2, new UrlSqlHelper(app()).getUrlList().size());
        // Typing a url saves it and makes it current but starts no activity; the intent from the
        // share was already popped above, so only the share path forwards to MainActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
