package com.video.recorder.screenrecorder.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.video.recorder.screenrecorder.Floatingview.AppUtils;
import com.video.recorder.screenrecorder.R;

import java.io.IOException;

/**
 * Base of the app's activities: asks for the overlay permission, the runtime permissions and the
 * screen capture grant, and hands each answer to the SuccessPermission listener as 81, 80 and 82.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    public interface SuccessPermission {
        void requestSuccess(int typeRequest, boolean success, Intent data);
    }

    public static final int REQUEST_ALL_PERMISSION = 80;
    public static final int REQUEST_DRAW_PERMISSION = 81;
    public static final int REQUEST_CAPTURE_SCREEN = 82;

    private SuccessPermission successPermission;
    public int indexRequestPermission = -10;

    public abstract void init() throws IOException;

    public void setSuccessPermission(SuccessPermission successPermission) {
        this.successPermission = successPermission;
    }

    /**
     * Explains why the overlay permission is needed, then opens its settings screen; whether it was
     * granted is reported as 81 on return.
     */
    public void showDialogDrawPermission() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.notification)
                .setMessage(R.string.draw_permission_message)
                .setCancelable(false)
                .setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse(getString(R.string.packaged, getPackageName()))), REQUEST_DRAW_PERMISSION);
                    }
                })
                .show();
    }

    /**
     * Asks for every runtime permission the app needs; whether all were granted is reported as 80.
     */
    public void showDialogAllPermission() {
        ActivityCompat.requestPermissions(this, allPermissions(), REQUEST_ALL_PERMISSION);
    }

    public boolean checkAllPermission() {
        for (String permission : allPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Audio, the storage or media permissions of this Android version, and the camera.
     */
    private static String[] allPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.CAMERA};
        }
        return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    }

    /**
     * Whether the saved videos may be read: READ_MEDIA_VIDEO from API 33, READ_EXTERNAL_STORAGE
     * before.
     */
    public static boolean checkReadStoragePermission(Context context) {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user to allow screen capture, with the given intent or else one made by the
     * manager; the answer and its grant data are reported as 82.
     */
    public void showRequestCapture(MediaProjectionManager projectionManager, Intent captureIntent, boolean capture) {
        startActivityForResult(captureIntent != null ? captureIntent : projectionManager.createScreenCaptureIntent(),
                REQUEST_CAPTURE_SCREEN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (successPermission == null) {
            return;
        }
        if (requestCode == REQUEST_DRAW_PERMISSION) {
            successPermission.requestSuccess(REQUEST_DRAW_PERMISSION, AppUtils.checkOverlayPermission(this), data);
        } else if (requestCode == REQUEST_CAPTURE_SCREEN) {
            successPermission.requestSuccess(REQUEST_CAPTURE_SCREEN, resultCode == RESULT_OK, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_ALL_PERMISSION || successPermission == null) {
            return;
        }
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        successPermission.requestSuccess(REQUEST_ALL_PERMISSION, allGranted, null);
    }
}
