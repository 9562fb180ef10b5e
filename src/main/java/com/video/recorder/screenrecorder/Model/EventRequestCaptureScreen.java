package com.video.recorder.screenrecorder.Model;

import android.content.Intent;

/**
 * Asks RequestPermission for the screen capture grant; the answer goes back to the callback.
 */
public class EventRequestCaptureScreen {
    IResnpondCapture iResnpondCapture;
    int location;
    Intent intent;

    public EventRequestCaptureScreen(IResnpondCapture iResnpondCapture, int location, Intent intent) {
        this.iResnpondCapture = iResnpondCapture;
        this.location = location;
        this.intent = intent;
    }

    public IResnpondCapture getiResnpondCapture() {
        return iResnpondCapture;
    }

    public int getLocation() {
        return location;
    }

    public Intent getIntent() {
        return intent;
    }
}
