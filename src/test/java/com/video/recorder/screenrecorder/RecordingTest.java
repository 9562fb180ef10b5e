/*
 * Exercises screen recording end to end under Robolectric, using shadowed projection, image and
 * recorder classes, a floating widget service and one reused RecorderService. Each test starts
 * XrecorderMainService, drives it through widget menu taps, notification buttons or direct
 * intents, then hands the start intent it sends on to the RecorderService controller kept in a
 * field. Statics of both services are reset before each test because they outlive a test. Tests
 * that register this class with EventBus collect every recorder status event in order, so the
 * sequence of starts, pauses and stops can be checked as one list.
 */
package com.video.recorder.screenrecorder;

import static com.video.recorder.screenrecorder.TestDevice.app;
import static com.video.recorder.screenrecorder.TestDevice.find;
import static com.video.recorder.screenrecorder.TestDevice.idleFor;
import static com.video.recorder.screenrecorder.TestDevice.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;


import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.video.recorder.screenrecorder.Activities.MainActivity;
import com.video.recorder.screenrecorder.Activities.PreviewDialog;
import com.video.recorder.screenrecorder.Activities.RequestPermission;
import com.video.recorder.screenrecorder.Activities.VideoTrimActivity;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.Floatingview.ViewCountTime;
import com.video.recorder.screenrecorder.Floatingview.ViewHomeWidget;
import com.video.recorder.screenrecorder.Floatingview.ViewMenuBase;
import com.video.recorder.screenrecorder.Floatingview.XrecorderMainService;
import com.video.recorder.screenrecorder.Model.EventStatusRecorder;
import com.video.recorder.screenrecorder.Model.RecorderScreen;
import com.video.recorder.screenrecorder.Model.RecorderService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Job 11 and the capture grant of job 14: screen recording from the widget and the notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestDevice.DeviceProjectionManager.class, TestDevice.DeviceProjection.class,
        TestDevice.DeviceImage.class, TestDevice.DeviceRecorder.class})
public class RecordingTest {
    // Id under which the widget service posts its recording-controls notification; tests read that
    // notification from the NotificationManager shadow.
    static final int NOTIFICATION_ID = 9083150;
    // Filled by onStatus while this instance is registered with EventBus; each entry is a status,
    // plus "p" when the event is a pause.
    private final List<String> statuses = new ArrayList<>();
    private SharedPreferenceUtils prefs;
    // Kept as fields so later steps of a test reuse the same service instances, as a device would
    // with running services.
    private ServiceController<XrecorderMainService> widget;
    private ServiceController<RecorderService> recorder;

    /**
     * Also resets the services' statics, which outlive a test.
     */
    static void prepareDevice() throws ReflectiveOperationException {
        TestDevice.reset();
        // Both services keep their state in static fields, so without these lines a recording left
        // by one test would be seen by the next.
        ReflectionHelpers.setStaticField(XrecorderMainService.class, "statusRecoder", 151);
        ReflectionHelpers.setStaticField(RecorderService.class, "recorderScreen", null);
        // Overlay permission is granted so the widget service can attach its floating views.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        prepareDevice();
        // Tests write settings through this wrapper before starting the services, which read them
        // when recording starts.
        prefs = new SharedPreferenceUtils(app());
    }

    @Subscribe
    public void onStatus(EventStatusRecorder event) {
        // Example: a status of 162 posted as a pause is stored as "162p".
        statuses.add(event.getStatus() + (event.isPause() ? "p" : ""));
    }

    static ServiceController<XrecorderMainService> startWidget() {
        // startId 1 for the first start; later starts on this controller pass 2, 3 and up.
        return Robolectric.buildService(XrecorderMainService.class, new Intent().setAction("action_show_menu"))
                .create().startCommand(0, 1);
    }

    /**
     * Taps the widget until its menu is open (Robolectric attaches the widget at once, so the
     * service's open-on-attach listener first answers a tap by closing the menu again), then taps
     * one of the menu's buttons and lets the menu close.
     */
    static void tapMenu(int buttonId) {
        // At most three taps, each followed by a second of idle time so the menu's open or close
        // can finish; if the menu is still absent the next line fails with a NullPointerException.
        for (int i = 0; i < 3 && find(ViewMenuBase.class) == null; i++) {
            find(ViewHomeWidget.class).performClick();
            idleFor(1000);
        }
        find(ViewMenuBase.class).findViewById(buttonId).performClick();
        idleFor(1000);
    }

    static Notification notification(int id) {
        // Reads the notification that was last posted under this id, or null if none is posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Taps a button of a notification of the widget service: the service gets the button's action.
     */
    static void tapNotification(ServiceController<XrecorderMainService> widget, Notification notification, int viewId) {
        // The notification's RemoteViews are inflated into a throwaway parent so a real view can
        // be clicked; the click fires the button's pending intent, which Robolectric records as a
        // started service.
        View views = notification.contentView.apply(app(), new FrameLayout(app()));
        views.findViewById(viewId).performClick();
        // The recorded intent is delivered by hand, since Robolectric does not run services on its
        // own.
        widget.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
    }

    /**
     * Runs the start the widget service gave RecorderService, on the one RecorderService.
     */
    static ServiceController<RecorderService> runRecorder(ServiceController<RecorderService> recorder) {
        Intent start = shadowOf(app()).getNextStartedService();
        // Fails early if the widget service started something other than RecorderService, or
        // nothing at all.
        assertEquals(RecorderService.class.getName(), start.getComponent().getClassName());
        // With null the service is built and created once; afterwards the same instance receives
        // each new start, so state it holds carries over between recordings.
        return recorder == null ? Robolectric.buildService(RecorderService.class, start).create().startCommand(0, 1)
                : recorder.withIntent(start).startCommand(0, 2);
    }

    /**
     * File names have one-second resolution.
     */
    private static void nextSecond() throws InterruptedException {
        // Polls every 10 ms until the epoch second changes, so a recording started afterwards gets
        // a name distinct from the previous one.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(10);
        }
    }

    /**
     * Starts the widget and records from its menu; the recording's file.
     */
    private String recordFromTheMenu() {
        widget = startWidget();
        // Capture data is supplied up front, so starting does not go through RequestPermission,
        // unlike the test that leaves it unset.
        RecorderScreen.setIntentData(new Intent());
        tapMenu(R.id.btnRecord);
        recorder = runRecorder(null);
        // Read right after the start, when RecorderScreen has chosen the file of this recording.
        return RecorderScreen.filePath;
    }

    private static PreviewDialog preview() {
        // Cast fails if the latest dialog is not a PreviewDialog, so callers also check that the
        // stop opened the preview.
        return (PreviewDialog) ShadowDialog.getLatestDialog();
    }

    private static String[] recorderFolder() {
        // Lists the names in the recordings folder, letting tests check which files remain after
        // stops and merges.
        return new File(SharedPreferenceUtils.getFolder(app(), 161)).list();
    }

    @Test
    public void recordFromTheMenuCountsDownShowsTheTimeAndStopOpensThePreviewOnTheVideo() throws Exception {
        // A three-second countdown is shown before recording begins.
        prefs.putString("setting_countdown", "3s");
        recordFromTheMenu();
        TextView count = find(ViewCountTime.class).findViewById(R.id.tvCountTime);
        // The text showing when the watcher is added is kept, since the first digit may already be
        // set.
        List<String> counts = new ArrayList<>(Arrays.asList(count.getText().toString()));
        boolean[] recordingDuringCount = {false};
        count.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                counts.add(s.toString());
                // Records whether recording had begun by any text change, so the assert below
                // proves capture starts only after the countdown.
                recordingDuringCount[0] |= RecorderScreen.recording;
            }
        });
        idleUntil(() -> RecorderScreen.recording, 6000);
        // Drops the first empty string only; the set below then removes repeats, e.g.
        // ["3","3","2","1","0"] gives ["3","2","1","0"].
        counts.remove("");
        assertEquals(Arrays.asList("3", "2", "1", "0"), new ArrayList<>(new LinkedHashSet<>(counts)));
        assertFalse(recordingDuringCount[0]);
        // The countdown view is removed once it reaches zero.
        assertNull(find(ViewCountTime.class));
        TextView time = find(ViewHomeWidget.class).tvTimeValue;
        // The widget's timer must show one second of recording within five seconds of real idle
        // time.
        idleUntil(() -> "00:01".contentEquals(time.getText()), 5000);
        assertEquals(View.VISIBLE, time.getVisibility());
        Notification controls = notification(NOTIFICATION_ID);
        assertEquals(R.layout.custom_notification_recoder, controls.contentView.getLayoutId());
        assertEquals(MainActivity.class.getName(), shadowOf(controls.contentIntent).getSavedIntent().getComponent().getClassName());

        // The home button of the menu stops the recording.
        tapMenu(R.id.btnHome);
        assertFalse(RecorderScreen.recording);
        assertEquals(RecorderScreen.filePath, preview().pathFile);
        assertEquals(109233, new File(RecorderScreen.filePath).length());
        // Exactly one file remains in the folder, the one being previewed.
        assertEquals(Arrays.asList(new File(RecorderScreen.filePath).getName()), Arrays.asList(recorderFolder()));
        assertEquals(View.GONE, time.getVisibility());
    }

    @Test
    public void thePreviewSharesEditsAndDeletesItsVideo() throws Exception {
        // A sample video with a fixed modification time is placed where the app keeps recordings.
        File video = TestDevice.sample(new File(SharedPreferenceUtils.getFolder(app(), 161), "Recorder_1.mp4"), 1_700_000_000_000L);
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        // Size and duration are registered with the retriever and player shadows, which otherwise
        // report nothing for this source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(8000, 0));
        widget = startWidget();
        PreviewDialog preview = new PreviewDialog(widget.get(), video.getPath());
        idleFor(0);
        assertEquals(app().getString(R.string.delete), TestDevice.word(preview.findViewById(R.id.btnDeletePreview)));

        preview.findViewById(R.id.btnSharePreview).performClick();
        // Sharing starts a chooser; the wrapped intent is the actual send.
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        preview.findViewById(R.id.btnEditPreview).performClick();
        Intent edit = shadowOf(app()).getNextStartedActivity();
        assertEquals(VideoTrimActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(video.getPath(), edit.getStringExtra("video"));
        // The trim activity gets the duration the preview read from the metadata registered above,
        // 8000 ms.
        assertEquals(8000, edit.getIntExtra("info", 0));
        assertFalse(preview.isShowing());

        // Editing dismissed the first dialog, so a new one is built for the delete path.
        preview = new PreviewDialog(widget.get(), video.getPath());
        preview.findViewById(R.id.btnDeletePreview).performClick();
        // Delete asks for confirmation first; the positive button does the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertFalse(video.exists());
        assertFalse(preview.isShowing());
        assertEquals(app().getString(R.string.delete_success_multi, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseResumeAndStopFromTheNotificationMergeTheSegmentsIntoThePreviewedVideo() throws Exception {
        // No countdown, so recording starts as soon as RecorderService gets its start.
        prefs.putString("setting_countdown", app().getString(R.string.countdown_none));
        EventBus.getDefault().register(this);
        widget = startWidget();
        RecorderScreen.setIntentData(new Intent());
        // The foreground notification posted when the widget service started carries the button
        // that starts recording.
        tapNotification(widget, shadowOf(widget.get()).getLastForegroundNotification(), R.id.recorder_small_notification);
        recorder = runRecorder(null);
        assertTrue(RecorderScreen.recording);
        String first = RecorderScreen.filePath;
        TextView time = find(ViewHomeWidget.class).tvTimeValue;
        idleUntil(() -> "00:01".contentEquals(time.getText()), 5000);

        tapNotification(widget, notification(NOTIFICATION_ID), R.id.pause_recoder_notifi);
        // A pause ends the current segment's recording; the next segment goes to a new file.
        assertFalse(RecorderScreen.recording);
        // Waits for a new second so the resumed segment's name differs from the first one, as the
        // assert below checks.
        nextSecond();
        // Robolectric's cancelAll also drops the foreground notification, which a device keeps
        // with the pause button turned to resume: its action is sent as that button sends it.
        widget.withIntent(new Intent(app(), XrecorderMainService.class).setAction("action_play")).startCommand(0, 3);
        recorder = runRecorder(recorder);
        assertTrue(RecorderScreen.recording);
        String second = RecorderScreen.filePath;
        assertNotEquals(first, second);
        nextSecond();
        tapNotification(widget, notification(NOTIFICATION_ID), R.id.stop_recoder_notifi);
        // One status per step, in order: start, pause, resume while paused, stop.
        assertEquals(Arrays.asList("160", "162p", "160p", "161"), statuses);

        // The segments are merged before the preview opens, which may take a while, so up to ten
        // seconds are allowed.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PreviewDialog, 10000);
        File merged = new File(preview().pathFile);
        // The folder holds only the merged file, so the segment files were removed after merging.
        assertEquals(Arrays.asList(merged.getName()), Arrays.asList(recorderFolder()));
        // Track 1 of the merged file is read and checked to be the video track.
        Track video = MovieCreator.build(merged.getPath()).getTracks().get(1);
        assertEquals("vide", video.getHandler());
        // Duration over timescale gives seconds, e.g. 16000 units at a timescale of 1000 is 16.0.
        assertEquals(16.0, video.getDuration() / (double) video.getTrackMetaData().getTimescale(), 0.1);
    }

    @Test
    public void aFailedMergeOfTheSegmentsKeepsThem() throws Exception {
        String first = recordFromTheMenu();
        // Tapping record while recording pauses it.
        tapMenu(R.id.btnRecord);
        nextSecond();
        // Tapping record again while paused resumes into a second segment.
        tapMenu(R.id.btnRecord);
        recorder = runRecorder(recorder);
        String second = RecorderScreen.filePath;
        // the user deleted the first segment from the Videos tab meanwhile
        assertTrue(new File(first).delete());
        nextSecond();
        tapMenu(R.id.btnHome);
        VideosTest.settle();
        // The merge cannot find the first segment, so an error toast is shown instead.
        assertEquals(app().getString(R.string.merge_error), ShadowToast.getTextOfLatestToast());
        // The remaining segment is kept rather than deleted with the failed merge.
        assertEquals(Arrays.asList(new File(second).getName()), Arrays.asList(recorderFolder()));
    }

    private static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    private static Sensor addAccelerometer() {
        // The accelerometer is added before recording so the service finds one when it looks for
        // it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        return accelerometer;
    }

    /** A jolt of about 4 g, well above the shake threshold. */
    private static void shake(Sensor accelerometer) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{40, 0, 0}).build());
    }

    @Test
    public void hideWindowRemovesTheWidgetWhileRecordingAndAShakeStopsIt() {
        // Both settings are read when recording starts.
        prefs.putBoolean("setting_hide_window", true);
        prefs.putBoolean("setting_shake_close", true);
        Sensor accelerometer = addAccelerometer();
        recordFromTheMenu();
        assertTrue(RecorderScreen.recording);
        // The floating widget is gone while recording, yet the controls notification stays.
        assertNull(find(ViewHomeWidget.class));
        assertEquals(R.layout.custom_notification_recoder, notification(NOTIFICATION_ID).contentView.getLayoutId());

        shake(accelerometer);
        // The sensor event is handled, then the main looper runs the stop.
        idleFor(0);
        assertFalse(RecorderScreen.recording);
        assertNotNull(find(ViewHomeWidget.class));
        assertEquals(RecorderScreen.filePath, preview().pathFile);
    }

    @Test
    public void aStopWhilePausedPreviewsThatVideoAndTheNextRecordingStandsAlone() throws Exception {
        String first = recordFromTheMenu();
        tapMenu(R.id.btnRecord);
        // Stopping while paused previews the paused file without merging.
        tapMenu(R.id.btnHome);
        assertEquals(first, preview().pathFile);

        nextSecond();
        // After that stop, the next record starts a fresh recording, not a resumed one.
        tapMenu(R.id.btnRecord);
        recorder = runRecorder(recorder);
        String second = RecorderScreen.filePath;
        tapMenu(R.id.btnHome);
        VideosTest.settle();
        assertEquals(second, preview().pathFile);
        // Both recordings stay as separate files, compared as sets so listing order does not
        // matter.
        assertEquals(new LinkedHashSet<>(Arrays.asList(new File(first).getName(), new File(second).getName())),
                new LinkedHashSet<>(Arrays.asList(recorderFolder())));
    }

    @Test
    public void aShakeListenerEndsWithItsRecording() throws Exception {
        prefs.putBoolean("setting_shake_close", true);
        Sensor accelerometer = addAccelerometer();
        recordFromTheMenu();
        tapMenu(R.id.btnHome);
        // Stopping the recording unregisters its shake listener.
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());

        prefs.putBoolean("setting_shake_close", false);
        nextSecond();
        tapMenu(R.id.btnRecord);
        recorder = runRecorder(recorder);
        // This recording started with shake-to-stop off, and the earlier listener is gone, so the
        // shake must not stop it.
        shake(accelerometer);
        idleFor(0);
        assertTrue(RecorderScreen.recording);
        // Stopped by hand, since the shake did not stop it.
        tapMenu(R.id.btnHome);
    }

    private static ShadowMediaRecorder prepareSegment() {
        RecorderScreen screen = new RecorderScreen(app());
        // Starts one segment directly, without either service, so its recorder settings can be
        // read.
        screen.startRecord(false);
        // The recorder is a private field, read by reflection, and its shadow holds the values it
        // was configured with.
        return Shadow.extract(ReflectionHelpers.getField(screen, "mediaRecorder"));
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void theRecorderTakesSizeFrameRateBitRateAndAudioFromTheSettings() {
        RecorderScreen.setIntentData(new Intent());
        // Grants permissions, including the microphone, so audio can be recorded.
        TestDevice.grantAll();
        prefs.putString("setting_video_res", "480p");
        prefs.putString("setting_fps", "60");
        prefs.putString("setting_quality", "8 Mbps");
        prefs.putBoolean("setting_audio_record", true);
        ShadowMediaRecorder chosen = prepareSegment();
        // 480p gives 480 by 852, "60" gives 60 fps and "8 Mbps" gives 8,000,000 bit/s.
        assertEquals(Arrays.asList(480, 852, 60, 8000000), Arrays.asList(chosen.getVideoWidth(),
                chosen.getVideoHeight(), chosen.getVideoFrameRate(), chosen.getVideoEncodingBitRate()));
        // With the audio setting on and the microphone granted, the microphone is the audio
        // source.
        assertEquals(MediaRecorder.AudioSource.MIC, chosen.getAudioSource());
        assertEquals(RecorderScreen.filePath, chosen.getOutputPath());
        assertTrue(chosen.getOutputPath().startsWith(SharedPreferenceUtils.getFolder(app(), 161)));

        // Above the screen, the size is the screen's; "Auto" gives 30 fps and 0.2 bit per pixel.
        prefs.putString("setting_video_res", "1080p");
        prefs.putString("setting_fps", app().getString(R.string.auto));
        prefs.putString("setting_quality", app().getString(R.string.auto));
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaRecorder automatic = prepareSegment();
        // 720 × 1280 pixels × 30 fps × 0.2 bit is 5,529,600 bit/s.
        assertEquals(Arrays.asList(720, 1280, 30, 5529600), Arrays.asList(automatic.getVideoWidth(),
                automatic.getVideoHeight(), automatic.getVideoFrameRate(), automatic.getVideoEncodingBitRate()));
        // With the microphone denied, the microphone is not used as the source even though the
        // audio setting is still on.
        assertNotEquals(MediaRecorder.AudioSource.MIC, automatic.getAudioSource());
    }

    /**
     * The user answers the capture request that RequestPermission, started by the app, shows.
     */
    static void answerGrant(int resultCode, Intent data) {
        // The app started RequestPermission; it is built from that intent and run through its
        // lifecycle.
        Intent started = shadowOf(app()).getNextStartedActivity();
        ActivityController<RequestPermission> ask = Robolectric.buildActivity(RequestPermission.class, started).setup();
        ShadowActivity.IntentForResult request = shadowOf(ask.get()).getNextStartedActivityForResult();
        // RequestPermission must start the capture request for a result under this request code.
        assertEquals(82, request.requestCode);
        // The capture request's activity is discarded, so later reads of the next started activity
        // do not see it.
        shadowOf(app()).clearNextStartedActivities(); // the system's capture dialog
        shadowOf(ask.get()).receiveResult(request.intent, resultCode, data);
        // RequestPermission finishes after any answer; the lifecycle is then run to destroy.
        assertTrue(ask.get().isFinishing());
        ask.pause().stop().destroy();
    }

    @Test
    public void withoutAGrantRecordingAsksThroughRequestPermissionAndARefusalRecordsNothing() {
        EventBus.getDefault().register(this);
        widget = startWidget();
        tapMenu(R.id.btnRecord);
        recorder = runRecorder(null);
        // A refusal leaves no recording, no status event and a hidden timer.
        answerGrant(Activity.RESULT_CANCELED, null);
        assertFalse(RecorderScreen.recording);
        assertTrue(statuses.isEmpty());
        assertEquals(View.GONE, find(ViewHomeWidget.class).tvTimeValue.getVisibility());

        tapMenu(R.id.btnRecord);
        // The same recorder instance gets the second start and asks again, since no grant was
        // kept.
        recorder = runRecorder(recorder);
        answerGrant(Activity.RESULT_OK, new Intent());
        assertTrue(RecorderScreen.recording);
        // Only the start status is posted before the stop below.
        assertEquals(Arrays.asList("160"), statuses);
        tapMenu(R.id.btnHome);
        assertEquals(RecorderScreen.filePath, preview().pathFile);
    }

    @Test
    public void recordingClosesTheOpenAppUnlessDontCloseAppIsOn() {
        // Set before the activity is built, which reads it during setup.
        prefs.putBoolean("first_open", true);
        TestDevice.grantAll();
        RecorderScreen.setIntentData(new Intent());
        widget = startWidget();
        Intent record = new Intent(app(), XrecorderMainService.class).setAction("action_recoder");
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Services started while the activity was set up are cleared so runRecorder reads the
        // recorder's start.
        shadowOf(app()).clearStartedServices();
        // The record action is sent to the widget service directly instead of through the menu.
        widget.withIntent(record).startCommand(0, 2);
        recorder = runRecorder(null);
        assertTrue(RecorderScreen.recording);
        // With the default setting, starting a recording finishes the open activity.
        assertTrue(closed.isFinishing());
        tapMenu(R.id.btnHome);

        prefs.putBoolean("setting_dont_close_app", true);
        MainActivity kept = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app()).clearStartedServices();
        // A new startId for each start delivered to the same widget service.
        widget.withIntent(record).startCommand(0, 3);
        recorder = runRecorder(recorder);
        assertTrue(RecorderScreen.recording);
        // With "don't close app" on, the activity stays open while recording.
        assertFalse(kept.isFinishing());
        tapMenu(R.id.btnHome);
    }
}
