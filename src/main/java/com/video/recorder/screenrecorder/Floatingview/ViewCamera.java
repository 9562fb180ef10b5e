/*
 * Builds a floating camera preview: it counts the device cameras, inflates widget_camera, opens
 * one camera through android.hardware.Camera and shows it in a CameraPreView inside vCamera. Taps
 * on the preview toggle the control bar vController. A background thread started at the end of the
 * constructor hides that bar on the main thread once 4000 ms have passed since timeClick. The
 * click handlers and that thread share isRunning, isShowController, timeClick and isMove. Closing
 * and camera failure leave this view only as EventBus events.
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
 * Each CameraPreView it creates gets this view as its IErrorOpenCamera callback, so a preview
 * failure arrives in isError.
 */
public class ViewCamera extends RelativeLayout implements IErrorOpenCamera {
    private Context context;
    private View rootView;
    /**
     * Camera id opened first, 0 where the device has only that one; changeCamera toggles it
     * between 0 and 1.
     */
    private int idCamera = 1;


    private Camera mCamera;
    private CameraPreView mPreview;
    private FrameLayout vCamera;
    private ImageView btnClose;
    private ImageView btnXoayCam;
    private ImageView btnZoom;
    /**
     * Set when no camera is found or a preview reports failure; once set, closeCamera leaves
     * mCamera alone.
     */
    private boolean isError = false;
    public boolean isMove = false;
    public RelativeLayout vController;
    /**
     * Volatile because the hide thread reads these in its loop while click handlers on the main
     * thread write them.
     */
    public volatile boolean isRunning = false;
    public volatile boolean isShowController = false;
    public volatile long timeClick = 0;
    public FrameLayout layout;

    // khởi tạo
    public ViewCamera(final Context context) {
        super(context);
        this.context = context;
        // checkCameraHardware gives 0 both when there is no camera and when the back-facing
        // feature is missing, and either case takes the error branch.
        int cameraCount = checkCameraHardware(context);
        // In this branch only a Toast is queued on the main looper and isError is set. No layout
        // is inflated, so the view fields stay null and the hide thread never starts.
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

            // A one-camera device has only id 0; with two or more cameras the default id 1 opens
            // first.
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
                        // Clearing isRunning ends the hide thread's loop; the camera itself is
                        // released only through closeCamera.
                        case R.id.bt_camera_close:
                            isRunning = false;
                            EventBus.getDefault().post(new EventCloseViewCamera(true));
                            break;
                        case R.id.bt_camera_rotate:
                            changeCamera();
                            // Restarting timeClick gives the bar a fresh 4000 ms after the swap.
                            timeClick = System.currentTimeMillis();
                            isShowController = true;
                            break;
                        // The first tap shows the bar and starts the timer. A second tap hides it
                        // at once, unless isMove is set; then the bar stays until the thread's
                        // timeout clears it.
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
            // Must be true before the thread starts, or its while loop ends on the first check.
            isRunning = true;
            runThreadHideView();
        }

    }

    /**
     * Both steps swallow exceptions: a failed open leaves c null, the orientation call on that
     * null is caught too, and the caller gets null instead of an exception. The 90 turns the
     * preview display a quarter turn.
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
     * Shows the bar, restarts the 4000 ms timer and sets isMove so preview taps keep the bar up;
     * the hide thread clears isMove when it hides the bar.
     */
    public void isMove() {
        vController.setVisibility(VISIBLE);
        timeClick = System.currentTimeMillis();
        isShowController = true;
        isMove = true;
    }


    /**
     * Leaves mCamera null until changeCamera opens another.
     */
    public void closeCamera() {
        if (!isError) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Flips the id, for example 1 to 0, and closes the current camera before opening the other, so
     * only one Camera is held. removeAllViews drops the old preview before the new one is added.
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
        // FEATURE_CAMERA means a back-facing camera, so a device with only a front camera reports
        // 0 here.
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
                // With timeClick at 10000, now 14000 gives 4000, which is not above the limit; at
                // 14001 a hide is posted to the main looper, where views must be changed. That
                // hide resets timeClick to 0, so later passes skip until the next interaction.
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
     * Stops the hide thread, turns closeCamera into a no-op and posts EventErrorCamera; textError
     * is not read.
     */
    @Override
    public void isError(String textError) {
        isError = true;
        isRunning = false;
        EventBus.getDefault().post(new EventErrorCamera(true));
    }
}
