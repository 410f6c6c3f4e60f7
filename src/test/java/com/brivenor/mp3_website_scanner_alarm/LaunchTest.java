/*
 * Checks the two launcher entry points. One test starts DrawerActivity from the package launch
 * intent and expects the Podcasts title, a FragmentUrlList in the content frame and five drawer
 * rows with fixed labels. The other starts MainActivity with no URLs stored. It expects the no-URL
 * message, a zero count on the manage button, and a refresh that reports zero links scanned and
 * leaves the latest dialog closed.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.mp3_website_scanner_alarm.fragment.FragmentUrlList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.brivenor.mp3_website_scanner_alarm.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensDrawerOnPodcasts() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, launch).setup().get();
        assertEquals("Podcasts", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentUrlList);
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The first drawer row's label is empty; the count check comes first, so an added or
        // removed row fails before the per-row label loop.
        String[] titles = {"", "Podcasts", "Alarms", "Downloads", "Voice Recordings"};
        assertEquals(titles.length, drawer.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) TestSupport.row(drawer, i).findViewById(R.id.drawer_menu_item);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void menuLauncherShowsUrlLabelAndCountAndScansNothingWithNoUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class)).setup().get();
        assertEquals("No url set, use manage urls option to enter a url.",
                ((TextView) activity.findViewById(R.id.enter_url)).getText().toString());
        assertEquals("Manage Urls ( 0 )", ((Button) activity.findViewById(R.id.enter_url_button)).getText().toString());

        TestSupport.network(true, false);
        activity.findViewById(R.id.refresh_button).performClick();
        // The toast is not there right after the click, so waitFor polls until the zero-links text
        // appears.
        TestSupport.waitFor(() -> "TOTAL LINKS SCANNED : 0".equals(TestSupport.toast()));
        // The most recent dialog must no longer be showing once the zero count has been reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
