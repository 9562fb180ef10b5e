package com.video.recorder.screenrecorder.Floatingview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.video.recorder.screenrecorder.Model.DeleteMediaSuccess;
import com.video.recorder.screenrecorder.Model.GenericFileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Share, delete and vibrate, shared by the lists, the viewers and the services.
 */
public class BaseAction {

    /**
     * Opens the share chooser for the files, handed out through GenericFileProvider. One file is
     * sent with ACTION_SEND, several with ACTION_SEND_MULTIPLE. A caller that is not an activity,
     * such as a service, needs the chooser in a new task.
     */
    public static void shareBA(Context context, int typeShare, ArrayList<String> paths, boolean fromService) {
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (String path : paths) {
            uris.add(GenericFileProvider.getUriForFile(context, context.getPackageName() + ".srprovider", new File(path)));
            String fileType = path.endsWith(".mp4") ? "video/mp4" : "image/png";
            type = type == null || type.equals(fileType) ? fileType : "*/*";
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        if (fromService || !(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Deletes the files and tells the media scanner about each one gone. The listener, when there
     * is one, learns whether all of them went, how many did and which.
     */
    public static void deleteBA(Context context, DeleteMediaSuccess listener, ArrayList<String> paths) {
        ArrayList<String> deleted = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            if (file.delete()) {
                deleted.add(path);
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
        }
        if (listener != null) {
            listener.deleteSuccess(deleted.size() == paths.size(), deleted.size(), deleted);
        }
    }

    public static void playVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(200);
        }
    }
}
