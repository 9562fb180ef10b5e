/*
 * Holds the app's preference keys and builds the folder and file paths where captures and videos
 * are written. Instances wrap the private preferences file named PREFS_NAME with string and
 * boolean get/put helpers, and the static methods open the same file from a Context. Paths are
 * built in three steps, getAppPath then getFolder then getFileName: the public Pictures directory,
 * then a subfolder chosen by a TYPE_FOLDER_* code and created if missing, then a prefix, a time
 * stamp and an extension for that same code.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SharedPreferenceUtils {


    /**
     * Every key below lives in this one file. The constructor and the static helpers both open it
     * by this name, so they read and write the same values.
     */
    public static final String PREFS_NAME = "RecordScreenACB";

    public static final String FILE_FIRST_OPEN = "first_open";

    //Duong dan luu file
    public static final String FILE_SETTING_SAVE_LOCATION = "setting_save_location";

    //Do phan giai
    public static final String FILE_SETTING_RESOLUTION = "setting_video_res";

    public static final String FILE_SETTING_INVERT_COLOR = "setting_invert_color";

    //Che do ghi am
    public static final String FILE_SETTING_AUDIO_RECORD = "setting_audio_record";

    public static final String FILE_SETTING_FPS = "setting_fps";

    public static final String FILE_SETTING_CUSTOM_NOTCH = "setting_custom_notch";

    public static final String FILE_SETTING_INTENT_CAPTURE = "setting_intent_capture";

    //Khong dong ung dung khi bat dau ghi hinh
    public static final String FILE_SETTING_DONT_CLOSE_APP = "setting_dont_close_app";

    //dem nguoc khi bat dau ghi hinh
    public static final String FILE_SETTING_COUNTDOWN = "setting_countdown";

    public static final String FILE_SETTING_HIDE_WINDOW = "setting_hide_window";

    public static final String FILE_SETTING_SHAKE_CLOSE = "setting_shake_close";

    public static final String FILE_SETTING_OFF_PREVIEW = "setting_tat_de_xuat";

    public static final String FILE_SETTING_QUALITY = "setting_quality";

    //Ten anh chup man hinh
    public static final String SCREENSHOT_NAME = "Screenshot";
    //Ten video can chinh sua
    public static final String VIDEO_EDIT_NAME = "Edited";
    //Ten video can ghep
    public static final String VIDEO_MERGE_NAME = "Merge";
    // Ten video ghi duoc
    public static final String RECORDER_NAME = "Recorder";
    //ten thu muc anh chup man hinh
    public static final String SCREEN_CAPTURE_PATH = "alpha_Recorder" + File.separator
            + "Screenshots" + File.separator;
    //ten thu muc video ghi duoc
    public static final String RECORDER_FILE_PATH = "alpha_Recorder" + File.separator
            + "Recorders" + File.separator;
    // thu muc luu video co chinh sua
    public static final String EDIT_VIDEO_PATH = "alpha_Recorder" + File.separator
            + "Video Edited" + File.separator;

    Context context;
    /**
     * Opened once in the constructor; every instance getter and setter goes through it.
     */
    SharedPreferences sharedPreferences;


    //Cac thu muc
    public static final int TYPE_FOLDER_CAPTURE = 160;
    /**
     * The TYPE_FOLDER_* codes are only switch keys for getFolder and getFileName. Any other int
     * matches no case in either switch.
     */
    public static final int TYPE_FOLDER_RECORDER = 161;
    public static final int TYPE_FOLDER_EDIT_VIDEO = 162;
    public static final int TYPE_FOLDER_MERGE_VIDEO = 163;

    public SharedPreferenceUtils(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        this.sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // A missing key reads as the empty string, not null, so a caller cannot tell an unset key
        // from one stored as empty.
        return this.sharedPreferences.getString(key, "");
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getString right after this sees the new value.
        editor.apply();
    }

    public Boolean getBoolean(String key) {
        // A missing key reads as false; the primitive result is boxed into a Boolean.
        return this.sharedPreferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    public static void saveIntentCapture(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Log.d("##", "saveIntentCapture: 1" + intent.toUri(Intent.URI_INTENT_SCHEME));
        Log.d("##", "saveIntentCapture: 3" + intent.toUri(Intent.URI_ALLOW_UNSAFE));
        Log.d("##", "saveIntentCapture: 4" + intent.toUri(0));
        editor.apply();
    }

    public static Intent getIntentCapture(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String intentUri = sharedPreferences.getString(FILE_SETTING_INTENT_CAPTURE, "");
        if (intentUri != null && !intentUri.equals("")) {
            return null;
        }
        Log.d("##", "getIntentCapture " + intentUri + "......");
        return null;
    }

    //Lay duong dan luu anh|video
    public static String getAppPath(Context context) {
        // The context argument is not read; the base is always the shared Pictures directory on
        // external storage.
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)
                .toString();
    }

    public static String getFolder(Context context, int type) {
        StringBuffer sb = new StringBuffer(getAppPath(context));
        sb.append(File.separator);
        // The edit and merge codes share the Video Edited folder. An unknown code leaves just the
        // base path with a trailing separator.
        switch (type) {
            case TYPE_FOLDER_CAPTURE:
                sb.append(SCREEN_CAPTURE_PATH);
                break;
            case TYPE_FOLDER_RECORDER:
                sb.append(RECORDER_FILE_PATH);
                break;
            case TYPE_FOLDER_EDIT_VIDEO:
            case TYPE_FOLDER_MERGE_VIDEO:
                sb.append(EDIT_VIDEO_PATH);
                break;

        }
        File file = new File(sb.toString());
        if (!file.exists()) {
            // mkdirs also creates missing parents, so the first call for a type builds the whole
            // alpha_Recorder chain.
            file.mkdirs();
        }
        Log.d("##", "getFolder: " + sb.toString());
        return sb.toString();
    }


    public static String getFileName(Context context, int type) {
        // The stamp has one-second resolution, so two calls for the same type within one second
        // return the same path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String time = sdf.format(new Date());
        StringBuffer sb = new StringBuffer(getFolder(context, type));
        // Picks the prefix for the type; for example, TYPE_FOLDER_RECORDER gives
        // <Pictures>/alpha_Recorder/Recorders/Recorder_<yyyyMMdd-HHmmss>.mp4.
        switch (type) {
            case TYPE_FOLDER_CAPTURE:
                sb.append(SCREENSHOT_NAME);
                break;
            case TYPE_FOLDER_RECORDER:
                sb.append(RECORDER_NAME);
                break;
            case TYPE_FOLDER_EDIT_VIDEO:
                sb.append(VIDEO_EDIT_NAME);
                break;
            case TYPE_FOLDER_MERGE_VIDEO:
                sb.append(VIDEO_MERGE_NAME);
                break;
        }
        sb.append("_");
        sb.append(time);
        // Screenshots get .png and every video type gets .mp4. An unknown code gets neither a
        // prefix nor an extension, so the name ends up as just _<stamp>.
        switch (type) {
            case TYPE_FOLDER_CAPTURE:
                sb.append(".png");
                break;
            case TYPE_FOLDER_RECORDER:
            case TYPE_FOLDER_EDIT_VIDEO:
            case TYPE_FOLDER_MERGE_VIDEO:
                sb.append(".mp4");
                break;
        }
        return sb.toString();
    }

}
