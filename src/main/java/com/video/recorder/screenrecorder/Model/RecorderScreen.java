package com.video.recorder.screenrecorder.Model;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Records one segment of the screen through MediaProjection into a MediaRecorder, in the
 * recorder folder, with the saved resolution, quality, frame rate and audio settings. Its status
 * goes out as a sticky EventStatusRecorder: 160 when ready to start, 162 when paused and 161 when
 * stopped.
 */
public class RecorderScreen {
    public static boolean recording;
    public static String filePath;
    /**
     * The capture grant, shared with screenshots through MainActivity's result 82.
     */
    private static Intent intentData;
    private final Context context;
    private final SharedPreferenceUtils sharedPreferenceUtils;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private int width, height, dpi;

    public RecorderScreen(Context context) {
        this.context = context;
        this.sharedPreferenceUtils = new SharedPreferenceUtils(context);
    }

    public static void setIntentData(Intent data) {
        intentData = data;
    }

    /**
     * Prepares a new segment, asking for the capture grant first when there is none. resume is
     * passed on in the 160 status, so the service skips the countdown for a resumed recording. A
     * refused grant prepares nothing.
     */
    public void startRecord(final boolean resume) {
        MediaProjection projection = intentData == null ? null : CaptureScreen.createProjection(context, intentData);
        if (projection != null) {
            prepare(projection, resume);
            return;
        }
        CaptureScreen.requestGrant(context, ISuccessRequestPermission.LOCATION_RECORDER, new IResnpondCapture() {
            @Override
            public void onRespontCapture(boolean isSuccess, int requestCode, Intent intent) {
                MediaProjection granted = isSuccess && intent != null ? CaptureScreen.createProjection(context, intent) : null;
                if (granted != null) {
                    intentData = intent;
                    prepare(granted, resume);
                }
            }
        });
    }

    private void prepare(MediaProjection projection, boolean resume) {
        mediaProjection = projection;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        dpi = metrics.densityDpi;
        // The chosen resolution is the short side, never above the screen's; the long side keeps
        // the screen's proportions. Encoders want even sizes.
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(number(sharedPreferenceUtils.getString(SharedPreferenceUtils.FILE_SETTING_RESOLUTION), screenShort), screenShort) & ~1;
        int longSide = Math.round(shortSide * (float) screenLong / screenShort) & ~1;
        boolean portrait = metrics.heightPixels >= metrics.widthPixels;
        width = portrait ? shortSide : longSide;
        height = portrait ? longSide : shortSide;
        // Labels without a number, such as "Auto", give 30 fps and a bit rate that grows with the
        // picture: 720x1280 at 30 fps gives 5.5 Mbps.
        int fps = number(sharedPreferenceUtils.getString(SharedPreferenceUtils.FILE_SETTING_FPS), 30);
        int mbps = number(sharedPreferenceUtils.getString(SharedPreferenceUtils.FILE_SETTING_QUALITY), 0);
        int bitRate = mbps > 0 ? mbps * 1000000 : (int) (width * height * fps * 0.2f);
        boolean audio = sharedPreferenceUtils.getBoolean(SharedPreferenceUtils.FILE_SETTING_AUDIO_RECORD)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        filePath = SharedPreferenceUtils.getFileName(context, SharedPreferenceUtils.TYPE_FOLDER_RECORDER);
        mediaRecorder = new MediaRecorder();
        if (audio) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(filePath);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (audio) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
        }
        mediaRecorder.setVideoEncodingBitRate(bitRate);
        mediaRecorder.setVideoFrameRate(fps);
        try {
            mediaRecorder.prepare();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            mediaProjection.stop();
            return;
        }
        EventBus.getDefault().postSticky(new EventStatusRecorder(RecorderService.TYPE_RUN, resume));
    }

    /**
     * The first whole number in a label such as "720p", "8 Mbps" or "30"; fallback when there is
     * none.
     */
    private static int number(String label, int fallback) {
        Matcher matcher = Pattern.compile("\\d+").matcher(label);
        return matcher.find() ? Integer.parseInt(matcher.group()) : fallback;
    }

    /**
     * Starts writing the prepared segment. Unless "don't close app" is on, MainActivity is asked
     * to close so it is not recorded.
     */
    public void run() {
        virtualDisplay = mediaProjection.createVirtualDisplay("RecorderScreen", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
        mediaRecorder.start();
        recording = true;
        if (!sharedPreferenceUtils.getBoolean(SharedPreferenceUtils.FILE_SETTING_DONT_CLOSE_APP)) {
            EventBus.getDefault().post(new EventCloseApp(true));
        }
    }

    /**
     * Ends the segment; pause reports TYPE_WAIT, a full stop TYPE_STOP.
     */
    public void stopRecord(boolean pause) {
        recording = false;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when no frame was written yet; the segment is simply empty
        }
        mediaRecorder.release();
        virtualDisplay.release();
        mediaProjection.stop();
        EventBus.getDefault().postSticky(new EventStatusRecorder(pause ? RecorderService.TYPE_WAIT : RecorderService.TYPE_STOP, pause));
    }

    /**
     * A screenshot from the running projection; none without one.
     */
    public void captureImage(SaveImageSuccess saveImageSuccess) {
        if (mediaProjection == null) {
            saveImageSuccess.success(false, null);
            return;
        }
        new CaptureScreen(context, saveImageSuccess).capture(mediaProjection, false);
    }
}
