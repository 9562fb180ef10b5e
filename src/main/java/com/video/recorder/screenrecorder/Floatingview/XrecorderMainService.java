/*
 * Runs a foreground service that keeps a draggable floating button over other apps and drives
 * screen recording, screenshots and a floating camera preview. Notification buttons send intents
 * that reach handleAction through onStartCommand. The menus and the recorder send EventBus events,
 * which the @Subscribe methods handle. The static statusRecoder (150 recording, 151 idle, 152
 * paused) is shared by the notification, the menu icons and the timer thread. lstFilePath gathers
 * the file of each paused segment so the segments can be merged when recording stops. initWidgets,
 * called from onCreate, must build the overlay views and their layout params before any action or
 * event touches them.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.video.recorder.screenrecorder.Activities.MainActivity;
import com.video.recorder.screenrecorder.Activities.PreviewDialog;
import com.video.recorder.screenrecorder.Activities.RequestPermission;
import com.video.recorder.screenrecorder.Activities.ViewImage;
import com.video.recorder.screenrecorder.Model.CaptureScreen;
import com.video.recorder.screenrecorder.Model.EventAction;
import com.video.recorder.screenrecorder.Model.EventCaptureWhenRecoder;
import com.video.recorder.screenrecorder.Model.EventCloseViewCamera;
import com.video.recorder.screenrecorder.Model.EventPermissionToActivity;
import com.video.recorder.screenrecorder.Model.EventReloadFile;
import com.video.recorder.screenrecorder.Model.EventRemovePopupNotification;
import com.video.recorder.screenrecorder.Model.EventStartRecorder;
import com.video.recorder.screenrecorder.Model.EventStatusRecorder;
import com.video.recorder.screenrecorder.Model.EventStopForeground;
import com.video.recorder.screenrecorder.Model.EventStopRecorder;
import com.video.recorder.screenrecorder.Model.EventSuccessMergeVideo;
import com.video.recorder.screenrecorder.Model.GenericFileProvider;
import com.video.recorder.screenrecorder.Model.HandlingCapture;
import com.video.recorder.screenrecorder.Model.ISuccessRequestPermission;
import com.video.recorder.screenrecorder.Model.MergeVideo;
import com.video.recorder.screenrecorder.Model.RecorderScreen;
import com.video.recorder.screenrecorder.Model.RecorderService;
import com.video.recorder.screenrecorder.Model.SaveImageSuccess;
import com.video.recorder.screenrecorder.Model.Shake;
import com.video.recorder.screenrecorder.R;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XrecorderMainService extends Service implements FloatingViewListener {

    private Thread checkTime, move;
    /**
     * isRecoder is set true only by startNotCountDown and false on TYPE_WAIT and TYPE_STOP. When a
     * recording stops, it decides whether the current file is appended to lstFilePath before the
     * merge.
     */
    private boolean isClearn = false, isMoved = false, isRecoder = false;
    public static final String EXTRA_CUTOUT_SAFE_AREA = "cutout_safe_area";
    /**
     * NOTIFICATION_ID is shared by the idle shortcut notification and the recording-controls
     * notification, so each replaces the other in place. ID_POPUP_NOTIFI is used only by the
     * screenshot popup, which checkRemovePopupNotification cancels.
     */
    private static final int NOTIFICATION_ID = 9083150, ID_POPUP_NOTIFI = 10;
    /**
     * Static, so it belongs to the class rather than to one service instance. initWidgets sets it
     * to true, and destroyWidgets and onFinishFloatingView set it back to false.
     */
    private static boolean createWidgeted = false;
    private final int FLOATING_VIEW_MARGIN_DP = 12;
    private final int FLOATING_VIEW_SIZE_DP = 48, VIEW_CAMERA_PADDING = 10;
    public static int SCREEN_LOCK_NOTIFICATION = 1;
    NotificationCompat.Builder builder;
    NotificationManager notificationManager;
    /**
     * startForegroundService creates this; updateNotification fills it with recording controls.
     * updateNotification therefore needs startForegroundService to have run first, which
     * onStartCommand does on M and above.
     */
    RemoteViews smallViewNotifi;
    SharedPreferenceUtils sharedPreferenceUtils;
    private WindowManager windowManager;
    public static final String ACTION_SHOW_MENU = "action_show_menu";
    /**
     * Filled by getSizeScreen from the default display size. The value changes after a rotation
     * only when getSizeScreen runs again, which happens on each camera touch-down and when the
     * "action_eye" menu button opens the preview.
     */
    private static int HEIGTH_SCREEN;
    /**
     * paramsHome is the floating view's own window params object, taken in initWidgets, so
     * changing its x and y and calling updateViewLayout moves the button. paramsMenu places
     * whichever menu is open, paramsFrame covers the whole screen, and paramViewCamera places the
     * camera preview.
     */
    private WindowManager.LayoutParams paramsMenu, paramsFrame, paramViewCamera, paramsHome;
    public static final String ACTION_RECODER = "action_recoder";
    public static final String ACTION_CAPTURE = "action_capture";
    public static final String ACTION_EYE_VIEW = "action_eye_view";
    public static final String ACTION_CLOSE = "action_close";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    /**
     * Set by init, so it stays 0 until an intent reaches init. Menu placement subtracts it from
     * the screen height when it keeps the button and menu above the bottom edge.
     */
    private static int statusBarHeight;
    // 150 = recording, 151 = not recording, 152 = paused
    private static int statusRecoder = 151;
    public static final int MOVE_TO_BOTTON = 101;
    public static final int MOVE_TO_LEFT = 102;
    private int[] locationLastParamsHome = new int[]{0, 0};
    public static final int MOVE_TO_RIGHT = 103;
    /**
     * The loop in moveParams posts a layout update about every millisecond until this flag is
     * true.
     */
    private boolean isStopMove = false;
    /**
     * Values for typeShowWidget. The click handler of the home widget tests them to choose between
     * closing the menu, opening it with the timer shown, or opening it with the icon shown.
     */
    public static final int TYPE_SHOW_WIDGET_HIDE = -1;
    public static final int TYPE_SHOW_COUNT_TIME = 2;
    public static final int TYPE_SHOW_WIDGET_SHOW = 0;
    public static final int TYPE_SHOW_WIDGET_MENU = 1;
    public static final int TYPE_SHOW_RECORDER_MENU = -2;
    /**
     * Values for typeAddView, which records the menu that is currently attached so removeViewMenu
     * knows which one to dismiss. 0 means no menu is attached.
     */
    public static final int ADD_VIEW_MENU_FOUR_LEFT = 200;
    public static final int ADD_VIEW_MENU_FOUR_TOP = 201;
    public static final int ADD_VIEW_MENU_FOUR_RIGHT = 202;
    public static final int ADD_VIEW_MENU_FOUR_BOTTOM = 203;
    /**
     * getSizeScreen sets the camera bounds, which limit the preview size while it is resized.
     * sizeViewHome is read from the laid-out home icon once layout has run.
     */
    private int sizeViewCameraMax = 0, sizeViewCameraMin = 0, sizeViewClose = 0, sizeViewHome = 0;
    public static final String TAG = "ChatHeadService";
    /**
     * Delayed fade of the home widget. applyAlpha schedules alphaRunnable 1500 ms ahead, and
     * clearAlpha cancels it.
     */
    private Handler alphaHandler;
    private Runnable alphaRunnable;
    public static final int MOVE_TO_TOP = 100;
    public static final int TIME_SHOW_WIDGET = 4000;
    private XrecorderFloatingViewManager mFloatingViewManager;
    private XrecorderFloatingView mFloatingView;
    private ViewFrame viewFrame;
    public static String STR_ID_NOTIFI = "Notification";
    private ViewCamera viewCamera;
    private ViewHomeWidget viewHomeWidget;
    private ViewCountTime viewCountTime;
    private ViewMenuFourBotton viewMenuFourBotton;
    private ViewMenuFourLeft viewMenuFourLeft;
    private ViewMenuFourRight viewMenuFourRight;
    private ViewMenuFourTop viewMenuFourTop;
    private boolean stopThreadShow = false;
    public static Intent saveIntent;
    private Context context;
    /**
     * Set to the current time when the widgets are built and when a menu opens, and reset to 0
     * while a menu is being placed.
     */
    private long timeOnTouch = 0;
    /**
     * typeAddView starts at 0 (no menu). typeShowWidget starts at -3, which matches none of the
     * TYPE_SHOW constants until initWidgets sets it to TYPE_SHOW_WIDGET_SHOW.
     */
    private int typeAddView = 0, typeShowWidget = -3;
    /**
     * Holds the file path of each segment that was ended by a pause. On TYPE_STOP the list decides
     * between a plain preview and a merge, and checkMergeVideo clears it.
     */
    private ArrayList<String> lstFilePath = new ArrayList<>();
    // The shake listener of the current recording; it ends when the recording stops.
    private Shake shake;
    /**
     * The idle look that setViewHomeWidgetHide animates to: 60% opacity at 75% size.
     * setViewHomeWidgetShow restores 1 and 1.
     */
    private static float ALPHA_HIDE = .6f;
    private static float SCALE_HIDE = .75f;
    public static int WIDTH_SCREEN;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On M and above, every start command goes foreground first and puts up the idle shortcut
        // notification, even when the overlay check below then stops the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startForegroundService();
        }
        if (!AppUtils.checkOverlayPermission(this)) {
            stopSelf();
            // START_REDELIVER_INTENT asks the system to restart the service with the last intent
            // if the process is killed before the stop completes.
            return START_REDELIVER_INTENT;
        }
        // Only with the overlay permission, as the actions show overlay windows.
        handleAction(intent);

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without overlay permission the service still goes foreground before stopSelf. stopSelf
        // only requests the stop, so onCreate returns before it adds any overlay window.
        if (!AppUtils.checkOverlayPermission(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startForegroundService();
            }
            stopSelf();
            return;
        }
        // The rest of the class uses context for views, preferences and activities, so it must be
        // set before initWidgets builds the views.
        context = this;
        sharedPreferenceUtils = new SharedPreferenceUtils(this);
        // Registered only when overlay permission is present. onDestroy unregisters, and from then
        // on the @Subscribe handlers below receive events, sticky ones included.
        EventBus.getDefault().register(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        initWidgets();

        alphaHandler = new Handler();
        // The fade is skipped while a menu is showing, because menu placement relies on the button
        // keeping its full size.
        alphaRunnable = new Runnable() {
            @Override
            public void run() {
                if (typeShowWidget == TYPE_SHOW_WIDGET_MENU || typeShowWidget == TYPE_SHOW_RECORDER_MENU) {
                    return;
                }
                setViewHomeWidgetHide();
            }
        };


    }


    @SuppressLint("MissingPermission")
    private void handleAction(Intent intent) {
        // A null intent, a null action and any unknown action all end in init, which only
        // refreshes statusBarHeight and the preferences.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_CAPTURE:
                        // cancelAll also removes the notification onStartCommand just posted under
                        // NOTIFICATION_ID. The idle notification stays gone while not recording.
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }
                        // onStartCommand put up the idle notification: while recording, the
                        // recording controls come back.
                        if (statusRecoder != 151) {
                            updateNotification(statusRecoder == 152);
                        }
                        // The capture waits 650 ms on a worker thread, then runs captureScreen on
                        // the main looper, because captureScreen changes overlay views.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    sleep(650);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        captureScreen();
                                    }
                                });
                            }
                        }.start();
                        break;
                    case ACTION_RECODER:
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }
                        startRecorder(false);
                        break;
                    case ACTION_EYE_VIEW:
                        // requestPermission returns false when a permission is missing and opens
                        // the permission screen. The preview then stays unchanged until the action
                        // is sent again.
                        if (requestPermission()) {
                            if (viewCamera == null) {
                                viewCamera = new ViewCamera(context);
                                paramViewCamera.x = VIEW_CAMERA_PADDING;
                                // paramViewCamera uses BOTTOM gravity, so y is measured upward
                                // from the bottom edge. The value comes from HEIGTH_SCREEN as
                                // getSizeScreen last set it, minus the 100sdp dimension, the
                                // padding and the status bar.
                                paramViewCamera.y = HEIGTH_SCREEN - (int) getResources().getDimension(R.dimen._100sdp) - VIEW_CAMERA_PADDING - statusBarHeight;
                                paramViewCamera.gravity = Gravity.BOTTOM | Gravity.LEFT;
                                windowManager.addView(viewCamera, paramViewCamera);
                                // The touch listener is bound to the current viewCamera instance,
                                // so it has to be reinstalled after each add or remove.
                                setTouchWindowManager();
                            } else {
                                viewCamera.closeCamera();
                                windowManager.removeView(viewCamera);
                                viewCamera = null;
                                setTouchWindowManager();

                            }
                            if (notificationManager != null) {
                                notificationManager.cancelAll();
                            }
                        }
                        break;
                    case ACTION_SHOW_MENU:
                        init();
                        // One-shot listener: when the floating view next attaches, the code
                        // simulates a click on the home widget to open the menu. It then clears
                        // itself so later attachments do not reopen the menu.
                        mFloatingView.setOnDrawListener(new XrecorderFloatingView.OnDrawListener() {
                            @Override
                            public void onAttach() {
                                Log.d(TAG, "onAttach " + mFloatingView.getWindowLayoutParams().x + " " + mFloatingView.getWindowLayoutParams().y);
                                viewHomeWidget.callOnClick();
                                mFloatingView.setOnDrawListener(null);
                            }

                            @Override
                            public void onDeAttach() {
                                Log.d(TAG, "onDeAttach");
                            }
                        });
                        break;
                    case ACTION_CLOSE:
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }
                        // A recording in progress is stopped first, which posts the stop event.
                        // The overlays are then removed, the service leaves the foreground and it
                        // stops itself.
                        if (RecorderScreen.recording){
                            stopRecorder();
                        }
                        clearAllView();
                        EventBus.getDefault().post(new EventStopForeground(true));
                        stopForeground(true);
                        stopSelf();
                        onDestroy();
                        break;
                    case ACTION_STOP:
                        // stopRecorder re-posts the idle notification on M and above; cancelAll
                        // right after removes it.
                        stopRecorder();
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }
                        break;
                    case ACTION_PLAY:
                        // Resumes as the menu's record button does: the status goes to recording,
                        // the notification shows the pause button again and a new segment starts.
                        statusRecoder = 150;
                        changeButtonIconMenu();
                        updateNotification(false);
                        startRecorder(true);
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }

                        break;
                    case ACTION_PAUSE:
                        // pauseRecorder already sets the status to 152, swaps the notification to
                        // the resume button and posts the sticky pause event.
                        pauseRecorder();
                        updateNotification(true);
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }

                        break;
                    default:
                        init();
                        break;
                }
            } else {
                init();
            }

        } else {
            init();
        }
    }

    /**
     * Called on the show-menu path and for intents with no known action. It re-creates
     * SharedPreferenceUtils from context, which onCreate sets.
     */
    private void init() {
        statusBarHeight = AppUtils.getStatusBarHeight(this);
        sharedPreferenceUtils = new SharedPreferenceUtils(context);
    }

    /**
     * The action carries isResume as the text "True" or "False" for RecorderService to read. A
     * resume starts a new segment after a pause; a fresh start does not.
     */
    private void startRecorder(boolean isResume) {
        Intent intent = new Intent(context, RecorderService.class);
        if (isResume) {
            intent.setAction("True");

        } else {
            intent.setAction("False");
        }
        startService(intent);
    }

    private void captureScreen() {
        // The callback shows the home widget again whatever the result. On success it asks file
        // lists to reload; unless "setting_tat_de_xuat" is set, it also vibrates, shows a toast
        // and posts a large-picture popup. It always sends the file to the media scanner.
        final SaveImageSuccess resultCapture = new SaveImageSuccess() {

            @Override
            public void success(final boolean success, final String path) {
                Log.d("##", "captureScreen success " + success);
                viewHomeWidget.setVisibility(View.VISIBLE);
                if (success) {
                    EventBus.getDefault().post(new EventReloadFile(true, 1300));
                    if (!sharedPreferenceUtils.getBoolean("setting_tat_de_xuat")) {
                        BaseAction.playVibrator(context);
                        Toast.makeText(context, context.getString(R.string.screenshot_success), Toast.LENGTH_LONG).show();
                        // notificationManager is reassigned here, so later cancel calls on
                        // ID_POPUP_NOTIFI and NOTIFICATION_ID go through the same manager.
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        Bitmap bitmap = BitmapFactory.decodeFile(path);

                        Intent intent = new Intent(context, ViewImage.class);
                        intent.setAction("view_image");
                        intent.setData(Uri.parse(path));
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Tapping the popup opens ViewImage on the saved file. The share and
                        // delete buttons below start HandlingCapture with the same path as intent
                        // data.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1013, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                        bigPictureStyle.setBuilder(builder);
                        bigPictureStyle.bigLargeIcon(bitmap);
                        bigPictureStyle.bigPicture(bitmap);
                        bigPictureStyle.setSummaryText(getString(R.string.capture_success_value));
                        bigPictureStyle.setBigContentTitle(getString(R.string.capture_success_title));
                        NotificationCompat.Builder captureNotificationBuilder = new NotificationCompat
                                .Builder(context, "success_capture")
                                .setContentTitle(getString(R.string.capture_success_title))
                                .setContentText(getString(R.string.capture_success_value))
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.ic_video_24dp)
                                .setLargeIcon(bitmap)
                                .setStyle(bigPictureStyle)
                                .setColor(context.getResources().getColor(R.color.colorAccent))
                                .setContentIntent(pendingIntent)
                                .addAction(0, getString(R.string.share), PendingIntent.getService(context, 1014,
                                        new Intent(context, HandlingCapture.class).setAction(HandlingCapture.ACTION_SHARE).setData(Uri.parse(path)),
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .addAction(0, getString(R.string.delete), PendingIntent.getService(context, 1015,
                                        new Intent(context, HandlingCapture.class).setAction(HandlingCapture.ACTION_DELETE).setData(Uri.parse(path)),
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                .setDefaults(Notification.DEFAULT_ALL);
                        // Before O the priority is set on the builder. On O and above the
                        // "success_capture" channel is created only once, because
                        // getNotificationChannel returns it on later calls.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            captureNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);

                        } else {
                            NotificationChannel channel = notificationManager.getNotificationChannel("success_capture");
                            if (channel == null) {
                                channel = new NotificationChannel("success_capture", "ds", NotificationManager.IMPORTANCE_DEFAULT);
                                channel.enableVibration(false);
                                notificationManager.createNotificationChannel(channel);
                            }

                        }

                        notificationManager.notify(ID_POPUP_NOTIFI, captureNotificationBuilder.build());
                    }
                    Uri uri = null;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(new File(path));

                    } else {
                        uri = GenericFileProvider.getUriForFile(context, context.getPackageName() + ".srprovider", new File(path));
                    }
                    // The file is announced to the media store twice: by the legacy scan broadcast
                    // and by MediaScannerConnection.scanFile.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
                    MediaScannerConnection.scanFile(context, new String[]{path}, null, null);

                }
            }
        };
        // Any open menu is closed first, and the home widget is hidden until the callback above
        // shows it again.
        removeViewMenu(false);
        viewHomeWidget.setVisibility(View.GONE);
        // While recording, the capture request goes to the recorder as an EventCaptureWhenRecoder
        // carrying the callback, posted from a worker thread after 20 ms. Otherwise a new
        // CaptureScreen is started, on Lollipop and above only.
        if (RecorderScreen.recording) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new EventCaptureWhenRecoder(resultCapture));
                }
            }.start();

        } else if (!RecorderScreen.recording) {
            CaptureScreen captureScreen = new CaptureScreen(context, resultCapture);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d("##", "checkClickViewMenu: ");
                captureScreen.startCapture();
            }

        }
    }

    /**
     * The path of the segment being paused is saved before the sticky EventStopRecorder with
     * pause=true is posted. Being sticky, the event also reaches a subscriber that registers
     * later.
     */
    private void pauseRecorder() {
        statusRecoder = 152;
        updateNotification(true);
        changeButtonIconMenu();
        lstFilePath.add(RecorderScreen.filePath);
        EventBus.getDefault().postSticky(new EventStopRecorder(statusRecoder, true));
    }

    private void addViewMenu() {
        Log.d(TAG, "addViewMenu " + typeAddView);
        // The button is taken off first and added again last, so its window sits above the
        // full-screen frame and the menu added before it.
        windowManager.removeView(mFloatingView);
        try {
            // The frame fills the screen; its touch listener closes the menu on any touch outside
            // the menu. BadTokenException and IllegalStateException are only logged.
            windowManager.addView(viewFrame, paramsFrame);
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            Log.d("##", e.toString());
        }
        // When not recording, the button shows a close icon while the menu is open.
        if (!RecorderScreen.recording){
            viewHomeWidget.viewShow.setImageResource(R.drawable.ic_close_24dp);
        }
        try {
            switch (typeAddView) {
                case ADD_VIEW_MENU_FOUR_LEFT:
                    windowManager.addView(viewMenuFourLeft, paramsMenu);
                    break;
                case ADD_VIEW_MENU_FOUR_TOP:
                    windowManager.addView(viewMenuFourTop, paramsMenu);
                    break;
                case ADD_VIEW_MENU_FOUR_RIGHT:
                    windowManager.addView(viewMenuFourRight, paramsMenu);
                    break;
                case ADD_VIEW_MENU_FOUR_BOTTOM:
                    windowManager.addView(viewMenuFourBotton, paramsMenu);
                    break;

            }
            windowManager.addView(mFloatingView, paramsHome);

        } catch (IllegalStateException e) {
        }
        setTouchWindowManager();
        timeOnTouch = System.currentTimeMillis();
        typeShowWidget = TYPE_SHOW_WIDGET_MENU;
    }

    /**
     * skipFade=false schedules the 1.5 s fade; the frame-tap and drag paths pass true so the
     * button keeps its full size. The menu in typeAddView is dismissed, and the button is then
     * added again or, if still attached, updated.
     */
    private void removeViewMenu(boolean skipFade) {
        Log.d("@@", "removeViewMenu");
        if (!skipFade) {
            applyAlpha();

        }
        viewHomeWidget.viewShow.setImageResource(R.drawable.ic_video_app_24dp);
        try {
            // removeView throws IllegalArgumentException when the frame is not attached, for
            // example on a second call; that case is caught and logged.
            windowManager.removeView(viewFrame);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {

            switch (typeAddView) {
                case ADD_VIEW_MENU_FOUR_LEFT:
                    viewMenuFourLeft.deAttachWithAnim(windowManager);
                    if (!mFloatingView.isAttachedToWindow()) {
                        windowManager.addView(mFloatingView, paramsHome);
                    } else {
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    break;
                case ADD_VIEW_MENU_FOUR_TOP:
                    viewMenuFourTop.deAttachWithAnim(windowManager);
                    if (!mFloatingView.isAttachedToWindow()) {
                        windowManager.addView(mFloatingView, paramsHome);
                    } else {
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    break;
                case ADD_VIEW_MENU_FOUR_RIGHT:
                    viewMenuFourRight.deAttachWithAnim(windowManager);
                    if (!mFloatingView.isAttachedToWindow()) {
                        windowManager.addView(mFloatingView, paramsHome);
                    } else {
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    break;
                case ADD_VIEW_MENU_FOUR_BOTTOM:
                    viewMenuFourBotton.deAttachWithAnim(windowManager);
                    if (!mFloatingView.isAttachedToWindow()) {
                        windowManager.addView(mFloatingView, paramsHome);
                    } else {
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    break;

            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // paramsMenu is reset to 0,0, and typeAddView to 0, so a repeated call dismisses no menu.
        paramsMenu.x = 0;
        paramsMenu.y = 0;
        setTouchWindowManager();
        // The count-time state is kept, so a running recording still shows its timer after the
        // menu closes.
        if (typeShowWidget != TYPE_SHOW_COUNT_TIME) {
            typeShowWidget = TYPE_SHOW_WIDGET_SHOW;
        }
        typeAddView = 0;
    }

    /**
     * isPause=true shows a play button that sends ACTION_PLAY; false shows a pause button that
     * sends ACTION_PAUSE. The stop, capture and tap-to-home targets are set the same way in both
     * cases.
     */
    private void updateNotification(boolean isPause) {
        Log.d(TAG, "updateNotification: " + isPause);
        if (isPause) {
            smallViewNotifi.setImageViewResource(R.id.pause_recoder_notifi_iv, R.drawable.ic_play_24dp);
            smallViewNotifi.setTextViewText(R.id.pause_recoder_notifi_tv, getString(R.string.record_resume));
            Intent intent = new Intent(this, XrecorderMainService.class);
            intent.setAction(ACTION_PLAY);
            smallViewNotifi.setOnClickPendingIntent(R.id.pause_recoder_notifi,
                    PendingIntent.getService(this, 1024, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        } else {
            smallViewNotifi.setImageViewResource(R.id.pause_recoder_notifi_iv, R.drawable.ic_pause_24dp);
            smallViewNotifi.setTextViewText(R.id.pause_recoder_notifi_tv, getString(R.string.record_pause));
            Intent intent = new Intent(this, XrecorderMainService.class);
            intent.setAction(ACTION_PAUSE);
            smallViewNotifi.setOnClickPendingIntent(R.id.pause_recoder_notifi,
                    PendingIntent.getService(this, 1020, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }


        Intent intentStop = new Intent(this, XrecorderMainService.class);
        intentStop.setAction(ACTION_STOP);
        smallViewNotifi.setOnClickPendingIntent(R.id.stop_recoder_notifi,
                PendingIntent.getService(this, 1021, intentStop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        PendingIntent pendingIntentHome = PendingIntent.getActivity(this, 1022, new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentCapture = new Intent(this, XrecorderMainService.class);
        intentCapture.setAction(ACTION_CAPTURE);
        smallViewNotifi.setOnClickPendingIntent(R.id.capture_recoder_notifi,
                PendingIntent.getService(this, 1023, intentCapture, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));


        // The result is posted under NOTIFICATION_ID, so it replaces the idle shortcut
        // notification of the foreground service.
        builder = new NotificationCompat.Builder(this, XrecorderMainService.STR_ID_NOTIFI)
                .setSmallIcon(R.drawable.ic_video_24dp).setAutoCancel(true)
                .setCustomContentView(smallViewNotifi);
        builder.setContentIntent(pendingIntentHome);
        Notification notification = builder.build();
        // Assigning flags replaces every flag the builder set, auto-cancel included, with
        // FLAG_ONGOING_EVENT alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Set on the notification itself, as it is already built.
            notification.priority = Notification.PRIORITY_HIGH;
        } else {
            // The channel is created only if missing. When startForegroundService already created
            // it, its settings stay as they were, because a channel keeps the settings it was
            // created with.
            NotificationChannel channel = notificationManager.getNotificationChannel(XrecorderMainService.STR_ID_NOTIFI);
            if (channel == null) {
                channel = new NotificationChannel(XrecorderMainService.STR_ID_NOTIFI, XrecorderMainService.STR_ID_NOTIFI, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }
        notificationManager.notify(NOTIFICATION_ID, notification);

    }

    /**
     * Called after every change to the overlay windows. It rebinds the frame's tap-to-close
     * listener and, when a preview exists, the drag and resize listener of the current camera
     * view.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchWindowManager() {

        viewFrame.findViewById(R.id.layoutFrame).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.layoutFrame) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A touch-down anywhere on the frame closes the menu without scheduling
                        // the fade.
                        removeViewMenu(true);
                    }
                }
                return true;
            }
        });

        if (viewCamera != null && viewCamera.findViewById(R.id.viewTextureCamera) != null) {
            viewCamera.findViewById(R.id.viewTextureCamera).setOnTouchListener(new View.OnTouchListener() {
                private float xLayout, yLayout, xTouch, yTouch;
                boolean enableMove = true;
                int xValue, yValue;
                int[] locationOnScreen = new int[2];

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The preview can be closed between installing the listener and a later event;
                    // in that case the touch is ignored.
                    if (viewCamera == null) {
                        return false;
                    }
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_UP:
                            // On release the preview is kept at least VIEW_CAMERA_PADDING (10 px)
                            // inside each screen edge. For example, on a 1080 px wide screen a 400
                            // px wide view left at x=900 goes back to x = 1080 - 400 - 10 = 670.
                            int cameraWidth = viewCamera.getWidth();
                            int cameraHeight = viewCamera.getHeight();
                            Log.d(TAG, "onTouch up: " + paramViewCamera.x + " " + paramViewCamera.y + " " + cameraWidth);
                            if (paramViewCamera.x <= VIEW_CAMERA_PADDING) {
                                paramViewCamera.x = VIEW_CAMERA_PADDING;
                            }
                            if (paramViewCamera.x + cameraWidth > WIDTH_SCREEN - VIEW_CAMERA_PADDING) {
                                paramViewCamera.x = WIDTH_SCREEN - cameraWidth - VIEW_CAMERA_PADDING;
                            }
                            // y counts up from the bottom because of BOTTOM gravity, so these two
                            // checks keep the view between 10 px above the bottom and 10 px below
                            // the top.
                            if (paramViewCamera.y + cameraHeight >= HEIGTH_SCREEN - VIEW_CAMERA_PADDING) {
                                paramViewCamera.y = HEIGTH_SCREEN - cameraHeight - VIEW_CAMERA_PADDING;
                            }
                            if (paramViewCamera.y <= VIEW_CAMERA_PADDING) {
                                paramViewCamera.y = VIEW_CAMERA_PADDING;
                            }
                            Log.d(TAG, "onTouch up: " + paramViewCamera.x + " " + paramViewCamera.y);
                            windowManager.updateViewLayout(viewCamera, paramViewCamera);
                            break;
                        case MotionEvent.ACTION_DOWN:
                            // The screen size is read again on every touch-down, so the bounds and
                            // size limits follow a rotation.
                            getSizeScreen();
                            viewCamera.findViewById(R.id.viewTextureCamera).getLocationOnScreen(locationOnScreen);
                            xLayout = locationOnScreen[0];
                            yLayout = locationOnScreen[1];

                            xTouch = motionEvent.getRawX();
                            yTouch = motionEvent.getRawY();
                            Log.d(TAG, "onTouch: " + xLayout + "_" + yLayout + "_" + viewCamera.getWidth() + "_" + viewCamera.getHeight() + "_" + xTouch + "_" + yTouch);
                            // A touch in the bottom-right corner resizes instead of moving
                            if (xTouch <= xLayout + viewCamera.getWidth() - 100 || yTouch <= yLayout + viewCamera.getHeight() - 100) {
                                enableMove = true;
                            } else {
                                enableMove = false;

                            }
                            Log.d(TAG, "setTouchWindowmanager: 2222222____" + sizeViewCameraMin);
                            xValue = (int) Math.abs(xLayout - xTouch);
                            yValue = (int) Math.abs(yLayout - yTouch);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            viewCamera.isMove();
                            if (enableMove) {
                                int widthViewCamera = viewCamera.getWidth();
                                int heightViewCamera = viewCamera.getHeight();
                                int x = (int) motionEvent.getRawX();
                                int y = (int) motionEvent.getRawY();


                                // Centres the view under the finger. Because y is counted from the
                                // bottom, with a 2000 px screen, the finger at rawY=1500 and a 300
                                // px tall view, y = (2000 - 1500) - 150 = 350.
                                paramViewCamera.x = x - widthViewCamera / 2;
                                paramViewCamera.y = (HEIGTH_SCREEN - y) - heightViewCamera / 2;
                                Log.d(TAG, "onTouch param: " + paramViewCamera.x + " " + paramViewCamera.y + " Raw: " + x + " " + y + " Start: " + xValue + " " + yValue);
                                windowManager.updateViewLayout(viewCamera, paramViewCamera);
                                viewCamera.findViewById(R.id.viewTextureCamera).getLocationOnScreen(locationOnScreen);
                            } else {
                                Log.d(TAG, "onTouch: move zooooom");
                                int widthViewCamera = viewCamera.getWidth();
                                int heightViewCamera = viewCamera.getHeight();
                                int x = (int) motionEvent.getRawX();
                                int y = (int) motionEvent.getRawY();
                                // Once the width is outside [sizeViewCameraMin,
                                // sizeViewCameraMax], further resize moves are ignored.
                                if (widthViewCamera < sizeViewCameraMin || widthViewCamera > sizeViewCameraMax) {
                                    Log.d(TAG, "onTouch: utour");
                                    return false;
                                } else {
                                    int deltaX = x - (int) xTouch;
                                    int deltaY = y - (int) yTouch;
                                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) viewCamera.layout.getLayoutParams();
                                    int newSize = layout.width;
                                    // The size grows by the larger of the two drag deltas. Both
                                    // sides are then set to newSize, so the preview stays square.
                                    if (deltaX > deltaY) {
                                        newSize += deltaX;
                                    } else {
                                        newSize += deltaY;
                                    }

                                    // Out-of-range sizes are pulled 10 px back inside the limits.
                                    // With limits 232 and 930 (a 1080 px wide screen), width 800
                                    // and a drag of 200 give 1000, which becomes 920.
                                    if (newSize > sizeViewCameraMax) {
                                        newSize = sizeViewCameraMax - 10;
                                    }
                                    if (newSize < sizeViewCameraMin) {
                                        newSize = sizeViewCameraMin + 10;
                                    }

                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newSize, newSize);
                                    viewCamera.layout.setLayoutParams(layoutParams);
                                    windowManager.updateViewLayout(viewCamera, paramViewCamera);
                                    viewCamera.findViewById(R.id.viewTextureCamera).getLocationOnScreen(locationOnScreen);
                                    // The reference point moves to the current finger position, so
                                    // each move adds only the change since the previous event.
                                    xTouch = x;
                                    yTouch = y;
                                }

                            }


                            break;


                    }
                    return false;
                }
            });
        }
    }

    /**
     * Opens the menu that fits the button's position. The screen is split into halves. Within the
     * quadrant, the distance to the side edge (tempX1 or tempX2) is compared with the distance to
     * the top or bottom (tempY1 or tempY2): a nearer side edge opens the left or right menu,
     * otherwise the top or bottom menu. The button may be nudged so the menu fits on screen.
     */
    private void checkShowMenuWidget(boolean isShowCountTime) {
        typeShowWidget = TYPE_SHOW_WIDGET_MENU;
        if (isShowCountTime) {
            viewHomeWidget.tvTimeValue.setVisibility(View.VISIBLE);
            viewHomeWidget.viewShow.setVisibility(View.GONE);
        } else {
            viewHomeWidget.viewShow.setVisibility(View.VISIBLE);
            viewHomeWidget.tvTimeValue.setVisibility(View.GONE);
        }
        setViewHomeWidgetShow();
        windowManager.updateViewLayout(mFloatingView, paramsHome);
        timeOnTouch = 0;
        // Distances of the button from each edge. Example: on a 1080x2000 screen with the button
        // at 50,300, the button is in the top-left quadrant and 50 <= 300, so the left menu opens.
        int tempX1 = paramsHome.x;
        int tempX2 = WIDTH_SCREEN - viewHomeWidget.getWidth() - paramsHome.x;
        int tempY1 = paramsHome.y;
        int tempY2 = HEIGTH_SCREEN - statusBarHeight - viewHomeWidget.getHeight() - paramsHome.y;

        Log.d(TAG, "checkShowMenuWidget " + isShowCountTime + " tempX1 " + tempX1 + " tempY1 " + tempY1 + " tempX2 " + tempX2 + " tempY2 " + tempY1);

        if (tempX1 <= WIDTH_SCREEN / 2) {
            if (tempY1 <= HEIGTH_SCREEN / 2) {
                //top left
                if (tempX1 <= tempY1) {
                    // If the button is closer to the top than half the menu height, it moves down
                    // to half the menu height + 2, minus half its own height, so the vertically
                    // centred menu stays on screen.
                    if (tempY1 < viewMenuFourLeft.getHeight() / 2) {
                        paramsHome.y = (viewMenuFourLeft.getHeight() / 2) + 2 - (viewHomeWidget.getHeight() / 2);
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    // When the menu has been measured, it is centred on the button. If its height
                    // is still 0, the offset falls back to 1.5 button heights above the button.
                    if (viewMenuFourLeft.getHeight() > 0) {
                        paramsMenu.y = paramsHome.y - (viewMenuFourLeft.getHeight() / 2) + (viewHomeWidget.getHeight() / 2);
                    } else {
                        paramsMenu.y = paramsHome.y + 1 - (viewHomeWidget.getHeight() * 3 / 2);
                    }
                    paramsMenu.x = paramsHome.x;
                    typeAddView = ADD_VIEW_MENU_FOUR_LEFT;
                    addViewMenu();
                } else {
                    if (tempX1 < viewMenuFourTop.getWidth() / 2) {
                        paramsHome.x = (viewMenuFourTop.getWidth() / 2) + 2 - (viewHomeWidget.getWidth() / 2);
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    if (viewMenuFourTop.getWidth() > 0) {
                        paramsMenu.x = paramsHome.x - (viewMenuFourTop.getWidth() / 2) + (viewHomeWidget.getWidth() / 2);

                    } else {
                        paramsMenu.x = paramsHome.x + 1 - (viewHomeWidget.getWidth() * 3 / 2);

                    }

                    paramsMenu.y = paramsHome.y;
                    typeAddView = ADD_VIEW_MENU_FOUR_TOP;
                    addViewMenu();
                }
            } else {
                if (tempX1 <= tempY2) {
                    if (tempY1 >= HEIGTH_SCREEN - statusBarHeight - viewMenuFourLeft.getHeight() / 2) {
                        paramsHome.y = HEIGTH_SCREEN - statusBarHeight - (viewMenuFourLeft.getHeight() / 2) + 2 - (viewHomeWidget.getHeight() / 2);
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }
                    if (viewMenuFourLeft.getHeight() > 0) {
                        paramsMenu.y = paramsHome.y - (viewMenuFourLeft.getHeight() / 2) + (viewHomeWidget.getHeight() / 2);
                    } else {
                        paramsMenu.y = paramsHome.y + 1 - (viewHomeWidget.getHeight() * 3 / 2);

                    }
                    paramsMenu.x = paramsHome.x;
                    typeAddView = ADD_VIEW_MENU_FOUR_LEFT;
                    addViewMenu();
                } else {

                    // The bottom menu always moves the button to the bottom edge, above the
                    // status-bar allowance. The menu is placed 1.5 button heights higher, minus 1
                    // px.
                    paramsHome.y = HEIGTH_SCREEN - statusBarHeight - viewHomeWidget.getHeight();
                    if (tempX1 <= (viewMenuFourBotton.getWidth() / 2)) {
                        paramsHome.x = (viewMenuFourBotton.getWidth() / 2) + 2 - (viewHomeWidget.getWidth() / 2);
                    }
                    windowManager.updateViewLayout(mFloatingView, paramsHome);

                    if (viewMenuFourBotton.getWidth() > 0) {
                        paramsMenu.x = paramsHome.x - (viewMenuFourBotton.getWidth() / 2) + (viewHomeWidget.getWidth() / 2);
                    } else {
                        paramsMenu.x = paramsHome.x + 1 - (viewHomeWidget.getWidth() * 3 / 2);
                    }

                    paramsMenu.y = (paramsHome.y) + 1 - (viewHomeWidget.getHeight() * 3 / 2);
                    typeAddView = ADD_VIEW_MENU_FOUR_BOTTOM;
                    addViewMenu();
                }
            }
        } else {
            if (tempY1 <= HEIGTH_SCREEN / 2) {
                //top right
                if (tempX2 <= tempY1) {
                    // The right menu first snaps the button to the right edge, then places the
                    // menu 1.5 button widths to its left, minus 1 px.
                    paramsHome.x = WIDTH_SCREEN - viewHomeWidget.getWidth();
                    if (tempY1 < (viewMenuFourRight.getHeight() / 2)) {
                        paramsHome.y = (viewMenuFourRight.getHeight() / 2) + 2 - (viewHomeWidget.getHeight() / 2);

                    }
                    windowManager.updateViewLayout(mFloatingView, paramsHome);

                    if (viewMenuFourRight.getHeight() > 0) {
                        paramsMenu.y = paramsHome.y - (viewMenuFourRight.getHeight() / 2) + (viewHomeWidget.getHeight() / 2);
                    } else {
                        paramsMenu.y = paramsHome.y + 1 - (viewHomeWidget.getHeight() * 3 / 2);
                    }

                    paramsMenu.x = (paramsHome.x) + 1 - (viewHomeWidget.getWidth() * 3 / 2);
                    typeAddView = ADD_VIEW_MENU_FOUR_RIGHT;
                    addViewMenu();
                } else {
                    // Near the right edge the top menu moves the button left, so half the menu
                    // width still fits to the right of the button's centre.
                    if (tempX1 > WIDTH_SCREEN - viewMenuFourTop.getWidth() / 2 + 3) {
                        paramsHome.x = WIDTH_SCREEN - (viewMenuFourTop.getWidth() / 2) + 2 - (viewHomeWidget.getWidth() / 2);
                        windowManager.updateViewLayout(mFloatingView, paramsHome);

                    }

                    if (viewMenuFourTop.getWidth() > 0) {
                        paramsMenu.x = paramsHome.x - (viewMenuFourTop.getWidth() / 2) + (viewHomeWidget.getWidth() / 2);
                    } else {
                        paramsMenu.x = paramsHome.x + 1 - (viewHomeWidget.getWidth() * 3 / 2);
                    }

                    paramsMenu.y = paramsHome.y;
                    typeAddView = ADD_VIEW_MENU_FOUR_TOP;
                    addViewMenu();
                }
            } else {
                //bot right
                if (tempX2 <= tempY2) {
                    paramsHome.x = WIDTH_SCREEN - viewHomeWidget.getWidth();
                    if (tempY1 > HEIGTH_SCREEN - statusBarHeight - (viewMenuFourRight.getHeight() / 2)) {
                        paramsHome.y = HEIGTH_SCREEN - statusBarHeight - (viewMenuFourRight.getHeight() / 2) + 2 - (viewHomeWidget.getHeight() / 2);
                    }
                    windowManager.updateViewLayout(mFloatingView, paramsHome);
                    if (viewMenuFourRight.getHeight() > 0) {
                        paramsMenu.y = paramsHome.y - (viewMenuFourRight.getHeight() / 2) + (viewHomeWidget.getHeight() / 2);
                    } else {
                        paramsMenu.y = paramsHome.y + 1 - (viewHomeWidget.getHeight() * 3 / 2);
                    }


                    paramsMenu.x = (paramsHome.x) + 1 - (viewHomeWidget.getWidth() * 3 / 2);
                    typeAddView = ADD_VIEW_MENU_FOUR_RIGHT;
                    addViewMenu();
                } else {
                    paramsHome.y = HEIGTH_SCREEN - statusBarHeight - viewHomeWidget.getHeight();
                    if (tempX1 > WIDTH_SCREEN - viewMenuFourBotton.getWidth() / 2) {
                        paramsHome.x = WIDTH_SCREEN - (viewMenuFourBotton.getWidth() / 2) + 2 - (viewHomeWidget.getWidth() / 2);
                        windowManager.updateViewLayout(mFloatingView, paramsHome);
                    }

                    if (viewMenuFourBotton.getWidth() > 0) {
                        paramsMenu.x = paramsHome.x - (viewMenuFourBotton.getWidth() / 2) + (viewHomeWidget.getWidth() / 2);
                    } else {
                        paramsMenu.x = paramsHome.x + 1 - (viewHomeWidget.getWidth() * 3 / 2);
                    }
                    paramsMenu.y = (paramsHome.y) + 1 - (viewHomeWidget.getHeight() * 3 / 2);
                    typeAddView = ADD_VIEW_MENU_FOUR_BOTTOM;
                    addViewMenu();
                }
            }
        }
        // setTouchWindowManager already ran inside addViewMenu; it runs again here after the final
        // position update.
        setTouchWindowManager();
    }

    @Override
    public void onTouchFinished(boolean isFinishingFloatingView, int x, int y) {
    }

    /**
     * Releases the manager's windows and then every overlay this class added itself.
     */
    private void destroyWidgets() {
        if (mFloatingViewManager != null) {
            mFloatingViewManager.removeAllViewToWindow();
            mFloatingViewManager = null;
        }
        clearAllView();
        createWidgeted = false;
    }

    /**
     * Each removal has its own catch, so a view that is not attached does not stop the rest from
     * being removed. With no preview, the NullPointerException from viewCamera is caught the same
     * way.
     */
    private void clearAllView() {
        stopThreadShow = true;
        try {
            windowManager.removeView(mFloatingView);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(viewMenuFourBotton);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(viewMenuFourRight);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(viewMenuFourTop);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(viewMenuFourLeft);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            windowManager.removeView(viewFrame);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            viewCamera.closeCamera();
            windowManager.removeView(viewCamera);
            viewCamera = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds a minimal-priority, ongoing service notification on the
     * default_floatingview_channel_id channel, stamped with the current time.
     */
    private static Notification createNotification(Context context) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context
                , context.getString(R.string.default_floatingview_channel_id));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_video_24dp);
        builder.setContentTitle(context.getString(R.string.chathead_content_title));
        builder.setContentText(context.getString(R.string.content_text));
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);

        return builder.build();
    }

    public void gotoMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required because the activity is started from a Service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * All four menus are updated, whichever one is attached, so the menu that opens next already
     * shows the right icons. Recording shows pause and stop, paused shows play and stop, and any
     * other status shows record and home.
     */
    private void changeButtonIconMenu() {
        Log.d(TAG, "changeButtonIconMenu: " + statusRecoder);
        if (statusRecoder == 150) {
            viewMenuFourLeft.btnRecord.setImageResource(R.drawable.ic_pause_24dp);
            viewMenuFourLeft.btnHome.setImageResource(R.drawable.ic_stop_24dp);

            viewMenuFourTop.btnRecord.setImageResource(R.drawable.ic_pause_24dp);
            viewMenuFourTop.btnHome.setImageResource(R.drawable.ic_stop_24dp);

            viewMenuFourRight.btnRecord.setImageResource(R.drawable.ic_pause_24dp);
            viewMenuFourRight.btnHome.setImageResource(R.drawable.ic_stop_24dp);

            viewMenuFourBotton.btnRecord.setImageResource(R.drawable.ic_pause_24dp);
            viewMenuFourBotton.btnHome.setImageResource(R.drawable.ic_stop_24dp);
        } else if (statusRecoder == 152) {
            viewMenuFourLeft.btnRecord.setImageResource(R.drawable.ic_play_24dp);
            viewMenuFourLeft.btnHome.setImageResource(R.drawable.ic_stop_24dp);

            viewMenuFourTop.btnRecord.setImageResource(R.drawable.ic_play_24dp);
            viewMenuFourTop.btnHome.setImageResource(R.drawable.ic_stop_24dp);

            viewMenuFourRight.btnRecord.setImageResource(R.drawable.ic_play_24dp);
            viewMenuFourRight.btnHome.setImageResource(R.drawable.ic_stop_24dp);

            viewMenuFourBotton.btnRecord.setImageResource(R.drawable.ic_play_24dp);
            viewMenuFourBotton.btnHome.setImageResource(R.drawable.ic_stop_24dp);
        } else {
            viewMenuFourLeft.btnRecord.setImageResource(R.drawable.ic_record_24dp);
            viewMenuFourLeft.btnHome.setImageResource(R.drawable.ic_home_24dp);

            viewMenuFourTop.btnRecord.setImageResource(R.drawable.ic_record_24dp);
            viewMenuFourTop.btnHome.setImageResource(R.drawable.ic_home_24dp);

            viewMenuFourRight.btnRecord.setImageResource(R.drawable.ic_record_24dp);
            viewMenuFourRight.btnHome.setImageResource(R.drawable.ic_home_24dp);

            viewMenuFourBotton.btnRecord.setImageResource(R.drawable.ic_record_24dp);
            viewMenuFourBotton.btnHome.setImageResource(R.drawable.ic_home_24dp);
        }
    }

    private void getSizeScreen() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        WIDTH_SCREEN = size.x;
        HEIGTH_SCREEN = size.y;
        // The preview limits come from the shorter side: max = shorter side - 150 and min = max /
        // 4. A 1080x2340 screen gives 930 and 232 (integer division).
        if (WIDTH_SCREEN < HEIGTH_SCREEN) {
            sizeViewCameraMax = WIDTH_SCREEN - 150;
            sizeViewCameraMin = sizeViewCameraMax / 4;
        } else {
            sizeViewCameraMax = HEIGTH_SCREEN - 150;
            sizeViewCameraMin = sizeViewCameraMax / 4;
        }

    }

    /**
     * Builds the idle shortcut notification with home, record, capture, camera and close buttons,
     * and starts the foreground service with it. It also creates a new smallViewNotifi, so
     * recording controls set earlier are lost until updateNotification runs again.
     */
    private void startForegroundService() {
        RemoteViews smallNotification = new RemoteViews(getPackageName(), R.layout.custom_notification_small);
        smallViewNotifi = new RemoteViews(getPackageName(), R.layout.custom_notification_recoder);

        Intent intentHome = new Intent(this, MainActivity.class);
        intentHome.setAction("left");
        intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        smallNotification.setOnClickPendingIntent(R.id.home_small_notification
                , PendingIntent.getActivity(this, 1002, intentHome, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));


        Intent intentRecord = new Intent(this, XrecorderMainService.class);
        intentRecord.setAction(ACTION_RECODER);
        smallNotification.setOnClickPendingIntent(R.id.recorder_small_notification,
                PendingIntent.getService(this, 10005, intentRecord, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent intentCapture = new Intent(this, XrecorderMainService.class);
        intentCapture.setAction(ACTION_CAPTURE);
        smallNotification.setOnClickPendingIntent(R.id.capture_small_notification,
                PendingIntent.getService(this, 1007, intentCapture, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent intentEye = new Intent(this, XrecorderMainService.class);
        intentEye.setAction(ACTION_EYE_VIEW);
        smallNotification.setOnClickPendingIntent(R.id.eye_small_notification,
                PendingIntent.getService(this, 1009, intentEye, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent intentClose = new Intent(this, XrecorderMainService.class);
        intentClose.setAction(ACTION_CLOSE);
        smallNotification.setOnClickPendingIntent(R.id.close_small_notification,
                PendingIntent.getService(this, 1011, intentClose, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1012, intentHome, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(XrecorderMainService.STR_ID_NOTIFI);
            if (channel == null) {
                channel = new NotificationChannel(XrecorderMainService.STR_ID_NOTIFI, XrecorderMainService.STR_ID_NOTIFI, NotificationManager.IMPORTANCE_DEFAULT);
                // These channel settings apply only when this method is the one that creates the
                // channel; an existing channel keeps the settings it was created with.
                channel.setVibrationPattern(new long[]{0});
                channel.enableVibration(true);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }
        }


        builder = new NotificationCompat.Builder(this, XrecorderMainService.STR_ID_NOTIFI)
                .setSmallIcon(R.drawable.ic_video_24dp).setAutoCancel(true)
                .setCustomContentView(smallNotification);
        builder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }
        Notification notification = builder.build();
        // As in updateNotification, assigning flags leaves FLAG_ONGOING_EVENT as the only flag.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy() {
        destroyWidgets();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every call restarts the 1500 ms countdown, so repeated touches keep pushing the fade back.
     */
    public void applyAlpha() {
        alphaHandler.removeCallbacks(alphaRunnable);
        alphaHandler.postDelayed(alphaRunnable, 1500);
    }

    /**
     * Stops any running fade animation and any pending fade. With skipRestore=false the button
     * also returns to full opacity and size at once.
     */
    public void clearAlpha(boolean skipRestore) {
        viewHomeWidget.clearAnimation();
        viewHomeWidget.animate().cancel();
        alphaHandler.removeCallbacks(alphaRunnable);
        if (!skipRestore) {
            setViewHomeWidgetShow();
        }

    }

    @Override
    public void onFinishFloatingView() {
        // stopSelf only requests the stop, so the overlays are removed here directly.
        stopSelf();
        clearAllView();
        createWidgeted = false;
    }


    private void initWidgets() {
        createWidgeted = true;
        // Every overlay view is created once here and reused for the lifetime of the service.
        // Later code only adds and removes these instances.
        BaseParams baseParams = new BaseParams();
        viewHomeWidget = new ViewHomeWidget(context);
        viewMenuFourBotton = new ViewMenuFourBotton(context);
        viewMenuFourRight = new ViewMenuFourRight(context);
        viewMenuFourTop = new ViewMenuFourTop(context);
        viewMenuFourLeft = new ViewMenuFourLeft(context);

        viewCountTime = new ViewCountTime(context);

        viewFrame = new ViewFrame(context);
        viewFrame.setWeightSum(1);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        mFloatingView = new XrecorderFloatingView(this);
        // A touch-down restores the full-size button and a touch-up starts the fade countdown.
        // Dragging while a menu is open closes the menu without a fade.
        mFloatingView.setOnMyTouchListener(new XrecorderFloatingView.OnMyTouchListener() {
            @Override
            public void onTouchDown() {
                clearAlpha(false);
            }

            @Override
            public void onTouchUp() {
                applyAlpha();
            }

            @Override
            public void onMove() {
                if (typeShowWidget == TYPE_SHOW_WIDGET_MENU) {
                    removeViewMenu(true);
                    typeShowWidget = TYPE_SHOW_WIDGET_SHOW;
                }
            }
        });
        mFloatingView.addView(viewHomeWidget);
        viewHomeWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click toggles the menu. With the menu closed, it opens it; in the count-time
                // state the menu opens with the timer text in place of the icon.
                if (typeShowWidget == TYPE_SHOW_WIDGET_MENU) {
                    removeViewMenu(false);
                    typeShowWidget = TYPE_SHOW_WIDGET_SHOW;

                } else if (typeShowWidget == TYPE_SHOW_COUNT_TIME) {
                    checkShowMenuWidget(true);
                    setTouchWindowManager();

                } else {
                    checkShowMenuWidget(false);
                    setTouchWindowManager();

                }
            }
        });
        mFloatingViewManager = new XrecorderFloatingViewManager(this, this);

        mFloatingViewManager.setFixedTrashIconImage(R.drawable.ic_trash_fixed);
        mFloatingViewManager.setActionTrashIconImage(R.drawable.ic_trash_action);

        final XrecorderFloatingViewManager.Options options = new XrecorderFloatingViewManager.Options();
        // Dp values become pixels through the display density; at density 3, the 48 dp button is
        // 144 px and the 12 dp margin is 36 px.
        options.overMargin = (int) (FLOATING_VIEW_MARGIN_DP * metrics.density);
        options.floatingViewHeight =  (int) (FLOATING_VIEW_SIZE_DP * metrics.density);
        options.floatingViewWidth =  (int) (FLOATING_VIEW_SIZE_DP * metrics.density);

        mFloatingViewManager.addViewToWindow(mFloatingView, options);


        getSizeScreen();

        viewHomeWidget.tvTimeValue.setVisibility(View.GONE);
        // paramsHome is the same params object the floating view uses, not a copy, so all later
        // changes to x and y act on the button's window.
        paramsHome = mFloatingView.getWindowLayoutParams();
        Log.d(TAG, "initWidgets " + paramsHome.x + " " + paramsHome.y);


        paramsMenu = baseParams.create();
        paramsFrame = baseParams.create();
        paramViewCamera = baseParams.create();

        paramsFrame.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        paramsFrame.width = WindowManager.LayoutParams.MATCH_PARENT;
        paramsFrame.height = WindowManager.LayoutParams.MATCH_PARENT;
        paramsFrame.x = 0;
        paramsFrame.y = 0;

        paramViewCamera.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        // The warm-up attach below places the menus at -100,-100.
        paramsMenu.x = -100;
        paramsMenu.y = -100;

        // Measuring with 0,0 (unspecified) gives the home widget a size before its first layout
        // pass.
        viewHomeWidget.measure(0, 0);
        viewHomeWidget.getMeasuredHeight();
        viewHomeWidget.viewShow.setVisibility(View.VISIBLE);


        // Attach and detach the menus once so that they get measured
        try {
            windowManager.addView(viewMenuFourLeft, paramsMenu);
            windowManager.addView(viewMenuFourTop, paramsMenu);
            windowManager.addView(viewMenuFourRight, paramsMenu);
            windowManager.addView(viewMenuFourBotton, paramsMenu);
            // After this, each menu has a non-zero size the first time checkShowMenuWidget centres
            // one. An exception stops the sequence part-way, leaving later views unmeasured.
            windowManager.addView(viewFrame, paramsFrame);
            windowManager.removeView(viewMenuFourLeft);
            windowManager.removeView(viewMenuFourTop);
            windowManager.removeView(viewMenuFourRight);
            windowManager.removeView(viewMenuFourBotton);
            windowManager.removeView(viewFrame);
            windowManager.updateViewLayout(mFloatingView, paramsHome);

        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalArgumentException ignored) {

        }
        // The width is read in a posted task because the icon has no width until layout has run.
        viewHomeWidget.viewShow.post(new Runnable() {
            @Override
            public void run() {
                sizeViewHome = viewHomeWidget.viewShow.getWidth();
            }
        });

        typeShowWidget = TYPE_SHOW_WIDGET_SHOW;
        setTouchWindowManager();
        timeOnTouch = System.currentTimeMillis();
    }

    /**
     * Updates the button's window about once per millisecond from the main looper until isStopMove
     * is set, whichever edge the location argument names.
     */
    private void moveParams(final int location) {
        move = new Thread() {

            @Override
            public void run() {
                super.run();
                while (true) {
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (isStopMove) {
                        break;
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                windowManager.updateViewLayout(mFloatingView, paramsHome);

                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        };
        move.start();
    }

    /**
     * Returns the screen edge the button is closest to, from its distances to all four edges.
     * Example: on a 1080x2000 screen, x=100 and y=900 give 100 to the left, 980 to the right, 900
     * to the top and 1100 to the bottom, so MOVE_TO_LEFT. In the top-left case a tie picks
     * MOVE_TO_TOP.
     */
    private int checkLocationParam() {
        float tempX1 = paramsHome.x;
        float tempY1 = paramsHome.y;
        float tempX2 = WIDTH_SCREEN - paramsHome.x;
        float tempY2 = HEIGTH_SCREEN - paramsHome.y;
        if (tempX1 <= tempX2) {
            if (tempY1 <= tempY2) {
                if (tempX1 < tempY1) {
                    return MOVE_TO_LEFT;
                } else {
                    return MOVE_TO_TOP;
                }
            } else {
                if (tempY2 <= tempX1) {
                    return MOVE_TO_BOTTON;
                } else {
                    return MOVE_TO_LEFT;
                }
            }
        } else {
            if (tempY1 <= tempY2) {
                if (tempY1 <= tempX2) {
                    return MOVE_TO_TOP;
                } else {
                    return MOVE_TO_RIGHT;
                }
            } else {
                if (tempY2 <= tempX2) {
                    return MOVE_TO_BOTTON;
                } else {
                    return MOVE_TO_RIGHT;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkClickViewMenu(EventAction eventAction) {
        if (eventAction == null){
            return;
        }
        // Any menu action first closes the menu and schedules the fade.
        removeViewMenu(false);
        switch (eventAction.actionValue) {
            case "action_home":
                // The home button doubles as stop while recording or paused, matching the stop
                // icon changeButtonIconMenu shows in those states.
                if (statusRecoder == 150 || statusRecoder == 152) {
                    stopRecorder();
                } else {
                    gotoMainActivity();
                }
                break;
            case "action_capture":
                // The capture goes through startService, so it takes the ACTION_CAPTURE path with
                // its 650 ms delay and its restoring of the recording notification.
                Intent intent = new Intent(this, XrecorderMainService.class);
                intent.setAction(XrecorderMainService.ACTION_CAPTURE);
                startService(intent);
                break;
            case "action_eye":
                if (requestPermission()) {
                    if (viewCamera == null) {
                        viewCamera = new ViewCamera(context);
                        // Unlike the notification path, this one reads the screen size again
                        // before placing the preview.
                        getSizeScreen();
                        paramViewCamera.x = VIEW_CAMERA_PADDING;
                        paramViewCamera.y = HEIGTH_SCREEN - (int) getResources().getDimension(R.dimen._100sdp) - VIEW_CAMERA_PADDING - statusBarHeight;
                        paramViewCamera.gravity = Gravity.BOTTOM | Gravity.LEFT;
                        windowManager.addView(viewCamera, paramViewCamera);
                        setTouchWindowManager();
                    } else {
                        viewCamera.closeCamera();
                        windowManager.removeView(viewCamera);
                        viewCamera = null;
                        setTouchWindowManager();
                    }
                }
                break;
            case "action_record":
                // The record button cycles the state. Recording pauses; paused resumes with a new
                // segment and the notification changes back to the pause button (on M and above);
                // idle starts a fresh recording.
                if (statusRecoder == 150) {
                    pauseRecorder();
                    changeButtonIconMenu();
                } else if (statusRecoder == 152) {
                    statusRecoder = 150;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        updateNotification(false);
                    }
                    changeButtonIconMenu();
                    startRecorder(true);
                } else {
                    startRecorder(false);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Below M it returns true at once. Otherwise it gathers the missing permissions: audio only
     * when "setting_audio_record" is on, media read permissions on 13 and above (all three added
     * when images is missing), write storage below that, and camera always.
     */
    public boolean requestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        ArrayList<String> lstPermission = new ArrayList<>();
        if (sharedPreferenceUtils.getBoolean("setting_audio_record")) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                lstPermission.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                lstPermission.add(Manifest.permission.READ_MEDIA_IMAGES);
                lstPermission.add(Manifest.permission.READ_MEDIA_VIDEO);
                lstPermission.add(Manifest.permission.READ_MEDIA_AUDIO);
            }
        }else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lstPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            lstPermission.add(Manifest.permission.CAMERA);
        }
        if (lstPermission.isEmpty()) {
            return true;
        } else {
            // The list travels as a sticky event, so the RequestPermission activity gets it after
            // it starts and registers. The method returns false, and the caller skips its action
            // this time.
            EventBus.getDefault().postSticky(new EventPermissionToActivity(ISuccessRequestPermission.LOCATION_RECORDER, lstPermission, null));

            Intent intent = new Intent(context, RequestPermission.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.d("##", "starActivity: ActivityRequestPermission EventPermissionToActivity");
        }
        return false;
    }

    /**
     * HandlingCapture shared or deleted the screenshot of the popup notification: the popup goes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkRemovePopupNotification(EventRemovePopupNotification event) {
        if (notificationManager != null) {
            notificationManager.cancel(ID_POPUP_NOTIFI);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkCloseViewCamera(EventCloseViewCamera eventCloseViewCamera) {
        if (eventCloseViewCamera == null || !eventCloseViewCamera.isClose()) {
            return;
        }
        if (viewCamera != null) {
            viewCamera.closeCamera();
            windowManager.removeView(viewCamera);
            viewCamera = null;
            setTouchWindowManager();
        }
    }

    /**
     * This reacts only to merges of recording segments. The list is cleared whether or not the
     * merge succeeded; the segment files are deleted only once they are merged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkMergeVideo(EventSuccessMergeVideo eventSuccessMergeVideo) {
        if (eventSuccessMergeVideo != null && eventSuccessMergeVideo.getTypeTranfer() == EventSuccessMergeVideo.TYPE_MERGE_RECODER) {
            Log.d(TAG, "checkMergeVideo " + eventSuccessMergeVideo.getTypeTranfer());
            if (eventSuccessMergeVideo.isSuccess()) {
                // The VM policy is replaced by one that detects nothing, for the whole process,
                // before the segment files are deleted.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                BaseAction.deleteBA(context, null, lstFilePath);
            }
            lstFilePath.clear();
            if (eventSuccessMergeVideo.isSuccess()) {
                showDialogPreview(eventSuccessMergeVideo.getPathFile());
                EventBus.getDefault().post(new EventReloadFile(true, 1301));
            } else {
                Toast.makeText(context, getString(R.string.merge_error), Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * The event is sticky, and it is removed at the end, so it is not delivered again the next
     * time this service registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void checkChangeStatusRecorder(EventStatusRecorder eventStatusRecorder) {
        if (eventStatusRecorder == null) {
            return;
        }
        switch (eventStatusRecorder.getStatus()) {
            case RecorderService.TYPE_WAIT:
                isRecoder = false;
                break;
            case RecorderService.TYPE_RUN:
                removeViewMenu(false);
                // A resume after a pause starts at once, with no countdown. The timer thread from
                // the first start is still running, because it only ends when the status becomes
                // 151.
                if (eventStatusRecorder.isPause()) {
                    startNotCountDown();
                } else {
                    String countdownSetting = sharedPreferenceUtils.getString("setting_countdown");
                    // A countdown setting such as "3s" runs a 3-second countdown. A setting
                    // without "s" starts at once and starts a new timer thread.
                    if (countdownSetting.contains("s")) {
                        Log.d(TAG, "checkChangeStatusRecorder: contains s");
                        try {
                            windowManager.removeView(mFloatingView);
                            windowManager.addView(viewCountTime, paramsFrame);
                        } catch (IllegalArgumentException | IllegalStateException ignored) {

                        }
                        // A one-element array, so the anonymous runnables can read the changing
                        // count. The text before the first "s" must be an integer; otherwise
                        // parseInt throws NumberFormatException out of this handler.
                        final int[] secondsLeft = {Integer.parseInt(countdownSetting.split("s")[0])};
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // Each second shows the number for 700 ms, then hides it for 300
                                // ms. With "3s" that is 3, 2, 1, about 3 s in all, before the
                                // recording starts.
                                while (secondsLeft[0] > 0) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            viewCountTime.setVisibility(View.VISIBLE);
                                            viewCountTime.setCountTime(secondsLeft[0]);
                                        }
                                    });
                                    try {
                                        sleep(700);
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                viewCountTime.setCountTime(secondsLeft[0] - 1);
                                                viewCountTime.setVisibility(View.GONE);
                                            }
                                        });

                                        sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    secondsLeft[0]--;
                                }
                                // Recording is signalled from the worker thread. The view changes
                                // that follow are posted to the main looper, either hiding every
                                // overlay or putting the button back with the running timer.
                                EventBus.getDefault().post(new EventStartRecorder(true));
                                startShake();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sharedPreferenceUtils.getBoolean("setting_hide_window")) {
                                            clearAllView();
                                            statusRecoder = 150;
                                            changeButtonIconMenu();
                                            updateNotification(false);

                                        } else {
                                            setViewHomeWidgetShow();
                                            try {
                                                windowManager.removeView(viewCountTime);
                                                windowManager.addView(mFloatingView, paramsHome);
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }

                                            viewHomeWidget.tvTimeValue.setVisibility(View.VISIBLE);
                                            viewHomeWidget.viewShow.setVisibility(View.GONE);
                                            statusRecoder = 150;

                                            typeShowWidget = TYPE_SHOW_COUNT_TIME;
                                            Log.d(TAG, "changeButtonIconMenu: ");
                                            runThreadCountTime();
                                            updateNotification(false);
                                            changeButtonIconMenu();
                                            setTouchWindowManager();
                                            setViewHomeWidgetHide();
                                        }

                                    }
                                });

                            }
                        }.start();
                    }
                    else {
                        startNotCountDown();
                        runThreadCountTime();
                    }


                }

                break;
            case RecorderService.TYPE_STOP:
                stopShake();
                // With no paused segments, the single file is previewed and scanned. Otherwise, if
                // isRecoder is set, the current file is appended and all segments are merged.
                // Without isRecoder, two or more segments are merged, and a single saved segment
                // is previewed on its own, with the list cleared.
                if (lstFilePath.size() < 1) {
                    showDialogPreview(RecorderScreen.filePath);
                    Log.d("##", "STATUS_STOP " + RecorderScreen.filePath);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(RecorderScreen.filePath))));
                    EventBus.getDefault().post(new EventReloadFile(true, 1301));
                } else {
                    if (isRecoder) {
                        lstFilePath.add(RecorderScreen.filePath);
                        new MergeVideo(context, true, 161).execute(lstFilePath);
                    } else if (lstFilePath.size() > 1) {
                        new MergeVideo(context, true, 161).execute(lstFilePath);
                    } else {
                        showDialogPreview(lstFilePath.get(0));
                        lstFilePath.clear();
                        Log.d(TAG, "check Change Status Recorder");
                        EventBus.getDefault().post(new EventReloadFile(true, 1301));
                    }
                }
                // The button may still be attached; the exception from adding it again is caught
                // and logged.
                try {
                    windowManager.addView(mFloatingView, paramsHome);

                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                viewHomeWidget.tvTimeValue.setVisibility(View.GONE);
                viewHomeWidget.viewShow.setVisibility(View.VISIBLE);
                setViewHomeWidgetShow();
                Log.d(TAG, "check Change Status Recorder: 1");

                typeShowWidget = TYPE_SHOW_WIDGET_SHOW;
                statusRecoder = 151;
                changeButtonIconMenu();
                // The notification returns to the idle shortcut layout for the next recording.
                startForegroundService();
                setTouchWindowManager();

                isRecoder = false;

                break;
            default:
                break;
        }
        EventBus.getDefault().removeStickyEvent(eventStatusRecorder);
    }


    /**
     * With shake-to-stop on, a shake stops the recording. The listener replaces the one before it.
     */
    private void startShake() {
        final boolean isShakeClose = sharedPreferenceUtils.getBoolean("setting_shake_close");
        if (isShakeClose) {
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            stopShake();
            shake = new Shake(new Shake.ShakeListener() {
                @Override
                public void hearShake() {
                    // isShakeClose is read once, when the listener is created; a shake only stops
                    // a recording that is still running.
                    if (RecorderScreen.recording && isShakeClose) {
                        stopRecorder();
                        BaseAction.playVibrator(context);
                    }
                }
            });
            shake.start(sensorManager);
        }
    }

    private void stopShake() {
        if (shake != null) {
            shake.stop();
            shake = null;
        }
    }

    private void showDialogPreview(String filePath) {
        new PreviewDialog(this, filePath);
    }

    /**
     * Counts elapsed recording time on a worker thread until statusRecoder becomes 151. Each pass
     * posts the current text. While recording, it sleeps 1000 ms and adds a second. While paused,
     * it blanks the text for 400 ms, shows it for 600 ms and does not count.
     */
    private void runThreadCountTime() {
        final int[] elapsedSeconds = {0};
        new Thread() {
            @Override
            public void run() {
                super.run();

                while (statusRecoder != 151) {
                    final String timeText = AppUtils.changeCountTimeToString(elapsedSeconds[0]);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            viewHomeWidget.tvTimeValue.setText(timeText);
                            viewHomeWidget.viewShow.setVisibility(View.GONE);
                            viewHomeWidget.tvTimeValue.setVisibility(View.VISIBLE);
                        }
                    });

                    try {
                        // While paused the time blinks and does not advance
                        if (statusRecoder == 152) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    viewHomeWidget.tvTimeValue.setText("");

                                }
                            });
                            sleep(400);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    viewHomeWidget.tvTimeValue.setText(timeText);
                                }
                            });
                            sleep(600);
                        } else {
                            sleep(1000);
                            elapsedSeconds[0]++;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }


    /**
     * Restores the idle button and icons, puts the idle notification back on M and above, and
     * posts a sticky stop event with pause=false. Merging and preview then happen on TYPE_STOP in
     * checkChangeStatusRecorder.
     */
    private void stopRecorder() {
        try {
            windowManager.addView(mFloatingView, paramsHome);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        viewHomeWidget.tvTimeValue.setVisibility(View.GONE);
        viewHomeWidget.viewShow.setVisibility(View.VISIBLE);
        setViewHomeWidgetShow();

        typeShowWidget = TYPE_SHOW_WIDGET_SHOW;
        statusRecoder = 151;
        changeButtonIconMenu();
        setTouchWindowManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            startForegroundService();

        }
        EventBus.getDefault().postSticky(new EventStopRecorder(statusRecoder, false));
    }

    /**
     * Starts recording with no countdown. With "setting_hide_window" on, every overlay is removed
     * for the whole recording. Otherwise the button shows the timer text. Both paths set status
     * 150, update the notification on M and above, start the shake listener and set isRecoder.
     */
    private void startNotCountDown() {
        EventBus.getDefault().post(new EventStartRecorder(true));
        if (sharedPreferenceUtils.getBoolean("setting_hide_window")) {
            clearAllView();
            statusRecoder = 150;
            changeButtonIconMenu();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                updateNotification(false);
            }

        } else {
            try {
                windowManager.addView(mFloatingView, paramsHome);

            } catch (Exception ignored) {

            }
            viewHomeWidget.tvTimeValue.setVisibility(View.VISIBLE);
            viewHomeWidget.viewShow.setVisibility(View.GONE);
            setViewHomeWidgetShow();

            statusRecoder = 150;
            typeShowWidget = TYPE_SHOW_COUNT_TIME;
            Log.d(TAG, "startNotCountDown");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                updateNotification(false);
            }
            changeButtonIconMenu();
            setTouchWindowManager();
        }
        startShake();
        isRecoder = true;
    }

    /**
     * Full opacity and size with no over-margin, so the full-size button stays inside the screen.
     * refreshLimitRect recomputes the area the button may move in.
     */
    private void setViewHomeWidgetShow() {
        Log.d("@@", "setViewHomeWidgetShow");
        viewHomeWidget.setAlpha(1);
        viewHomeWidget.setScaleX(1);
        viewHomeWidget.setScaleY(1);
        mFloatingView.setOverMargin(AppUtils.convertDpToPixel(this, 0));
        mFloatingView.refreshLimitRect();
    }

    /**
     * Fades and shrinks the button, then, when the animation ends, sets a 12 dp over-margin and
     * moves the button to the edge nearest its current position.
     */
    private void setViewHomeWidgetHide() {
        viewHomeWidget.animate().alpha(ALPHA_HIDE).scaleX(SCALE_HIDE).scaleY(SCALE_HIDE).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mFloatingView.setOverMargin(AppUtils.convertDpToPixel(XrecorderMainService.this, FLOATING_VIEW_MARGIN_DP));
                mFloatingView.refreshLimitRect();
                mFloatingView.moveToEdge(paramsHome.x, paramsHome.y, true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();

    }
}
