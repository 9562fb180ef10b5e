/*
 * A SurfaceView with the three standard constructors, so it can be made in code or inflated from
 * layout XML, with or without a default style.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface the players draw video on.
 */
public class ResizeSurfaceView extends SurfaceView {
    public ResizeSurfaceView(Context context) {
        super(context);
    }

    /**
     * The constructor used when it is inflated from a layout.
     */
    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
