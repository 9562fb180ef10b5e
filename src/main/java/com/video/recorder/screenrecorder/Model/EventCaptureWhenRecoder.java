package com.video.recorder.screenrecorder.Model;

/**
 * Asks the recorder to take a screenshot from its running projection.
 */
public class EventCaptureWhenRecoder {
    SaveImageSuccess saveImageSuccess;

    public EventCaptureWhenRecoder(SaveImageSuccess saveImageSuccess) {
        this.saveImageSuccess = saveImageSuccess;
    }

    public SaveImageSuccess getSaveImageSuccess() {
        return saveImageSuccess;
    }
}
