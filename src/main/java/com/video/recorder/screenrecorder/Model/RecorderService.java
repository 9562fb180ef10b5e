/*
 * Started service that drives one RecorderScreen, kept in a static field so it outlives any single
 * service instance. Each start command starts recording on the existing recorder or on a new one,
 * passing true only when the action is "True". The rest comes through EventBus, registered in
 * onCreate and unregistered in onDestroy. A sticky EventStopRecorder stops and drops the recorder,
 * EventStartRecorder calls run, EventCaptureWhenRecoder forwards a capture request, and
 * EventStopForeground leaves the foreground state.
 */
package com.video.recorder.screenrecorder.Model;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecorderService extends Service {
    private static final String STRID_NOTIFI_RECODER = "Notification";
    private static final int ID_NOTIFI_RECODER = 10;
    public static final int TYPE_RUN = 0xa0;
    /**
     * TYPE_STOP (0xa1) is posted below in EventStatusRecorder and compared by MergeVideo to choose
     * its event kind.
     */
    public static final int TYPE_STOP = 0xa1;
    public static final int TYPE_WAIT = 0xa2;
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_STOP = "action_stop";
    boolean isResume = false;
    /**
     * Null means no recorder; stopRecorder clears it so the next start command builds a fresh one.
     */
    static RecorderScreen recorderScreen;
    Context context;

    NotificationCompat.Builder builder;
    RemoteViews smallViewNotifi;
    boolean notifiIsShow = false;
    NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering delivers any pending sticky EventStopRecorder to checkstopRecorder straight
        // away.
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        Log.d("##", "ServiceRecorder: onStartCommand");
        // Example: a null intent or an action such as "False" both reach startRecord(false); only
        // "True" gives startRecord(true).
        if (intent == null) {
            if (recorderScreen != null) recorderScreen.startRecord(false);
            else {
                recorderScreen = new RecorderScreen(context);
                recorderScreen.startRecord(false);
            }
        } else if (intent.getAction().equals("True")) {
            if (recorderScreen != null) recorderScreen.startRecord(true);
            else {
                recorderScreen = new RecorderScreen(context);
                recorderScreen.startRecord(true);
            }
        } else {
            if (recorderScreen != null) recorderScreen.startRecord(false);
            else {
                recorderScreen = new RecorderScreen(context);
                recorderScreen.startRecord(false);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does nothing below Lollipop. Otherwise it stops only while the static
     * RecorderScreen.recording flag is set, yet drops the reference either way.
     */
    private void stopRecorder(boolean isStop) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("##", "stopRecorder: ");
            if (RecorderScreen.recording) recorderScreen.stopRecord(isStop);
            recorderScreen = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkStopFore(EventStopForeground event) {
        // stopForeground(true) also removes the foreground notification; the service keeps
        // running.
        if (event != null) stopForeground(true);
    }

    /**
     * Sticky, so a stop posted before the service registered still arrives. With a recorder, type
     * 152 stops with true and 151 with false, and only those two remove the sticky event. With
     * none, 150 clears isResume, 151 posts a sticky stopped status, and every type is removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void checkstopRecorder(EventStopRecorder stopRecorder) {
        Log.d("##", "checkstopRecorder: 0000000000000");
        if (stopRecorder != null) {
            if (recorderScreen != null) {
                switch (stopRecorder.getType()) {
                    case 152:
                        stopRecorder(true);
                        EventBus.getDefault().removeStickyEvent(stopRecorder);
                        break;
                    case 151:
                        stopRecorder(false);
                        EventBus.getDefault().removeStickyEvent(stopRecorder);
                        break;
                }
            } else {
                if (stopRecorder.getType() == 150)
                    isResume = false;
                if (stopRecorder.getType() == 151)
                    EventBus.getDefault().postSticky(new EventStatusRecorder(TYPE_STOP, false));
                EventBus.getDefault().removeStickyEvent(stopRecorder);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkStartRecorder(EventStartRecorder event) {
        if (event != null) {
            // Expects a recorder to exist already, so a start command must have come first.
            if (event.isStart() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                recorderScreen.run();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkClickCapture(EventCaptureWhenRecoder event) {
        Log.d("##", "checkClickCapture: ");
        if (event != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Passes the event's SaveImageSuccess callback straight to the recorder; the same
                // precondition as checkStartRecorder holds.
                recorderScreen.captureImage(event.getSaveImageSuccess());
            }
        }
    }




}
