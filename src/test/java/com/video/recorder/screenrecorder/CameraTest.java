/*
 * Drives the floating camera overlay through the running main service under Robolectric. Each test
 * opens the overlay from the widget's menu or the service's eye action, then checks window
 * placement, the opened camera id, preview state and camera release through shadows. setUp starts
 * the service with overlay drawing allowed. Tests grant permissions and add camera infos before
 * pressing the button. overlay() records each overlay it finds, so the After method can end their
 * hide threads.
 */
package com.video.recorder.screenrecorder;

import static com.video.recorder.screenrecorder.FloatingWidgetTest.touch;
import static com.video.recorder.screenrecorder.TestDevice.app;
import static com.video.recorder.screenrecorder.TestDevice.find;
import static com.video.recorder.screenrecorder.TestDevice.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.video.recorder.screenrecorder.Activities.RequestPermission;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.Floatingview.ViewCamera;
import com.video.recorder.screenrecorder.Floatingview.ViewMenuBase;
import com.video.recorder.screenrecorder.Floatingview.XrecorderFloatingView;
import com.video.recorder.screenrecorder.Floatingview.XrecorderMainService;
import com.video.recorder.screenrecorder.Model.EventPermissionToActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 13: the camera overlay: show, move, resize, switch and close.
 * The screen is 960x1410 px with a 72 px status bar; the overlay is 300 px (100 dp).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class CameraTest {
    private XrecorderMainService service;
    /**
     * Holds every overlay fetched through overlay(), so that stopHideThreads can clear isRunning
     * on each one; overlays looked up with find directly are not listed.
     */
    private final List<ViewCamera> shown = new ArrayList<>();

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestDevice.reset();
        ShadowSettings.setCanDrawOverlays(true);
        // Runs create and then startCommand with flags 0 and start id 1, so the widget is already
        // shown when a test presses it.
        service = Robolectric.buildService(XrecorderMainService.class).create().startCommand(0, 1).get();
    }

    /**
     * A shown overlay's hide thread spins until isRunning is false.
     */
    @After
    public void stopHideThreads() {
        for (ViewCamera overlay : shown) {
            overlay.isRunning = false;
        }
    }

    private static void addCameras() {
        // Camera support needs both the system feature flag and camera infos. Ids 0 and 1 make two
        // cameras, and the overlay opens id 1 first, as the first test checks.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
    }

    private ViewCamera overlay() {
        // Returns null when no overlay window exists, and only a non-null overlay is recorded for
        // cleanup.
        ViewCamera overlay = find(ViewCamera.class);
        if (overlay != null) {
            shown.add(overlay);
        }
        return overlay;
    }

    /**
     * Taps the widget's home view to open the menu and runs the pending main-looper tasks. It then
     * presses the eye button and lets 300 ms of looper time pass. It returns null when no overlay
     * was added.
     */
    private ViewCamera pressCameraInMenu() {
        find(XrecorderFloatingView.class).getChildAt(0).performClick();
        idleFor(0);
        find(ViewMenuBase.class).btnEye.performClick();
        idleFor(300);
        return overlay();
    }

    private static Camera camera(ViewCamera overlay) {
        // The camera is read from the private mCamera field by reflection, so renaming that field
        // breaks these tests at run time, not at compile time.
        return ReflectionHelpers.getField(overlay, "mCamera");
    }

    /**
     * Where the top edge is: with bottom gravity, y is the bottom edge's distance from the screen bottom.
     */
    private static int top(ViewCamera overlay) {
        // Example: the first placement has y = 1410 - 82 - 300 = 1028, which maps back to a top of
        // 82.
        return 1410 - ((WindowManager.LayoutParams) overlay.getLayoutParams()).y - overlay.getHeight();
    }

    @Test
    public void theMenuButtonShowsThePreviewWhichMovesResizesSwitchesAndCloses() {
        TestDevice.grantAll();
        addCameras();
        ViewCamera overlay = pressCameraInMenu();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // top left, 10 px below the status bar
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, params.gravity);
        assertEquals(10, params.x);
        assertEquals(72 + 10, top(overlay));
        assertEquals(300, overlay.getWidth());
        Camera front = camera(overlay);
        // Camera id 1 opens first; the rotate press later switches to id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        SurfaceView preview = (SurfaceView) ((ViewGroup) overlay.findViewById(R.id.viewTextureCamera)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder never creates a surface on its own, so each registered callback is told
        // here that the surface exists; previewing is checked only after this.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(front).isPreviewing());

        View frame = overlay.findViewById(R.id.viewTextureCamera);
        int[] at = new int[2];
        frame.getLocationOnScreen(at);
        // The press lands 20 px inside the frame's on-screen corner, well away from the
        // bottom-right corner used for resizing.
        touch(frame, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20);
        // centred under the finger, then pulled back 10 px inside the screen
        touch(frame, MotionEvent.ACTION_MOVE, 500, 700);
        // Worked example: a finger at (500, 700) centres the 300 px overlay there, so x = 500 -
        // 150 = 350 and y = 1410 - 700 - 150 = 560, counted from the bottom.
        assertEquals(500 - 150, params.x);
        assertEquals(1410 - 700 - 150, params.y);
        touch(frame, MotionEvent.ACTION_MOVE, 5000, 7000);
        touch(frame, MotionEvent.ACTION_UP, 5000, 7000);
        // A move far off screen is clamped: x = 960 - 300 - 10 = 650 and y = 10, measured from the
        // right and bottom edges.
        assertEquals(960 - 300 - 10, params.x);
        assertEquals(10, params.y);
        idleFor(0);
        // Moving leaves the size at 300.
        assertEquals(300, overlay.getWidth());

        frame.getLocationOnScreen(at);
        // the bottom-right corner resizes: at most the shorter screen side less 150, less 10
        touch(frame, MotionEvent.ACTION_DOWN, at[0] + 290, at[1] + 290);
        // The width follows the horizontal pull and the overlay stays square. The cap here is 960
        // - 150 - 10 = 800.
        touch(frame, MotionEvent.ACTION_MOVE, at[0] + 5000, at[1] + 350);
        idleFor(0);
        assertEquals(800, overlay.getWidth());
        assertEquals(800, overlay.getHeight());
        touch(frame, MotionEvent.ACTION_UP, at[0] + 5000, at[1] + 350);
        // After the release at the larger size, the overlay is shifted so its right edge stays 10
        // px inside: 960 - 800 - 10 = 150.
        assertEquals(960 - 800 - 10, params.x);
        // at least a quarter of the largest size, plus 10
        frame.getLocationOnScreen(at);
        touch(frame, MotionEvent.ACTION_DOWN, at[0] + 790, at[1] + 790);
        touch(frame, MotionEvent.ACTION_MOVE, at[0] - 5000, at[1] - 5000);
        touch(frame, MotionEvent.ACTION_UP, at[0] - 5000, at[1] - 5000);
        idleFor(0);
        // With integer division, 810 / 4 = 202, so the smallest width is 212 px.
        assertEquals(810 / 4 + 10, overlay.getWidth());

        assertEquals(app().getString(R.string.close), TestDevice.word(overlay.findViewById(R.id.bt_camera_close)));
        // Rotate releases the front camera and opens id 0. mCamera then holds a new object, which
        // is read again below.
        overlay.findViewById(R.id.bt_camera_rotate).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased());
        Camera back = camera(overlay);
        // Close removes the window, releases the current camera and clears isRunning.
        overlay.findViewById(R.id.bt_camera_close).performClick();
        assertNull(find(ViewCamera.class));
        assertTrue(shadowOf(back).isReleased());
        assertFalse(overlay.isRunning);
    }

    @Test
    public void aSecondPressOfTheMenuOrNotificationButtonRemovesTheOverlay() {
        TestDevice.grantAll();
        addCameras();
        Intent eye = new Intent(service, XrecorderMainService.class).setAction(XrecorderMainService.ACTION_EYE_VIEW);
        // The eye action, delivered as a start command, opens the overlay at the same top-left
        // place as the menu button.
        service.onStartCommand(eye, 0, 2);
        idleFor(0);
        ViewCamera overlay = overlay();
        assertEquals(10, ((WindowManager.LayoutParams) overlay.getLayoutParams()).x);
        assertEquals(72 + 10, top(overlay));
        Camera camera = camera(overlay);
        // While an overlay is open, the menu's camera button removes it instead of opening
        // another, so pressCameraInMenu returns null.
        assertNull(pressCameraInMenu());
        assertTrue(shadowOf(camera).isReleased());

        camera = camera(pressCameraInMenu());
        // The eye action also toggles: a second delivery removes the overlay and releases its
        // camera.
        service.onStartCommand(eye, 0, 3);
        assertNull(find(ViewCamera.class));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void withOneCameraThePreviewOpensThatOne() {
        TestDevice.grantAll();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Only camera 0 is registered, so id 1 cannot be opened and id 0 is used.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ViewCamera overlay = pressCameraInMenu();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(camera(overlay));
    }

    @Test
    public void withoutACameraTheButtonOnlyShowsTheError() {
        TestDevice.grantAll();
        // With no camera feature and no camera infos, an overlay window is still added, but it
        // stays empty and an error toast is shown.
        ViewCamera overlay = pressCameraInMenu();
        assertEquals(service.getString(R.string.error_open_camera), ShadowToast.getTextOfLatestToast());
        assertEquals(0, overlay.getChildCount());
        // The empty overlay still counts as open, so the next press removes it.
        assertNull(pressCameraInMenu());

        ShadowToast.reset();
        // The feature flag alone, without any camera info, still fails to open a camera.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        overlay = pressCameraInMenu();
        assertEquals(service.getString(R.string.error_open_camera), ShadowToast.getTextOfLatestToast());
        assertEquals(0, overlay.getChildCount());
    }

    @Test
    public void aMissingPermissionOpensRequestPermissionInstead() {
        // Audio recording is switched on and grantAll is not called, so the request also carries
        // RECORD_AUDIO.
        new SharedPreferenceUtils(app()).putBoolean("setting_audio_record", true);
        addCameras();
        assertNull(pressCameraInMenu());
        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals(RequestPermission.class.getName(), request.getComponent().getClassName());
        // The permission list reaches RequestPermission as a sticky EventBus event, so it can be
        // read after the activity start without any subscriber.
        EventPermissionToActivity asked = EventBus.getDefault().getStickyEvent(EventPermissionToActivity.class);
        // The order is checked: audio first, then the three media-read permissions, and camera
        // last.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.CAMERA),
                asked.getPermission());
    }
}
