/*
 * Shows a floating camera preview: the constructor counts cameras, inflates widget_camera, opens a
 * camera with android.hardware.Camera and places a CameraPreView in vCamera. A control bar,
 * vController, toggles on preview taps. A thread launched at the end of construction watches
 * timeClick and hides the bar on the main thread after 4000 ms without interaction. Tap handlers
 * and that thread coordinate only through isRunning, isShowController, timeClick and isMove. Close
 * requests and camera errors go out as EventBus events.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.video.recorder.screenrecorder.Model.CameraPreView;
import com.video.recorder.screenrecorder.Model.EventCloseViewCamera;
import com.video.recorder.screenrecorder.Model.EventErrorCamera;
import com.video.recorder.screenrecorder.Model.IErrorOpenCamera;
import com.video.recorder.screenrecorder.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Hands itself to each new CameraPreView as the IErrorOpenCamera target, so preview errors reach
 * isError.
 */
public class ViewCameraOld extends RelativeLayout implements IErrorOpenCamera {
    private Context context;
    private View rootView;
    /**
     * Id opened first, 0 where the device has only that one; changeCamera flips it between 0
     * and 1.
     */
    private int idCamera = 1;


    private Camera mCamera;
    private CameraPreView mPreview;
    private FrameLayout vCamera;
    private ImageView btnClose;
    private ImageView btnXoayCam;
    private ImageView btnZoom;
    /**
     * True after a failed camera count or a preview error; closeCamera then skips stopPreview and
     * release.
     */
    private boolean isError = false;
    public boolean isMove = false;
    public RelativeLayout vController;
    /**
     * Volatile since the hide thread polls these while the main thread changes them from click
     * handlers.
     */
    public volatile boolean isRunning = false;
    public volatile boolean isShowController = false;
    public volatile long timeClick = 0;
    public FrameLayout layout;


    public ViewCameraOld(final Context context) {
        super(context);
        this.context = context;
        // A result of 0 covers a missing back-facing camera as well as no camera at all.
        int cameraCount = checkCameraHardware(context);
        // Nothing is inflated here: only a Toast is queued to the main looper and isError is set,
        // so vController and the other views remain null and no hide thread runs.
        if (cameraCount <= 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, context.getString(R.string.error_open_camera), Toast.LENGTH_SHORT).show();
                }
            });
            isError = true;
        } else {
            rootView = LayoutInflater.from(context).inflate(R.layout.widget_camera, this);
            vCamera = rootView.findViewById(R.id.viewTextureCamera);
            vController = rootView.findViewById(R.id.view_control_camera);
            btnClose = rootView.findViewById(R.id.bt_camera_close);
            btnXoayCam = rootView.findViewById(R.id.bt_camera_rotate);
            btnZoom = rootView.findViewById(R.id.bt_camera_zoom);

            // controls start hidden
            vController.setVisibility(GONE);

            // With exactly one camera, id 0 is the only valid one; otherwise id 1 is tried first.
            if (cameraCount == 1) {
                idCamera = 0;
            }
            // an instance of the Camera object
            mCamera = getCameraInstance(idCamera);
            mPreview = new CameraPreView(context, mCamera, this);
            vCamera.addView(mPreview);

            View.OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        // Ending the loop through isRunning stops the hide thread; releasing the
                        // camera is left to closeCamera.
                        case R.id.bt_camera_close:
                            isRunning = false;
                            EventBus.getDefault().post(new EventCloseViewCamera(true));
                            break;
                        case R.id.bt_camera_rotate:
                            changeCamera();
                            // The swap counts as interaction, so the 4000 ms countdown starts
                            // over.
                            timeClick = System.currentTimeMillis();
                            isShowController = true;
                            break;
                        // If the bar is hidden, a tap shows it and starts the countdown. If it is
                        // shown, a tap hides it immediately, except while isMove is set; the
                        // timeout then clears it.
                        case R.id.viewTextureCamera:
                            if (!isShowController) {
                                vController.setVisibility(VISIBLE);
                                timeClick = System.currentTimeMillis();
                                isShowController = true;
                            } else {
                                if (!isMove) {
                                    vController.setVisibility(GONE);
                                    timeClick = 0;
                                    isShowController = false;
                                }
                            }
                            break;

                    }
                }
            };
            btnClose.setOnClickListener(listener);
            btnXoayCam.setOnClickListener(listener);
            vCamera.setOnClickListener(listener);
            layout = rootView.findViewById(R.id.frameViewCamera);
            // Set before the thread starts; a false value would make its loop exit at once.
            isRunning=true;
            runThreadHideView();
        }

    }

    /**
     * Neither step throws to the caller. If open fails, c stays null, the orientation call on it
     * is caught by the second catch, and null is returned. The 90 rotates the preview display by a
     * quarter turn.
     */
    public static Camera getCameraInstance(int idCamera) {
        Camera c = null;
        try {
            c = Camera.open(idCamera); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            e.printStackTrace();
        }
        try {
            c.setDisplayOrientation(90);
        } catch (Exception e) {
        }

        return c; // returns null if camera is unavailable
    }

    /**
     * Makes the bar visible, restarts the countdown and sets isMove, which stops preview taps from
     * hiding it; the hide thread resets isMove along with the bar.
     */
    public void isMove() {
        vController.setVisibility(VISIBLE);
        timeClick = System.currentTimeMillis();
        isShowController = true;
        isMove = true;
    }


    /**
     * mCamera is null afterwards until changeCamera reopens one; it does nothing when isError is
     * set.
     */
    public void closeCamera() {
        if (!isError) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Toggles the id between 0 and 1, for example 0 becomes 1. It closes the current camera before
     * opening the other, so two are never held. The old preview is cleared from vCamera before the
     * new one is added.
     */
    public void changeCamera() {
        if (idCamera == 0) idCamera = 1;
        else idCamera = 0;
        closeCamera();
        mCamera = getCameraInstance(idCamera);
        mPreview = new CameraPreView(context, mCamera, this);
        vCamera.removeAllViews();
        vCamera.addView(mPreview);

    }

    //     Check if this device has a camera
    private int checkCameraHardware(Context context) {
        int cameraCount = 0;
        // FEATURE_CAMERA refers to a back-facing camera, so a front-only device counts 0 here.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            cameraCount = Camera.getNumberOfCameras();
        }
        return cameraCount;
    }

    private void runThreadHideView() {
            Thread hideViewThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Worked case: timeClick 20000 and now 24000 differ by 4000, not more, so the
                    // loop waits; at 24001 a hide is posted to the main looper, where views must
                    // be touched. The hide zeroes timeClick, and later passes skip until the next
                    // tap.
                    while (isRunning) {
                        if (timeClick == 0 || !isShowController) continue;
                        else {
                            long now = System.currentTimeMillis();
                            if (now - timeClick > 4000) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        vController.setVisibility(GONE);
                                        timeClick = 0;
                                        isShowController = false;
                                        isMove = false;
                                    }
                                });
                            }
                        }
                    }
                }
            };
            hideViewThread.start();
    }
    /**
     * Stops the hide loop, makes closeCamera skip the camera and posts EventErrorCamera; the text
     * argument is not used.
     */
    @Override
    public void isError(String textError) {
        isError = true;
        isRunning=false;
        EventBus.getDefault().post(new EventErrorCamera(true));
    }
}
