// Stand-in for the Google Mobile Ads AdRequest (the ad service can't be had here): the app only
// builds one, naming a test device, and hands it to a load that never happens.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
