package com.video.recorder.screenrecorder.Floatingview;

/**
 * Owner of the floating views that XrecorderFloatingViewManager puts on screen.
 */
public interface FloatingViewListener {
    void onFinishFloatingView();

    void onTouchFinished(boolean isFinishing, int x, int y);
}
