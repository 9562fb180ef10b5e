package com.video.recorder.screenrecorder.Floatingview.videoTrimmer.interfaces;

import android.net.Uri;

/**
 * Progress of a trim: started, the file it made, cancelled, or why it failed.
 */
public interface OnTrimVideoListener {
    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
