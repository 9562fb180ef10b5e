package com.video.recorder.screenrecorder.Model;

/**
 * Button press from a floating menu, carrying one fixed action string.
 */
public class EventAction {
    public String actionValue;

    public EventAction(String actionValue) {
        this.actionValue = actionValue;
    }
}
