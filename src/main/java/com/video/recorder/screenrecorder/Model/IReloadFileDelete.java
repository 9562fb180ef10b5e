/*
 * Single-method callback that receives an int id through reload.
 */
package com.video.recorder.screenrecorder.Model;

public interface IReloadFileDelete {
    void reload(int id);
}
