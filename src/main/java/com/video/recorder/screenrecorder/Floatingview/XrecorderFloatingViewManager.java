package com.video.recorder.screenrecorder.Floatingview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Puts floating views in overlay windows and takes them all off again.
 */
public class XrecorderFloatingViewManager {

    /**
     * Sizes in pixels. overMargin is how far a view may reach past the screen edges.
     */
    public static class Options {
        public int overMargin;
        public int floatingViewWidth;
        public int floatingViewHeight;
    }

    private final WindowManager windowManager;
    private final ArrayList<XrecorderFloatingView> floatingViews = new ArrayList<>();

    /**
     * The views are closed from the service's own menu and notification, so this manager shows no
     * trash target and never finishes the views itself: the listener and the trash icons are not
     * used.
     */
    public XrecorderFloatingViewManager(Context context, FloatingViewListener floatingViewListener) {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setFixedTrashIconImage(int resId) {
    }

    public void setActionTrashIconImage(int resId) {
    }

    public void addViewToWindow(XrecorderFloatingView floatingView, Options options) {
        WindowManager.LayoutParams params = floatingView.getWindowLayoutParams();
        params.width = options.floatingViewWidth;
        params.height = options.floatingViewHeight;
        floatingView.setOverMargin(options.overMargin);
        floatingView.refreshLimitRect();
        windowManager.addView(floatingView, params);
        floatingViews.add(floatingView);
    }

    /**
     * A view that is already off screen is skipped.
     */
    public void removeAllViewToWindow() {
        for (XrecorderFloatingView floatingView : floatingViews) {
            if (floatingView.isAttachedToWindow()) {
                windowManager.removeViewImmediate(floatingView);
            }
        }
        floatingViews.clear();
    }

    /**
     * The part of the screen clear of the display cutout, as insets from each edge; all zero
     * without a cutout.
     */
    public static Rect findCutoutSafeArea(Activity activity) {
        Rect safeArea = new Rect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                safeArea.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                        cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            }
        }
        return safeArea;
    }
}
