/*
 * Keeps its own overlay LayoutParams from BaseParams, whose x and y place the window. Once a drag
 * starts, each move sets the window to its start position plus the finger's offset, clamped to
 * limitRect. moveToEdge snaps the window to the left or right limit, optionally animated, and any
 * new touch stops that slide. Attach and detach are passed to OnDrawListener, with attach posted.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Draggable content of an overlay window. A touch that moves past the touch slop drags the window
 * and is taken from the children, so a plain tap still reaches them as a click. The window stays
 * inside its limit rectangle, which overMargin lets reach past the screen edges.
 */
public class XrecorderFloatingView extends FrameLayout {

    public interface OnMyTouchListener {
        void onTouchDown();

        void onTouchUp();

        void onMove();
    }

    public interface OnDrawListener {
        void onAttach();

        void onDeAttach();
    }

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    /**
     * Bounds for the window's top-left corner. A drag start refreshes them, but moveToEdge reads
     * them as they are, so callers must refresh them first.
     */
    private final Rect limitRect = new Rect();
    private final int touchSlop;
    private OnMyTouchListener onMyTouchListener;
    private OnDrawListener onDrawListener;
    private int overMargin;
    /**
     * Finger position at ACTION_DOWN in screen coordinates; raw values stay steady while the view
     * itself moves.
     */
    private float downRawX, downRawY;
    /**
     * Window position at ACTION_DOWN. Each move is applied to it, not to the last position, so
     * rounding does not add up.
     */
    private int downX, downY;
    private boolean dragging;
    private ValueAnimator moveAnimator;

    public XrecorderFloatingView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params = new BaseParams().create();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return params;
    }

    public void setOnMyTouchListener(OnMyTouchListener onMyTouchListener) {
        this.onMyTouchListener = onMyTouchListener;
    }

    /**
     * A listener set while the view is already on screen hears onAttach at once.
     */
    public void setOnDrawListener(OnDrawListener onDrawListener) {
        this.onDrawListener = onDrawListener;
        if (isAttachedToWindow()) {
            notifyAttach();
        }
    }

    public void setOverMargin(int overMargin) {
        this.overMargin = overMargin;
    }

    /**
     * Recomputes the rectangle the window's top-left corner may take, from the screen size below
     * the status bar, the window size and overMargin.
     */
    public void refreshLimitRect() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels - AppUtils.getStatusBarHeight(getContext());
        // On a 1080x2340 screen with a 63-pixel status bar, a 150x150 window with overMargin 20
        // gives left -20, top -20, right 950 and bottom 2277-150+20 = 2147.
        limitRect.set(-overMargin, -overMargin,
                metrics.widthPixels - params.width + overMargin,
                height - params.height + overMargin);
    }

    /**
     * Moves the window to the left or right side, whichever its centre is nearer, keeping y within
     * the limits.
     */
    public void moveToEdge(int x, int y, boolean animate) {
        // On a 1080-wide screen, a 150-wide window at x 400 has its centre at 475, below 540, so
        // it goes to limitRect.left.
        int goalX = x + params.width / 2 < getResources().getDisplayMetrics().widthPixels / 2 ? limitRect.left : limitRect.right;
        int goalY = Math.max(limitRect.top, Math.min(y, limitRect.bottom));
        // A running slide is stopped so that two animators never write to params at once.
        if (moveAnimator != null) {
            moveAnimator.cancel();
        }
        if (!animate) {
            moveTo(goalX, goalY);
            return;
        }
        // The slide starts from where the window is now; x and y only choose the goal.
        final int startX = params.x;
        final int startY = params.y;
        moveAnimator = ValueAnimator.ofFloat(0f, 1f);
        moveAnimator.setDuration(250);
        moveAnimator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            // At fraction 0.5, a slide from 400 to -20 gives 400 + (-420 × 0.5) = 190.
            moveTo((int) (startX + (goalX - startX) * fraction), (int) (startY + (goalY - startY) * fraction));
        });
        moveAnimator.start();
    }

    private void moveTo(int x, int y) {
        params.x = x;
        params.y = y;
        // Before attach only params changes, because updateViewLayout needs the view to be in the
        // window manager.
        if (isAttachedToWindow()) {
            windowManager.updateViewLayout(this, params);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running snap so the drag starts from where the window is now.
                if (moveAnimator != null) {
                    moveAnimator.cancel();
                }
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                dragging = false;
                if (onMyTouchListener != null) {
                    onMyTouchListener.onTouchDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // With a slop of 24, a move of dx 15 and dy 20 is 25 away, so the drag starts.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    // Refreshed here so that a rotation or a size change since the last drag
                    // counts.
                    refreshLimitRect();
                    // The children get a copy marked ACTION_CANCEL, so a pressed child drops its
                    // press and no click follows. Only the copy is recycled.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    moveTo(Math.max(limitRect.left, Math.min(downX + (int) dx, limitRect.right)),
                            Math.max(limitRect.top, Math.min(downY + (int) dy, limitRect.bottom)));
                    if (onMyTouchListener != null) {
                        onMyTouchListener.onMove();
                    }
                    // Returning without super keeps the rest of the drag from the children.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (onMyTouchListener != null) {
                    // Also called on cancel, so every onTouchDown is matched.
                    onMyTouchListener.onTouchUp();
                }
                if (dragging) {
                    // Consumes the up after a drag; the children already had their cancel.
                    dragging = false;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        notifyAttach();
    }

    /**
     * Called after the layout pass that attached this view: the listener may re-add the window.
     */
    private void notifyAttach() {
        post(() -> {
            // The listener is read when the posted code runs, so one cleared in the meantime hears
            // nothing.
            if (onDrawListener != null) {
                onDrawListener.onAttach();
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (onDrawListener != null) {
            // Unlike attach, detach is reported at once rather than posted.
            onDrawListener.onDeAttach();
        }
    }
}
