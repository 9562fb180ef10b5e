package com.video.recorder.screenrecorder.Model;

/**
 * Latest state of the floating widget, kept sticky.
 */
public class EventShowWidget {
    boolean isShow;

    public EventShowWidget(boolean isShow) {
        this.isShow = isShow;
    }
}
