/*
 * Callback with a success flag and an int type; it also declares the two int constants 130 and
 * 131.
 */
package com.video.recorder.screenrecorder.Model;

public interface ISuccessRequestPermission {
    int LOCATION_RECORDER = 130;
    int LOCATION_CAPTURE = 131;
    void onSuccess(boolean isSuccess, int typeClick);
}
