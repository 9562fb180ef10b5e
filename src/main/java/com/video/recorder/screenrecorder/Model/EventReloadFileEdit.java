package com.video.recorder.screenrecorder.Model;

/**
 * Asks the video list to reload after an edit or a merge.
 */
public class EventReloadFileEdit {
    boolean isReload;

    public EventReloadFileEdit(boolean isReload) {
        this.isReload = isReload;
    }

    public boolean isReload() {
        return isReload;
    }
}
