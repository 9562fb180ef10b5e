package com.video.recorder.screenrecorder.Model;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.video.recorder.screenrecorder.R;

import java.io.IOException;

/**
 * Shows the given camera's preview while its surface exists. The camera belongs to the caller,
 * which stops and releases it; a missing camera or a preview that cannot start is reported
 * through IErrorOpenCamera.
 */
public class CameraPreView extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;
    private final IErrorOpenCamera errorOpenCamera;

    public CameraPreView(Context context, Camera camera, IErrorOpenCamera errorOpenCamera) {
        super(context);
        this.camera = camera;
        this.errorOpenCamera = errorOpenCamera;
        if (camera == null) {
            errorOpenCamera.isError(context.getString(R.string.error_open_camera));
            return;
        }
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    /**
     * The preview is restarted on the changed surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (RuntimeException ignored) {
            // not started yet
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            errorOpenCamera.isError(getContext().getString(R.string.error_open_camera));
        }
    }
}
