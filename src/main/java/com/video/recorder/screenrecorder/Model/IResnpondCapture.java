/*
 * Callback receiving a success flag, a request code and an Intent in one call.
 */
package com.video.recorder.screenrecorder.Model;

import android.content.Intent;

public interface IResnpondCapture {
    void onRespontCapture(boolean isSuccess, int requestCode, Intent intent);
}
