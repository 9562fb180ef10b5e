/*
 * Callback receiving a success flag and a file path string.
 */
package com.video.recorder.screenrecorder.Model;

public interface SaveImageSuccess {
    void success(boolean isSuccess, String pathFile);
}
