/*
 * Exercises screenshots taken through the floating widget service, with projection, image reading
 * and recording shadowed by TestDevice. setUp prepares the device, finds the screenshot folder,
 * subscribes this test to reload events and starts the widget. Each test triggers a capture from
 * the menu, the small notification or the recording notification. It then checks the saved PNG's
 * size and corner pixels, the widget's visibility, the reload events, toasts, vibration and the
 * screenshot notification. Most helpers come from RecordingTest, so both share the same device
 * preparation.
 */
package com.video.recorder.screenrecorder;

import static com.video.recorder.screenrecorder.RecordingTest.NOTIFICATION_ID;
import static com.video.recorder.screenrecorder.RecordingTest.answerGrant;
import static com.video.recorder.screenrecorder.RecordingTest.notification;
import static com.video.recorder.screenrecorder.RecordingTest.runRecorder;
import static com.video.recorder.screenrecorder.RecordingTest.startWidget;
import static com.video.recorder.screenrecorder.RecordingTest.tapMenu;
import static com.video.recorder.screenrecorder.RecordingTest.tapNotification;
import static com.video.recorder.screenrecorder.TestDevice.app;
import static com.video.recorder.screenrecorder.TestDevice.find;
import static com.video.recorder.screenrecorder.TestDevice.idleFor;
import static com.video.recorder.screenrecorder.TestDevice.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import com.video.recorder.screenrecorder.Activities.ViewImage;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.Floatingview.ViewHomeWidget;
import com.video.recorder.screenrecorder.Floatingview.XrecorderMainService;
import com.video.recorder.screenrecorder.Model.CaptureScreen;
import com.video.recorder.screenrecorder.Model.EventReloadFile;
import com.video.recorder.screenrecorder.Model.HandlingCapture;
import com.video.recorder.screenrecorder.Model.RecorderScreen;
import com.video.recorder.screenrecorder.Model.RecorderService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Job 12: screenshots from the widget and the notification, also while recording.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.DeviceProjectionManager.class, TestDevice.DeviceProjection.class,
        TestDevice.DeviceImage.class, TestDevice.DeviceRecorder.class})
public class CaptureTest {
    // Media types from every EventReloadFile posted during a test, in order; each saved screenshot
    // is expected to add one entry of 1300.
    private final List<Integer> reloads = new ArrayList<>();
    private File folder;
    private SharedPreferenceUtils prefs;
    // Controller of the running widget service, reused to deliver follow-up start commands.
    private ServiceController<XrecorderMainService> widget;

    @Before
    public void setUp() throws ReflectiveOperationException {
        RecordingTest.prepareDevice();
        prefs = new SharedPreferenceUtils(app());
        // The folder is the one returned for 160. Tests expect it to be empty at start and count
        // the files in it.
        folder = new File(SharedPreferenceUtils.getFolder(app(), 160));
        EventBus.getDefault().register(this);
        widget = startWidget();
    }

    @Subscribe
    public void onReload(EventReloadFile event) {
        reloads.add(event.getTypeMedia());
    }

    /**
     * The service hands the capture to itself as a start, as its notification button does.
     */
    private void startCaptureFromTheMenu() {
        tapMenu(R.id.btnCapture);
        // The menu only starts the service with action_capture. The intent is taken from the queue
        // of started services and delivered with start id 2, which makes the capture run.
        Intent capture = shadowOf(app()).getNextStartedService();
        assertEquals("action_capture", capture.getAction());
        widget.withIntent(capture).startCommand(0, 2);
    }

    private static int[] screenSizeAndPixel(File png) throws Exception {
        // Width, height, and the top-left and bottom-right ARGB pixels. These are compared with
        // expectedScreen as strings, so a mismatch prints all four values.
        BufferedImage image = ImageIO.read(png);
        return new int[]{image.getWidth(), image.getHeight(), image.getRGB(0, 0), image.getRGB(image.getWidth() - 1, image.getHeight() - 1)};
    }

    private static int[] expectedScreen() {
        // The display size in pixels, with TestDevice.SCREEN_COLOR in both corners: the saved
        // image must cover the whole screen in that colour.
        return new int[]{app().getResources().getDisplayMetrics().widthPixels,
                app().getResources().getDisplayMetrics().heightPixels, TestDevice.SCREEN_COLOR, TestDevice.SCREEN_COLOR};
    }

    @Test
    public void captureFromTheMenuSavesTheScreenAndItsNotificationOpensIt() throws Exception {
        // An empty result intent counts as an existing projection grant, so unlike the refusal
        // test no grant activity is started.
        CaptureScreen.setResultData(new Intent());
        startCaptureFromTheMenu();
        // The capture runs 650 ms later: the widget is hidden while the screen is taken.
        long end = System.currentTimeMillis() + 5000;
        // Waits in real time, up to 5 s, while the main looper stays idle, that is, until a task
        // is posted to it from elsewhere.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Only one task runs here, so the widget can be seen hidden before the capture finishes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.GONE, find(ViewHomeWidget.class).getVisibility());
        idleFor(0);

        // The name must be Screenshot_, eight date digits, a dash, six time digits and .png.
        File png = folder.listFiles()[0];
        assertTrue(png.getName().matches("Screenshot_\\d{8}-\\d{6}\\.png"));
        assertEquals(Arrays.toString(expectedScreen()), Arrays.toString(screenSizeAndPixel(png)));
        assertEquals(View.VISIBLE, find(ViewHomeWidget.class).getVisibility());
        assertEquals(Arrays.asList(1300), reloads);
        assertEquals(app().getString(R.string.screenshot_success), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Notification 10 is the screenshot's; its content intent opens ViewImage on the saved
        // file.
        notification(10).contentIntent.send();
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(ViewImage.class.getName(), view.getComponent().getClassName());
        assertEquals(png.getPath(), view.getData().getPath());

        // Action 0 is share and action 1 is delete. Robolectric only records started services, so
        // HandlingCapture is built and started here by hand.
        Notification.Action[] actions = notification(10).actions;
        assertEquals(app().getString(R.string.share), actions[0].title.toString());
        actions[1].actionIntent.send();
        Intent delete = shadowOf(app()).getNextStartedService();
        assertEquals(HandlingCapture.ACTION_DELETE, delete.getAction());
        Robolectric.buildService(HandlingCapture.class, delete).create().startCommand(0, 1);
        idleFor(0);
        // Deleting removes both the file and notification 10.
        assertFalse(png.exists());
        assertNull(notification(10));
    }

    @Test
    public void withThePopupDisabledTheNotificationsCaptureSavesWithoutToastOrNotification() throws Exception {
        // With setting_tat_de_xuat true, the capture still saves and reloads, but shows no toast,
        // posts no notification and does not vibrate.
        prefs.putBoolean("setting_tat_de_xuat", true);
        CaptureScreen.setResultData(new Intent());
        tapNotification(widget, shadowOf(widget.get()).getLastForegroundNotification(), R.id.capture_small_notification);
        // idleUntil keeps polling for up to 5 s until the folder holds one file.
        idleUntil(() -> folder.list().length == 1, 5000);

        assertEquals(Arrays.toString(expectedScreen()), Arrays.toString(screenSizeAndPixel(folder.listFiles()[0])));
        assertEquals(View.VISIBLE, find(ViewHomeWidget.class).getVisibility());
        assertEquals(Arrays.asList(1300), reloads);
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(notification(10));
        assertFalse(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void withoutAGrantCaptureAsksForItAndARefusalLeavesNoFileAndTheWidgetBack() throws Exception {
        // No result data is set, so the capture first starts an activity asking for the grant.
        startCaptureFromTheMenu();
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000);
        // A refused grant leaves no file and no reload event, and the widget is visible again.
        answerGrant(Activity.RESULT_CANCELED, null);
        assertEquals(0, folder.list().length);
        assertEquals(View.VISIBLE, find(ViewHomeWidget.class).getVisibility());
        assertTrue(reloads.isEmpty());

        // The second attempt is granted with an empty intent and saves one file once the pending
        // tasks run.
        startCaptureFromTheMenu();
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 5000);
        answerGrant(Activity.RESULT_OK, new Intent());
        idleFor(0);
        assertEquals(1, folder.list().length);
        assertEquals(Arrays.asList(1300), reloads);
    }

    @Test
    public void captureWhileRecordingTakesTheFrameFromTheRunningRecording() throws Exception {
        // With recording data set up front, the record button starts RecorderService without
        // asking for a grant.
        RecorderScreen.setIntentData(new Intent());
        tapMenu(R.id.btnRecord);
        ServiceController<RecorderService> recorder = runRecorder(null);
        assertTrue(RecorderScreen.recording);
        // Number of stopped projections before the capture. An unchanged count afterwards shows
        // the capture used the running recording instead of ending its projection.
        int stoppedProjections = TestDevice.DeviceProjection.stopped;

        // Uses the capture button of the recording notification, not the small notification's one.
        tapNotification(widget, notification(NOTIFICATION_ID), R.id.capture_recoder_notifi);
        idleUntil(() -> folder.list().length == 1, 5000);
        assertEquals(Arrays.toString(expectedScreen()), Arrays.toString(screenSizeAndPixel(folder.listFiles()[0])));
        assertEquals(View.VISIBLE, find(ViewHomeWidget.class).getVisibility());
        assertTrue(RecorderScreen.recording);
        // After the capture, the notification keeps the recording layout and no grant activity is
        // started.
        assertEquals(R.layout.custom_notification_recoder, notification(NOTIFICATION_ID).contentView.getLayoutId());
        assertEquals(stoppedProjections, TestDevice.DeviceProjection.stopped);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The home button ends the recording.
        tapMenu(R.id.btnHome);
        assertFalse(RecorderScreen.recording);
    }
}
