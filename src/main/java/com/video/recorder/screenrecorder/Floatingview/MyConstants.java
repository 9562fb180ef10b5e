package com.video.recorder.screenrecorder.Floatingview;

import java.util.LinkedHashMap;

/**
 * Languages offered in the settings, in the order shown: code to the name shown for it. The
 * empty code follows the system language; SettingsFragment puts its label in the current language.
 */
public class MyConstants {
    public static final LinkedHashMap<String, String> languageMaps = new LinkedHashMap<>();

    static {
        languageMaps.put("", "");
        languageMaps.put("en", "English");
        languageMaps.put("vi", "Tiếng Việt");
        // SplashActivity and SettingsFragment map these two codes to Chinese locale constants.
        languageMaps.put("zh", "简体中文");
        languageMaps.put("zh-rTW", "繁體中文");
    }
}
