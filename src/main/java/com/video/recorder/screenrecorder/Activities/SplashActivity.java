/*
 * Entry screen that applies the saved app language, runs the consent check that gates ad startup,
 * and after a fixed 3000 ms delay opens MainActivity. The language code is kept in a static field,
 * which SettingsFragment reads to label its language row. Ads can be started from two places, the
 * consent callback and the check right after the request. An AtomicBoolean makes sure only the
 * first of them calls initAds.
 */
package com.video.recorder.screenrecorder.Activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends AppCompatActivity {
    Handler handler;
    ConsentInformation consentInformation;
    private SharedPreferenceUtils sharedPreferenceUtils;
    /**
     * getAndSet(true) returns the old value, so only the first caller sees false and starts ads.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Static so SettingsFragment can read the code without its own preferences lookup; it is set
     * in each onCreate.
     */
    public static String language;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferenceUtils = new SharedPreferenceUtils(this);
        language = sharedPreferenceUtils.getString("key_language");
        Resources resources = getResources();
        if (language != "") {
            sharedPreferenceUtils.putString("key_language", language);
            Locale locale = new Locale(language);
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            if (language.equals("zh")) {
                config.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (language.equals("zh-rTW")) {
                config.locale = Locale.TRADITIONAL_CHINESE;
            } else {
                config.locale = locale;
            }
            // Done before setContentView so the splash layout is inflated with the chosen locale.
            resources.updateConfiguration(config, displayMetrics);
        }

        setContentView(R.layout.activity_splash);
        handler = new Handler();
        ConsentRequestParameters build = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                build,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, e -> {
                    if (consentInformation.canRequestAds() && !isMobileAdsInitializeCalled.getAndSet(true)) {
                        AdsManager.getInstance().initAds(this);
                    }
                })
                ,e -> {
                });
        // Uses consent already stored from an earlier run, so ads can start without waiting for
        // the refresh. The flag lets ads start only once, here or in the callback.
        if (consentInformation.canRequestAds() && !isMobileAdsInitializeCalled.getAndSet(true)) {
            AdsManager.getInstance().initAds(this);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }, 3000);
    }

    @Override
    public void onDestroy() {
        // Drops the pending launch of MainActivity so it cannot fire after this screen is gone.
        if (handler!= null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
