package com.video.recorder.screenrecorder.Floatingview.videoTrimmer.interfaces;

/**
 * Told when the trimmer's video is ready to play.
 */
public interface OnHgLVideoListener {
    void onVideoPrepared();
}
