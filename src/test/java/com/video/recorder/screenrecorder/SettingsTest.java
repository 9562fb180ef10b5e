/*
 * Drives the Settings tab of MainActivity under Robolectric and checks that it shows and writes
 * the app's shared preferences. Each test starts from a reset device with first_open set, every
 * runtime permission granted and overlays allowed, so MainActivity opens with no dialog, and
 * openSettings then switches to the Settings tab. Choice rows open an AlertDialog whose items are
 * clicked through pick, and switches are toggled through their row or the switch itself. A
 * language change finishes the activity, and restart follows the relaunch through SplashActivity
 * back to the tab.
 */
package com.video.recorder.screenrecorder;

import static com.video.recorder.screenrecorder.TestDevice.app;
import static com.video.recorder.screenrecorder.TestDevice.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.video.recorder.screenrecorder.Activities.MainActivity;
import com.video.recorder.screenrecorder.Activities.SplashActivity;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Locale;

/**
 * Job 9: the Settings tab: video settings, switches and language.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Pairs of {row container id, switch id}; entry i belongs with SWITCH_KEYS[i], the preference
     * that switch writes, so the two arrays must keep the same order.
     */
    private static final int[][] SWITCHES = {
            {R.id.setting_audio_container, R.id.setting_audio_sw},
            {R.id.setting_hide_window_container, R.id.setting_hide_window_sw},
            {R.id.setting_shake_stop_container, R.id.setting_shake_stop_sw},
            {R.id.setting_close_app_when_exit_container, R.id.setting_close_app_when_exit_sw},
            {R.id.setting_disable_popup_screenshots_container, R.id.setting_disable_popup_screenshots_sw}};
    private static final String[] SWITCH_KEYS = {"setting_audio_record", "setting_hide_window",
            "setting_shake_close", "setting_dont_close_app", "setting_tat_de_xuat"};
    private SharedPreferenceUtils prefs;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestDevice.reset();
        // A static that can outlive a test in the same sandbox; the empty string is what the app
        // stores for the default language.
        SplashActivity.language = "";
        prefs = new SharedPreferenceUtils(app());
        // The value the first-run flow leaves behind; with all permissions and overlays granted as
        // well, MainActivity shows no overlay dialog or permission request.
        prefs.putBoolean("first_open", true);
        TestDevice.grantAll();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void resetLanguage() {
        // Undoes the language tests: the static and the application's resource locale both stay
        // changed otherwise, and later tests expect the English title.
        SplashActivity.language = "";
        Resources resources = app().getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(Locale.US);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * The intent is null for a plain launch, or the one SplashActivity started after a restart;
     * idleFor(0) runs the work the tab click queued on the main looper, so the Settings views
     * exist before tests look them up.
     */
    private static MainActivity openSettings(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.findViewById(R.id.navigation_settings).performClick();
        idleFor(0);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean checked(MainActivity main, int id) {
        return ((Switch) main.findViewById(id)).isChecked();
    }

    /**
     * The list of the newest dialog, which is the one the last row click opened.
     */
    private static ListView list() {
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    private static void pick(int position) {
        ListView list = list();
        // performItemClick needs a child view, so the adapter builds one for the position; the
        // position is passed as the id too, and the idle lets the dialog's click handling finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleFor(0);
    }

    @Test
    public void rowsShowSavedValuesAndAChoiceIsSavedAndShown() {
        // Seeded before the activity is built, so the fragment must read these values when it is
        // created.
        prefs.putString("setting_video_res", "480p");
        prefs.putString("setting_quality", "8 Mbps");
        prefs.putString("setting_fps", "30");
        prefs.putString("setting_countdown", "10s");
        prefs.putBoolean("setting_shake_close", true);
        MainActivity main = openSettings(null);
        assertEquals("480p", text(main, R.id.setting_res_tv));
        assertEquals("8 Mbps", text(main, R.id.setting_quality_tv));
        assertEquals("30", text(main, R.id.setting_fps_tv));
        assertEquals("10s", text(main, R.id.setting_countdown_tv));
        // No key_language is stored, so the language row shows the default label.
        assertEquals("Default", text(main, R.id.setting_language_tv));
        assertTrue(checked(main, R.id.setting_shake_stop_sw));
        // setting_audio_record was never stored and reads as false.
        assertFalse(checked(main, R.id.setting_audio_sw));

        int[][] rows = {{R.id.setting_res_container, R.id.setting_res_tv},
                {R.id.setting_quality_container, R.id.setting_quality_tv},
                {R.id.setting_fps_container, R.id.setting_fps_tv},
                {R.id.setting_countdown_container, R.id.setting_countdown_tv}};
        String[] keys = {"setting_video_res", "setting_quality", "setting_fps", "setting_countdown"};
        String[] picked = {"720p", "12 Mbps", "60", "3s"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i][0]).performClick();
            // Held before the pick so the test can check afterwards that the choice closed this
            // dialog.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            pick(1);
            assertFalse(dialog.isShowing());
            // Item 1 of each list; for the quality row the stored value turns from "8 Mbps" to "12
            // Mbps" and the row's text follows.
            assertEquals(picked[i], prefs.getString(keys[i]));
            assertEquals(picked[i], text(main, rows[i][1]));
        }
    }

    @Test
    public void rowTapFlipsItsSwitchAndSwitchTapSavesToo() {
        MainActivity main = openSettings(null);
        // Nothing is stored for these keys, so each switch starts off: a row click turns it on and
        // saves true, a click on the switch turns it off and saves false.
        for (int i = 0; i < SWITCHES.length; i++) {
            main.findViewById(SWITCHES[i][0]).performClick();
            assertTrue(checked(main, SWITCHES[i][1]));
            assertTrue(prefs.getBoolean(SWITCH_KEYS[i]));
            main.findViewById(SWITCHES[i][1]).performClick();
            assertFalse(checked(main, SWITCHES[i][1]));
            assertFalse(prefs.getBoolean(SWITCH_KEYS[i]));
        }

        // Checks that a switch still saves after a choice dialog has been used and closed.
        main.findViewById(R.id.setting_countdown_container).performClick();
        pick(2);
        main.findViewById(R.id.setting_audio_sw).performClick();
        assertTrue(prefs.getBoolean("setting_audio_record"));
    }

    @Test
    public void pickingAnotherLanguageRestartsIntoItAndBack() {
        MainActivity main = openSettings(null);
        main.findViewById(R.id.setting_language_container).performClick();
        // With no saved language, the dialog marks entry 0, the default.
        assertEquals(0, list().getCheckedItemPosition());
        assertEquals("Tiếng Việt", list().getAdapter().getItem(2).toString());
        pick(2);
        assertEquals("vi", prefs.getString("key_language"));
        // A different language saves its code and finishes the activity so the app can start again
        // in it.
        assertTrue(main.isFinishing());

        main = restart(main);
        assertEquals("Cài đặt", text(main, R.id.tvTitle));
        assertEquals("Tiếng Việt", text(main, R.id.setting_language_tv));
        main.findViewById(R.id.setting_language_container).performClick();
        // The dialog now marks the saved language, entry 2.
        assertEquals(2, list().getCheckedItemPosition());
        pick(0);
        // Choosing entry 0 stores the empty string, not a language code.
        assertEquals("", prefs.getString("key_language"));

        main = restart(main);
        assertEquals("Settings", text(main, R.id.tvTitle));
        assertEquals("Default", text(main, R.id.setting_language_tv));
    }

    @Test
    public void traditionalChineseIsOfferedAndKeptAfterTheRestart() {
        MainActivity main = openSettings(null);
        main.findViewById(R.id.setting_language_container).performClick();
        assertEquals("繁體中文", list().getAdapter().getItem(4).toString());
        pick(4);
        // The stored code is the resource-qualifier form, not a plain locale tag.
        assertEquals("zh-rTW", prefs.getString("key_language"));

        main = restart(main);
        assertEquals("設定", text(main, R.id.tvTitle));
        assertEquals("繁體中文", text(main, R.id.setting_language_tv));
    }

    /** Follows the restart through SplashActivity to the Settings tab of the new MainActivity. */
    private static MainActivity restart(MainActivity old) {
        // The finished activity must have started SplashActivity, and the null check below proves
        // it started exactly one activity.
        Intent splash = shadowOf(old).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertNull(shadowOf(old).getNextStartedActivity());
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // Past the splash delay, which StartTest pins between 2900 and 3000 ms, so SplashActivity
        // has started the new MainActivity.
        idleFor(3000);
        return openSettings(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void pickingTheCurrentLanguageOnlyClosesTheDialog() {
        MainActivity main = openSettings(null);
        main.findViewById(R.id.setting_language_container).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With nothing saved, entry 0 is the current language.
        pick(0);
        assertFalse(dialog.isShowing());
        // No restart happens: the activity keeps running and starts nothing, and the stored
        // language and row text stay as they were.
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", prefs.getString("key_language"));
        assertEquals("Default", text(main, R.id.setting_language_tv));
    }
}
