/*
 * Started service that handles one share or delete request per start command, taking the target
 * from the intent's data URI. Share wraps the URI text in a one-element list, hands it to
 * BaseAction.shareBA and stops at once. Delete passes the list to BaseAction.deleteBA with a
 * callback that shows a result toast and only then stops the service. Whenever the intent carries
 * any action, an EventRemovePopupNotification(true) is posted on the default EventBus afterwards.
 * Binding is refused, so the service can only be started.
 */
package com.video.recorder.screenrecorder.Model;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.video.recorder.screenrecorder.Floatingview.BaseAction;
import com.video.recorder.screenrecorder.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class HandlingCapture extends Service {
    public static final String ACTION_SHARE = "share_image";
    public static final String ACTION_DELETE = "delete_image";
    Context context;
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of the sticky service by the system brings no intent, and so no action.
        String action = intent != null ? intent.getAction() : null;
        Log.d("##", "onStartCommand: "+action);
        // Stored in the field because the delete callback reads it later, after this method has
        // returned.
        context = getApplicationContext();
        if(action != null) {
            if (action.equals(ACTION_SHARE)) {
                ArrayList<String> lstPath = new ArrayList<>();
                Uri uri = intent.getData();
                if (uri != null) {
                    lstPath.add(uri.toString());
                    Log.d("##", "onStartCommand: " + lstPath.get(0));
                    // An empty VmPolicy turns off every VM-wide StrictMode check for the whole
                    // process, not only for this share call.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    BaseAction.shareBA(context, 101, lstPath, true);
                    stopSelf();
                }
            }
            // A separate if rather than else-if; the two action strings differ, so at most one
            // branch runs.
            if (action.equals(ACTION_DELETE)) {
                ArrayList<String> lstPath = new ArrayList<>();
                if (intent.getData() != null) {
                    lstPath.add(intent.getDataString());
                    DeleteMediaSuccess deleteMedia = new DeleteMediaSuccess() {
                        @Override
                        public void deleteSuccess(boolean isSuccess, int countDeleted, ArrayList<String> pathList) {
                            // Posting to the main looper makes the toast and stopSelf run on the
                            // main thread, whatever thread deleteBA calls back on.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isSuccess) {
                                        Toast.makeText(context, getString(R.string.delete_success_multi, countDeleted), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, getString(R.string.delete_failed, countDeleted), Toast.LENGTH_SHORT).show();
                                    }
                                    stopSelf();
                                }
                            });
                        }
                    };
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    BaseAction.deleteBA(context, deleteMedia, lstPath);
                }
            }
            // Posted for any non-null action, including an unknown action or one that carries no
            // data.
            EventBus.getDefault().post(new EventRemovePopupNotification(true));
        }
        return super.onStartCommand( intent,  flags,  startId);
    }
    public static void showNotifiSuccess(Context content, String content1) {

    }
}
