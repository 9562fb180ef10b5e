package com.video.recorder.screenrecorder.Model;

/**
 * Asks MainActivity to show the video list.
 */
public class EventShowFragmentEdit {
    boolean isShow;

    public EventShowFragmentEdit(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean isShow() {
        return isShow;
    }
}
