package com.video.recorder.screenrecorder.Model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.video.recorder.screenrecorder.Activities.RequestPermission;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one frame of the screen through MediaProjection and an ImageReader and saves it as a PNG
 * in the screenshot folder. Without the user's capture grant it asks for it first, through
 * RequestPermission.
 */
public class CaptureScreen {
    /**
     * The capture grant, shared with the recorder through MainActivity's result 82.
     */
    private static Intent resultData;
    private final Context context;
    private final SaveImageSuccess saveImageSuccess;

    public CaptureScreen(Context context, SaveImageSuccess saveImageSuccess) {
        this.context = context;
        this.saveImageSuccess = saveImageSuccess;
    }

    public static void setResultData(Intent data) {
        resultData = data;
    }

    /**
     * A refused grant answers success(false, null) and leaves no file.
     */
    public void startCapture() {
        MediaProjection projection = resultData == null ? null : createProjection(context, resultData);
        if (projection != null) {
            capture(projection, true);
            return;
        }
        requestGrant(context, ISuccessRequestPermission.LOCATION_CAPTURE, new IResnpondCapture() {
            @Override
            public void onRespontCapture(boolean isSuccess, int requestCode, Intent intent) {
                MediaProjection granted = isSuccess && intent != null ? createProjection(context, intent) : null;
                if (granted == null) {
                    saveImageSuccess.success(false, null);
                    return;
                }
                resultData = intent;
                capture(granted, true);
            }
        });
    }

    /**
     * Null when the grant is refused, for example one already used before API 34. The callback is
     * registered because API 34 requires one before a virtual display is made.
     */
    static MediaProjection createProjection(Context context, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            MediaProjection projection = manager.getMediaProjection(Activity.RESULT_OK, (Intent) data.clone());
            if (projection != null) {
                projection.registerCallback(new MediaProjection.Callback() {
                }, new Handler(Looper.getMainLooper()));
            }
            return projection;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Hands the system's capture request to RequestPermission, which answers through the callback.
     */
    static void requestGrant(Context context, int location, IResnpondCapture answer) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        EventBus.getDefault().postSticky(new EventRequestCaptureScreen(answer, location, manager.createScreenCaptureIntent()));
        Intent intent = new Intent(context, RequestPermission.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Mirrors the screen into an ImageReader and saves the first frame. stopProjection ends the
     * projection afterwards; the recorder passes false to keep its own running.
     */
    void capture(final MediaProjection projection, final boolean stopProjection) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        final Handler handler = new Handler(Looper.getMainLooper());
        final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        final VirtualDisplay[] display = new VirtualDisplay[1];
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                imageReader.setOnImageAvailableListener(null, null);
                String path = SharedPreferenceUtils.getFileName(context, SharedPreferenceUtils.TYPE_FOLDER_CAPTURE);
                boolean saved = save(image, width, height, path);
                image.close();
                display[0].release();
                imageReader.close();
                if (stopProjection) {
                    projection.stop();
                }
                saveImageSuccess.success(saved, path);
            }
        }, handler);
        try {
            display[0] = projection.createVirtualDisplay("CaptureScreen", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        } catch (RuntimeException e) {
            // From API 34 a projection makes one virtual display only, so a recording one has none
            // to spare.
            reader.close();
            saveImageSuccess.success(false, null);
        }
    }

    /**
     * Rows of the image may be padded past its width, so the bitmap is made at the padded width
     * and cropped.
     */
    private static boolean save(Image image, int width, int height, String path) {
        Image.Plane plane = image.getPlanes()[0];
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        Bitmap frame = Bitmap.createBitmap(padded, 0, 0, width, height);
        try (FileOutputStream out = new FileOutputStream(path)) {
            return frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
