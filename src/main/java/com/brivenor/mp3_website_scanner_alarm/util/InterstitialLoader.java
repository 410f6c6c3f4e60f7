/*
 * Creates, loads and shows a Google Mobile Ads interstitial for the given context.
 * loadInterstitialAd has to run before attemptToShowAd, because only it creates the interstitial
 * field. The ad is shown only after it reports that it has loaded.
 */
package com.brivenor.mp3_website_scanner_alarm.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.brivenor.mp3_website_scanner_alarm.R;

public class InterstitialLoader {
    public Context context;
    public InterstitialAd interstitial;

    public InterstitialLoader(Context c)
    {
        context = c;
    }



    public void attemptToShowAd()
    {
            // Loading is asynchronous, so a call made too soon only prints a message and does not
            // retry. A later call can still show the ad.
            if (interstitial.isLoaded()) {
                interstitial.show();
            } else {
                System.out.println("AD NOT READY YET");
            }

    }

    public void loadInterstitialAd()
{
    // Each call replaces the previous ad object.
    interstitial = new InterstitialAd(context);

    String click_count_key = context.getResources().getString(R.string.click_count_key);

    SharedPreferences sp = context.getSharedPreferences("mode_prefs",Context.MODE_PRIVATE);
    sp.getInt(click_count_key,0);

    interstitial.setAdUnitId(context.getString(R.string.banner_ad_unit_id));

    AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();

    // Load ads into Interstitial Ads
    interstitial.loadAd(adRequest);

}


}
