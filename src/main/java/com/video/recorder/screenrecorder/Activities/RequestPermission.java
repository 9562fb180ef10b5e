/*
 * Handles permission and screen-capture requests that arrive as sticky EventBus events and reports
 * each outcome through the callback object carried in the event. It registers with EventBus in
 * onStart and unregisters in onStop. Because the events are sticky, one posted before the activity
 * started is still delivered on registration, and each handler removes its event afterwards.
 * Results come back through requestSuccess, the BaseActivity.SuccessPermission hook set in
 * onCreate. That method passes the outcome and the stored location to the stored callback and then
 * finishes the activity.
 */
package com.video.recorder.screenrecorder.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.video.recorder.screenrecorder.Floatingview.AppUtils;
import com.video.recorder.screenrecorder.Floatingview.XrecorderMainService;
import com.video.recorder.screenrecorder.Model.EventPermissionToActivity;
import com.video.recorder.screenrecorder.Model.EventRequestCaptureScreen;
import com.video.recorder.screenrecorder.Model.IResnpondCapture;
import com.video.recorder.screenrecorder.Model.ISuccessRequestPermission;
import com.video.recorder.screenrecorder.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequestPermission extends BaseActivity implements BaseActivity.SuccessPermission {

    ArrayList<String> lstPermission;
    ISuccessRequestPermission iSucessRequestPermission;
    /**
     * Tag supplied by the caller and echoed back unchanged in each callback; both request kinds
     * write it, so the most recent event's value is used.
     */
    int location;
    private static final int REQUEST_CODE_PERMISSION = 140;
    private static final int REQUEST_CODE_CAPTURE_SCREEN = 141;
    Intent intentCapture;
    IResnpondCapture iRespondCapture;


    @Override
    public void onStart() {
        super.onStart();
        // Registering here delivers pending sticky events at once, on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void init() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sends BaseActivity's result handling to requestSuccess in this class.
        setSuccessPermission(this);
        android.util.Log.d("##", "ActivityRequestPermission onCreate");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void checkRequestPermission(EventPermissionToActivity eventPermissionToActivity) {
        // The callback, location and list are stored before showDialogAllPermission runs, because
        // requestSuccess reads them later. Removing the sticky event stops an onStop/onStart cycle
        // from delivering it again.
        if (eventPermissionToActivity != null) {
            iSucessRequestPermission = eventPermissionToActivity.getIsSuccessRequestPermission();
            location = eventPermissionToActivity.getLocationRequest();
            lstPermission = eventPermissionToActivity.getPermission();
            showDialogAllPermission();
            EventBus.getDefault().removeStickyEvent(eventPermissionToActivity);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void checkRequestCanCapture(EventRequestCaptureScreen eventRequestCaptureScreen) {
        android.util.Log.d("##", "checkRequestCanCapture");
        if (eventRequestCaptureScreen != null) {
            iRespondCapture = eventRequestCaptureScreen.getiResnpondCapture();
            location = eventRequestCaptureScreen.getLocation();
            intentCapture = eventRequestCaptureScreen.getIntent();
            android.util.Log.d("##", "checkRequestCanCapture " + (intentCapture != null));
            // Passes the capture intent to BaseActivity's showRequestCapture, then removes the
            // event the same way.
            showRequestCapture(null, intentCapture, false);
            EventBus.getDefault().removeStickyEvent(eventRequestCaptureScreen);
        }
    }

    private void requestPermission() {
        if (lstPermission == null) {
            Log.d("fasfasfsa", "requestPermission: ");
        } else {
            // Runs only above API 23; it copies the list into the array that requestPermissions
            // needs, with request code 140.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                String[] permissions = new String[lstPermission.size()];
                for (int i = 0; i < lstPermission.size(); i++) {
                    permissions[i] = lstPermission.get(i);
                }
                requestPermissions(permissions, REQUEST_CODE_PERMISSION);
            }
        }


    }

    /**
     * Starts the capture intent for a result under code 141, but only when an event supplied one.
     */
    private void showCanCapture() {
        if (intentCapture != null) {
            android.util.Log.d("##", "checkRequestCanCapture: 0000000");
            startActivityForResult(intentCapture, REQUEST_CODE_CAPTURE_SCREEN);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void requestSuccess(int requestCode, boolean success, Intent data) {
        android.util.Log.d("##", "requestSuccess " + requestCode + " " + success);
        // The permission and capture checks are two separate ifs, and both request codes come from
        // BaseActivity.
        if (requestCode == REQUEST_ALL_PERMISSION) {
            // On a failed request the callback gets false. Either way, the floating menu service
            // starts if overlay permission is held; otherwise the overlay settings screen for this
            // package opens.
            if (!success) {
                if (AppUtils.checkOverlayPermission(this)) {
                    ContextCompat.startForegroundService(this, new Intent(this, XrecorderMainService.class).setAction("action_show_menu"));
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(getString(R.string.packaged, getPackageName()))), 123);
                }
                android.util.Log.d("##", "requestSuccess: false");
                if (iSucessRequestPermission != null) {
                    iSucessRequestPermission.onSuccess(false, location);
                }
                finish();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Each requested permission is checked again, so the callback gets true only
                    // when every entry is granted; with one of three denied it gets false.
                    boolean allGranted = true;
                    for (String permission : lstPermission) {
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                        }
                    }
                    android.util.Log.d("##", "requestSuccess: 80");
                    if (iSucessRequestPermission != null) {
                        iSucessRequestPermission.onSuccess(allGranted, location);
                    }
                    if (AppUtils.checkOverlayPermission(this)) {
                        ContextCompat.startForegroundService(this, new Intent(this, XrecorderMainService.class).setAction("action_show_menu"));
                    } else {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(getString(R.string.packaged, getPackageName()))), 123);
                    }
                    finish();
                }
            }
        }
        if (requestCode == REQUEST_CAPTURE_SCREEN) {
            android.util.Log.d("##", "requestSuccess: TYPE_CAPTURE_SCREEN");
            // With no capture callback to notify, the activity just finishes.
            if (iRespondCapture == null) {
                finish();
                return;
            }
            // The success flag and result data go straight to the callback along with the stored
            // location.
            if (success) {
                iRespondCapture.onRespontCapture(true, location, data);

            } else {
                iRespondCapture.onRespontCapture(false, location, data);

            }
            finish();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        android.util.Log.d("##", "ActivityRequestPermission onDestroy");
    }
}
