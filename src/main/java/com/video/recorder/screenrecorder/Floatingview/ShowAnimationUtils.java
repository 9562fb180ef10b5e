/*
 * Plays short move-and-fade transitions between two views: animate brings newView in from where
 * view sits, and unanimate sends it back there. Both build an AnimationSet of a translate and an
 * alpha animation, each lasting ANIM_DURATION ms, and start it on newView. fillAfter keeps the
 * last frame in place after the set ends.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class ShowAnimationUtils {

    private static final int ANIM_DURATION = 100;

    public static void animate(View view, View newView) {

        AnimationSet animationSet = new AnimationSet(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(ANIM_DURATION);
        alphaAnimation.setFillAfter(true);

        // The start offset is the gap between the two views, so newView first appears over view.
        // With view.getX() at 100 and newView.getX() at 300, it starts at -200 and slides to 0.
        TranslateAnimation translateAnimation = new TranslateAnimation(view.getX() - newView.getX(), 0,
                view.getY() - newView.getY(), 0);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setDuration(ANIM_DURATION);
        translateAnimation.setFillAfter(true);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);

        newView.startAnimation(animationSet);
    }

    public static void unanimate(View view, View newView, Animation.AnimationListener animationListener) {

        AnimationSet animationSet = new AnimationSet(true);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(ANIM_DURATION);
        alphaAnimation.setFillAfter(true);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, view.getX() - newView.getX(), 0,
                view.getY() - newView.getY());
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        translateAnimation.setDuration(ANIM_DURATION);
        translateAnimation.setFillAfter(true);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        // The listener is set on the whole set, so it fires once, when the translate and the fade
        // have both ended.
        animationSet.setAnimationListener(animationListener);

        newView.startAnimation(animationSet);
    }
}
