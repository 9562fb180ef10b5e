/*
 * Abstract base for the floating four-button menus. A subclass inflates its layout into rootView
 * and calls init, which must fill btnCenter and the four buttons before the view is attached,
 * because onAttachedToWindow hands them straight to ShowAnimationUtils. Each button tap becomes an
 * EventAction posted on EventBus. deAttachWithAnim runs the reverse animations and takes the view
 * out of the WindowManager once they end.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.video.recorder.screenrecorder.Model.EventAction;
import com.video.recorder.screenrecorder.R;

import org.greenrobot.eventbus.EventBus;

public abstract class ViewMenuBase extends RelativeLayout implements View.OnClickListener {
    public Context mContext;
    public View rootView;

    public ImageView btnCapture;
    public ImageView btnRecord;
    public ImageView btnEye;
    public ImageView btnHome;

    public View btnCenter;
    EventAction eventAction;

    public ViewMenuBase(Context context) {
        super(context);
        this.mContext = context;
    }


    /**
     * Subclass contract: look up btnCenter and the four buttons in rootView and register this as
     * their click listener; called from the subclass constructor right after inflation.
     */
    public abstract void init();

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ShowAnimationUtils.animate(btnCenter, btnCapture);
        ShowAnimationUtils.animate(btnCenter, btnEye);
        ShowAnimationUtils.animate(btnCenter, btnHome);
        ShowAnimationUtils.animate(btnCenter, btnRecord);



    }

    /**
     * Only btnRecord's animation carries a listener, so removal waits for that one to end. The
     * WindowManager passed in must be the one the menu was added to, since removeView throws for a
     * view that manager does not hold.
     */
    public void deAttachWithAnim(final WindowManager windowManager) {
        ShowAnimationUtils.unanimate(btnCenter, btnCapture,null);
        ShowAnimationUtils.unanimate(btnCenter, btnEye,null);
        ShowAnimationUtils.unanimate(btnCenter, btnHome,null);
        ShowAnimationUtils.unanimate(btnCenter, btnRecord, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                windowManager.removeView(ViewMenuBase.this);
            }
        });
    }

    /**
     * Maps the clicked id to an action string; for example, a tap on btnRecord posts
     * EventAction("action_record"). Any other id falls to default and posts nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCapture:
                EventBus.getDefault().post(new EventAction("action_capture"));
                Log.d("##", "onClick ACTION_CAPTURE");
                break;
            case R.id.btnRecord:
                EventBus.getDefault().post(new EventAction("action_record"));
                Log.d("##", "onClick ACTION_RECORD");
                break;
            case R.id.btnEye:
                EventBus.getDefault().post(new EventAction("action_eye"));
                Log.d("##", "onClick ACTION_EYE");
                break;
            case R.id.btnHome:
                EventBus.getDefault().post(new EventAction("action_home"));
                break;
            default:
                break;

        }

    }


}
