package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;

/**
 * Version checks, the overlay permission check, time text and size conversions.
 */
public class AppUtils {

    /**
     * Below API 23 the overlay permission is granted at install.
     */
    public static boolean checkOverlayPermission(Context context) {
        return !isAndroid23() || Settings.canDrawOverlays(context);
    }

    public static boolean isAndroid23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroid26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Seconds as "mm:ss", with the hours in front once there are any: 65 gives "01:05" and 3725
     * gives "1:02:05".
     */
    public static String changeCountTimeToString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%02d:%02d", minutes, seconds % 60);
    }

    /**
     * No font file ships with the app, so the system's medium sans-serif is used.
     */
    public static Typeface getTypefaceRobotoMedium(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getTypefaceRobotoRegular(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /**
     * 0 when the system does not report a status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int convertDpToPixel(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
