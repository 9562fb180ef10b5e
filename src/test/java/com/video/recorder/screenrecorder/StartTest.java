/*
 * Follows the app from the launcher intent through SplashActivity into MainActivity and checks the
 * first-run flow: defaults written, an overlay-permission dialog, a runtime permission request
 * with code 80, and then XrecorderMainService started with action_show_menu. Other tests cover a
 * later run with first_open set and everything granted, a refused permission request, and the tab
 * bar, double back press and rate button. Each test starts from TestDevice.reset, and each grants
 * permissions and overlay access itself through Robolectric shadows.
 */
package com.video.recorder.screenrecorder;

import static com.video.recorder.screenrecorder.TestDevice.app;
import static com.video.recorder.screenrecorder.TestDevice.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.video.recorder.screenrecorder.Activities.HomeFragment;
import com.video.recorder.screenrecorder.Activities.MainActivity;
import com.video.recorder.screenrecorder.Activities.ScreenshotFragment;
import com.video.recorder.screenrecorder.Activities.SettingsFragment;
import com.video.recorder.screenrecorder.Activities.SplashActivity;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.Floatingview.XrecorderMainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1: from the launcher through the first-run permission flow to the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SharedPreferenceUtils prefs;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestDevice.reset();
        prefs = new SharedPreferenceUtils(app());
    }

    /**
     * Depth-first search for a TextView with exactly this text; contentEquals compares against any
     * CharSequence, so styled text matches as well, and null means no match. It finds messages
     * drawn inside the activity's window, which ShadowToast does not see.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private MainActivity startFromLauncher() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // On the paused looper clock nothing is started at 2900 ms and MainActivity is started by
        // 3000 ms, which pins the splash delay in that range.
        idleFor(2900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idleFor(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself, so back from MainActivity does not return to it.
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void firstRunWritesDefaultsAndAsksOverlayThenPermissionsThenStartsTheWidget() {
        // Only notifications are granted, so the other runtime permissions are still missing and
        // must be requested.
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = startFromLauncher();
        assertEquals("720p", prefs.getString("setting_video_res"));
        assertEquals("3s", prefs.getString("setting_countdown"));
        assertTrue(prefs.getBoolean("setting_shake_close"));
        // The first run writes defaults, such as 720p and a 3s countdown, and opens on the home
        // tab.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof HomeFragment);

        // Overlay drawing is not allowed yet, so MainActivity asks for it before anything else.
        AlertDialog overlayDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.draw_permission_message), shadowOf(overlayDialog).getMessage().toString());
        overlayDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // The positive button opens the system overlay settings for this package, started for a
        // result.
        ShadowActivity.IntentForResult overlaySettings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.intent.getAction());
        assertEquals("package:" + main.getPackageName(), overlaySettings.intent.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // The result code is RESULT_CANCELED, yet the flow continues because overlays are now
        // allowed; first_open is set and the runtime request with code 80 follows.
        shadowOf(main).receiveResult(overlaySettings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(prefs.getBoolean("first_open"));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(80, request.requestCode);

        TestDevice.grantAll();
        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so this reports every
        // permission as granted.
        int[] granted = new int[request.requestedPermissions.length];
        main.onRequestPermissionsResult(80, request.requestedPermissions, granted);
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(XrecorderMainService.class.getName(), service.getComponent().getClassName());
        assertEquals("action_show_menu", service.getAction());
    }

    @Test
    public void laterRunWithEverythingGrantedStartsTheWidgetAtOnce() {
        prefs.putBoolean("first_open", true);
        TestDevice.grantAll();
        ShadowSettings.setCanDrawOverlays(true);
        startFromLauncher();
        // With first_open set and everything granted, no dialog is shown and the service starts at
        // once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("action_show_menu", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void refusedPermissionsShowTheErrorAndStartNothing() {
        prefs.putBoolean("first_open", true);
        ShadowSettings.setCanDrawOverlays(true);
        // Built without the splash and without grantAll, so MainActivity still requests the
        // runtime permissions.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(80, request.requestCode);
        int[] denied = new int[request.requestedPermissions.length];
        // Every answer is PERMISSION_DENIED, which must yield the error toast and no service
        // start.
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(80, request.requestedPermissions, denied);
        assertEquals(main.getString(R.string.authorized_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void tabsSetTheTitleBackTwiceExitsAndRateOpensThePrivacyPage() {
        prefs.putBoolean("first_open", true);
        TestDevice.grantAll();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = main.findViewById(R.id.tvTitle);
        // The home tab is shown first, and its title is the videos string.
        assertEquals(main.getString(R.string.videos), title.getText().toString());

        main.findViewById(R.id.navigation_screenshot).performClick();
        idleFor(0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof ScreenshotFragment);
        assertEquals(main.getString(R.string.screenshot), title.getText().toString());
        main.findViewById(R.id.navigation_settings).performClick();
        idleFor(0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof SettingsFragment);
        assertEquals(main.getString(R.string.settings), title.getText().toString());

        // The first back press only shows the press-again message in the window.
        main.onBackPressed();
        idleFor(0);
        assertNotNull(findText(main.getWindow().getDecorView(), main.getString(R.string.press_again_exit)));
        // A press 2200 ms after the first is too late to exit but arms a new wait; the press 1000
        // ms after that finishes the activity.
        idleFor(2200);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        idleFor(1000);
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // The rate button opens an ACTION_VIEW intent whose data is the privacy_polity string.
        main.findViewById(R.id.iv_rate).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(main.getString(R.string.privacy_polity), rate.getDataString());
    }
}
