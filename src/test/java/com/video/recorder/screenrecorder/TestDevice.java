package com.video.recorder.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.video.recorder.screenrecorder.Model.CaptureScreen;
import com.video.recorder.screenrecorder.Model.RecorderScreen;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The device parts Robolectric lacks: a screen capture grant that gives a MediaProjection, whose
 * virtual display shows a red screen, and a MediaRecorder that leaves a real mp4 (sample.mp4, 8 s)
 * at its output path when stopped. Tests name these shadows in their @Config.
 */
public final class TestDevice {
    public static final int SCREEN_COLOR = Color.RED;

    private TestDevice() {
    }

    /**
     * The app keeps state in statics and in EventBus's default bus, which outlive a test in the
     * same sandbox: each test starts from a fresh bus and no capture grant.
     */
    public static void reset() throws ReflectiveOperationException {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        RecorderScreen.recording = false;
        RecorderScreen.setIntentData(null);
        CaptureScreen.setResultData(null);
        // As on a device, Pictures lies in the external storage that the file provider shares;
        // the provider keeps the roots of an earlier test's storage in a static cache.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Copies the 8 s sample video, with a modification time, so lists sort it.
     */
    public static File sample(File target, long lastModified) throws IOException {
        target.getParentFile().mkdirs();
        try (InputStream in = TestDevice.class.getResourceAsStream("/sample.mp4")) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        target.setLastModified(lastModified);
        return target;
    }

    /**
     * The first view of the type in the windows on screen, overlays included.
     */
    public static <T extends View> T find(Class<T> type) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View window : windows) {
            T found = find(window, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The first view of the type in the view's tree.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The word shown over a button: the text of a shown TextView in its window that covers just
     * the button's place on screen.
     */
    public static String word(View button) {
        return word(button.getRootView(), button);
    }

    private static String word(View view, View button) {
        int[] at = new int[2], buttonAt = new int[2];
        view.getLocationOnScreen(at);
        button.getLocationOnScreen(buttonAt);
        if (view instanceof TextView && view.isShown() && Arrays.equals(at, buttonAt)
                && view.getWidth() == button.getWidth() && view.getHeight() == button.getHeight()) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = word(((ViewGroup) view).getChildAt(i), button);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper, waiting for work on other threads, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the AsyncTasks queued so far to end in the background; the main looper does not
     * run, so their results are not handed on yet.
     */
    public static void awaitTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(30, TimeUnit.SECONDS);
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * A granted capture gives a projection; a refused one gives none.
     */
    @Implements(MediaProjectionManager.class)
    public static class DeviceProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            return resultCode == Activity.RESULT_OK && resultData != null ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    /**
     * The virtual display mirrors a screen painted SCREEN_COLOR into the surface it is given.
     */
    @Implements(MediaProjection.class)
    public static class DeviceProjection {
        public static int stopped;

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            try {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawColor(SCREEN_COLOR);
                surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                // the recorder's surface takes no canvas
            }
            DisplayManager displayManager = (DisplayManager) app().getSystemService(Context.DISPLAY_SERVICE);
            return displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags);
        }

        @Implementation
        protected void stop() {
            stopped++;
        }
    }

    /**
     * A frame's pixels: the screen colour, in rows with no padding. It extends Robolectric's own
     * (legacy graphics) image shadow, which the ImageReader shadow needs to hand out images, and
     * writes each pixel as the ARGB int that Robolectric's legacy Bitmap reads from a buffer.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class DeviceImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            final int width = image.getWidth();
            final ByteBuffer buffer = ByteBuffer.allocate(width * image.getHeight() * 4);
            while (buffer.hasRemaining()) {
                buffer.putInt(SCREEN_COLOR);
            }
            buffer.rewind();
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }

    /**
     * Stopping leaves the sample video at the output path, as a device's encoder leaves its file.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Override
        @Implementation
        protected void stop() {
            super.stop();
            try {
                sample(new File(getOutputPath()), System.currentTimeMillis());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
