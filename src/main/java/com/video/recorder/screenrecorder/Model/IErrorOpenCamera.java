/*
 * Single-method callback that passes an error message string.
 */
package com.video.recorder.screenrecorder.Model;

public interface IErrorOpenCamera {
    void isError(String message);
}
