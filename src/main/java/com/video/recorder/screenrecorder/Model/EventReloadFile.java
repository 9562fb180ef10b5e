package com.video.recorder.screenrecorder.Model;

/**
 * Asks a list to reload; typeMedia 1300 is screenshots, 1301 videos.
 */
public class EventReloadFile {
    boolean isReload;
    int typeMedia;

    public EventReloadFile(boolean isReload, int typeMedia) {
        this.isReload = isReload;
        this.typeMedia = typeMedia;
    }

    public boolean isReload() {
        return isReload;
    }

    public int getTypeMedia() {
        return typeMedia;
    }
}
