/*
 * Tests the floating widget service end to end under Robolectric. start builds the service, calls
 * its create and start directly and returns the widget view. Taps, drags and notification clicks
 * are then fed in and checked through window layout params, the windows the shadow window manager
 * holds and the intents the app started. touch sends one MotionEvent straight to a view and is
 * reused by CameraTest. tap is a still press followed by 300 ms of looper time.
 */
package com.video.recorder.screenrecorder;

import static com.video.recorder.screenrecorder.TestDevice.app;
import static com.video.recorder.screenrecorder.TestDevice.find;
import static com.video.recorder.screenrecorder.TestDevice.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.video.recorder.screenrecorder.Activities.MainActivity;
import com.video.recorder.screenrecorder.Floatingview.ViewFrame;
import com.video.recorder.screenrecorder.Floatingview.ViewMenuBase;
import com.video.recorder.screenrecorder.Floatingview.ViewMenuFourBotton;
import com.video.recorder.screenrecorder.Floatingview.ViewMenuFourLeft;
import com.video.recorder.screenrecorder.Floatingview.ViewMenuFourRight;
import com.video.recorder.screenrecorder.Floatingview.ViewMenuFourTop;
import com.video.recorder.screenrecorder.Floatingview.XrecorderFloatingView;
import com.video.recorder.screenrecorder.Floatingview.XrecorderMainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * Job 10: the floating widget service: idle notification, home widget, four-way menu, drag and close.
 * The screen is 320x470 px with a 24 px status bar; the widget is 48 px.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetTest {
    private XrecorderMainService service;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestDevice.reset();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * The system queues the service's create and start together, so both run before the widget's
     * first layout pass (ServiceController would run the looper between them).
     */
    private XrecorderFloatingView start(String action) {
        Intent intent = new Intent(app(), XrecorderMainService.class).setAction(action);
        service = Robolectric.buildService(XrecorderMainService.class, intent).get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        // One idle pass lets the widget lay out and add its windows before find looks for it.
        idleFor(0);
        return find(XrecorderFloatingView.class);
    }

    private List<View> windows() {
        // Every view the shadow window manager holds, one per added window; after a menu closes,
        // the tests expect only the widget's window to remain.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static void touch(View view, int action, int rawX, int rawY) {
        // The down time is 0 and meta state 0. recycle returns the event to the pool after
        // dispatch, so a handler must not keep a reference to it.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A touch that does not move, then the menus' 100 ms animations.
     */
    private static void tap(View view) {
        // Point (24, 24) is the centre of the 48 px widget.
        touch(view, MotionEvent.ACTION_DOWN, 24, 24);
        touch(view, MotionEvent.ACTION_UP, 24, 24);
        idleFor(300);
    }

    @Test
    public void withoutTheOverlayPermissionTheServiceAddsNoWindowAndStops() {
        // Without the overlay grant the service must add no window and stop itself. onDestroy is
        // then run by hand, since Robolectric does not destroy a service that stops itself.
        ShadowSettings.setCanDrawOverlays(false);
        start(XrecorderMainService.ACTION_SHOW_MENU);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
    }

    @Test
    public void startGoesForegroundShowsTheMenuAndCloseRemovesEveryOverlay() {
        XrecorderFloatingView widget = start(XrecorderMainService.ACTION_SHOW_MENU);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.custom_notification_small, notification.contentView.getLayoutId());
        // The RemoteViews are inflated into a real view tree, so performClick fires each button's
        // pending intent.
        View buttons = notification.contentView.apply(service, new FrameLayout(service));
        buttons.findViewById(R.id.home_small_notification).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        int[] ids = {R.id.recorder_small_notification, R.id.capture_small_notification,
                R.id.eye_small_notification, R.id.close_small_notification};
        String[] actions = {"action_recoder", "action_capture", "action_eye_view", "action_close"};
        // Ends up holding the last intent sent, the close button's, which is delivered later.
        Intent sent = null;
        for (int i = 0; i < ids.length; i++) {
            buttons.findViewById(ids[i]).performClick();
            sent = shadowOf(app()).getNextStartedService();
            assertEquals(XrecorderMainService.class.getName(), sent.getComponent().getClassName());
            assertEquals(actions[i], sent.getAction());
        }

        assertTrue(widget.isAttachedToWindow());
        assertNotNull(find(ViewFrame.class));
        assertNotNull(find(ViewMenuFourLeft.class));
        assertEquals(app().getString(R.string.capture), TestDevice.word(find(ViewMenuFourLeft.class).btnCapture));
        // A tap while the menu is open closes it, leaving only the widget's window.
        tap(widget);
        assertEquals(1, windows().size());

        // Reopens the menu; home then starts MainActivity and the menu closes.
        tap(widget);
        find(ViewMenuBase.class).btnHome.performClick();
        idleFor(300);
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, windows().size());

        // the close button's intent, delivered as the system does
        service.onStartCommand(sent, 0, 2);
        // Close removes every overlay window, leaves the foreground and stops the service.
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theMenuOpensOnTheSideNearestTheWidget() {
        XrecorderFloatingView widget = start(null);
        WindowManager.LayoutParams params = widget.getWindowLayoutParams();
        // Each row is x, y and the menu class expected there. Near the top edge the top menu
        // opens, at x 0 the left one, and at x 272 (320 - 48, the right edge) the right one. Near
        // the bottom, with y up to 398 = 470 - 24 - 48, the bottom one opens.
        Object[][] cases = {
                {200, 20, ViewMenuFourTop.class}, {100, 10, ViewMenuFourTop.class},
                {0, 0, ViewMenuFourLeft.class}, {0, 300, ViewMenuFourLeft.class},
                {272, 100, ViewMenuFourRight.class}, {272, 300, ViewMenuFourRight.class},
                {100, 400, ViewMenuFourBotton.class}, {200, 398, ViewMenuFourBotton.class}};
        for (Object[] position : cases) {
            params.x = (int) position[0];
            params.y = (int) position[1];
            // Opens the menu and checks it, then taps again to close it before the next position.
            tap(widget);
            ViewMenuBase menu = find(ViewMenuBase.class);
            assertEquals(position[2], menu.getClass());
            if (menu instanceof ViewMenuFourTop) {
                // level with the widget, its buttons below it
                assertEquals(params.y, ((WindowManager.LayoutParams) menu.getLayoutParams()).y);
            }
            tap(widget);
            assertNull(find(ViewMenuBase.class));
        }
    }

    @Test
    public void theGreyFrameOrADragClosesTheMenuAndAnOpenMenuKeepsTheWidgetUnfaded() {
        XrecorderFloatingView widget = start(null);
        tap(widget);
        // Two seconds pass with the menu open, and the home view stays fully opaque, unlike the
        // fade after a drag.
        idleFor(2000);
        assertEquals(1f, widget.getChildAt(0).getAlpha(), 0);
        // A press on the grey frame closes the menu.
        touch(find(ViewFrame.class), MotionEvent.ACTION_DOWN, 200, 300);
        idleFor(300);
        assertEquals(1, windows().size());

        tap(widget);
        // A 100 px drag that starts on the widget closes the menu too.
        touch(widget, MotionEvent.ACTION_DOWN, 24, 24);
        touch(widget, MotionEvent.ACTION_MOVE, 24, 124);
        touch(widget, MotionEvent.ACTION_UP, 24, 124);
        idleFor(300);
        assertEquals(1, windows().size());
    }

    @Test
    public void aDragMovesTheWidgetWithinTheScreenThenItFadesAndSnapsToTheNearestSide() {
        XrecorderFloatingView widget = start(null);
        WindowManager.LayoutParams params = widget.getWindowLayoutParams();
        View home = widget.getChildAt(0);
        touch(widget, MotionEvent.ACTION_DOWN, 24, 24);
        // kept on screen, below the status bar
        touch(widget, MotionEvent.ACTION_MOVE, 1000, 2000);
        // Clamped: x to 320 - 48 = 272, y to 470 - 24 - 48 = 398.
        assertEquals(320 - 48, params.x);
        assertEquals(470 - 24 - 48, params.y);
        touch(widget, MotionEvent.ACTION_MOVE, 150, 224);
        // A move to (150, 224) after the press at (24, 24) gives x = 150 - 24 = 126 and y = 224 -
        // 24 = 200.
        assertEquals(126, params.x);
        assertEquals(200, params.y);
        touch(widget, MotionEvent.ACTION_UP, 150, 224);

        // At 1.4 s after release nothing has changed yet; by 2.2 s the home view is at 0.6 alpha
        // and has snapped.
        idleFor(1400);
        assertEquals(1f, home.getAlpha(), 0);
        assertEquals(126, params.x);
        idleFor(800);
        assertEquals(0.6f, home.getAlpha(), 0.01f);
        // its centre is left of the middle: the left side, 12 dp past the edge
        assertEquals(-12, params.x);
        // Snapping changes only x; y stays at 200.
        assertEquals(200, params.y);
        // A new press restores full opacity.
        touch(widget, MotionEvent.ACTION_DOWN, 24, 24);
        assertEquals(1f, home.getAlpha(), 0);
    }
}
