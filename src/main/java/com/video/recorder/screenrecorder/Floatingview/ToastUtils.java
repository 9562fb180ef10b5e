package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * One Toast is shared across all calls, so a new message replaces the one on screen instead of
 * queueing behind it. It holds the application context, so no activity is kept alive by it.
 */
public class ToastUtils {
    private static Toast toast;

    /**
     * timeShow and the gravity apply only when the toast is first created. Later calls change just
     * the text. The toast sits 130 px above the bottom edge.
     */
    public static void showToast(Context context, String text,int timeShow){
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(),text, timeShow);
            toast.setGravity(Gravity.BOTTOM,0,130);
        } else {
            toast.setText(text);

        }
        toast.show();
    }

    /**
     * The duration is reset to short because an earlier call may have created the toast with a
     * longer one. The gravity stays whatever the first call set.
     */
    public static void showToast(Context context, String text){
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(),text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,130);

        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setText(text);

        }
        toast.show();
    }

    /**
     * Centre gravity takes effect only if this call creates the shared toast. Otherwise the
     * earlier position is kept.
     */
    public static void showToastCenter(Context context, String text){
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(),text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setText(text);
        }
        toast.show();
    }
}
