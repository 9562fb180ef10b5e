package com.video.recorder.screenrecorder.Activities;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not part of this build: it initialises nothing and shows
 * no ad, so the screens that call it run as they would with no ad to show.
 */
public class AdsManager {
    private static final AdsManager INSTANCE = new AdsManager();

    public static AdsManager getInstance() {
        return INSTANCE;
    }

    public void initAds(Activity activity) {
    }

    public void ShowClockInterstitialAds(Activity activity) {
    }
}
