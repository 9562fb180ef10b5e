/*
 * Single no-argument callback, update.
 */
package com.video.recorder.screenrecorder.Model;

public interface OnUpdateList {
    void  update();
}
