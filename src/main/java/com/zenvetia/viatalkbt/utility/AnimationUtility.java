/*
 * Static helpers that start a one-shot animation on a given view: six 500 ms slides, each along
 * one axis, and one 1000 ms full turn. Offsets use RELATIVE_TO_SELF, so 1.5f means one and a half
 * times the view's own width for x or its height for y. None of them sets fillAfter, so when an
 * animation ends the view is drawn back at its layout position; the layout itself never moves.
 */
package com.zenvetia.viatalkbt.utility;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtility
{
    /**
     * Slides in from the right. For example, a 200 px wide view starts drawn 300 px right of its
     * place and moves back into place over 500 ms.
     */
    public static void startTranslateAnimationFromRight(View v)
    {
        // AnimationSet(true) makes its children share the set's interpolator; here the set wraps a
        // single translate.
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(500);
        animationSet.addAnimation(translateAnimation);
        v.startAnimation(animationSet);
    }

    /**
     * The mirror of the right-hand slide: the view starts 1.5 widths to the left of its place.
     */
    public static void startTranslateAnimationFromLeft(View v)
    {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1.5f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(500);
        animationSet.addAnimation(translateAnimation);
        v.startAnimation(animationSet);
    }

    /**
     * Slides the view 1.5 widths out to the right. Because fillAfter is not set, the view
     * reappears in place once the animation ends.
     */
    public static void startTranslateAnimationToRight(View v)
    {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(500);
        animationSet.addAnimation(translateAnimation);
        v.startAnimation(animationSet);
    }

    public static void startTranslateAnimationToLeft(View v)
    {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.5f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(500);
        animationSet.addAnimation(translateAnimation);
        v.startAnimation(animationSet);
    }

    /**
     * Moves the view 1.5 heights down, for example 120 px for an 80 px tall view.
     */
    public static void startTranslateAnimationToBottom(View v)
    {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.5f);
        translateAnimation.setDuration(500);
        animationSet.addAnimation(translateAnimation);
        v.startAnimation(animationSet);
    }

    /**
     * The reverse of the bottom slide: the view starts 1.5 heights below its place and comes up
     * into it.
     */
    public static void startTranslateAnimationFromBottom(View v)
    {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.5f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(500);
        animationSet.addAnimation(translateAnimation);
        v.startAnimation(animationSet);
    }

    public static void startRotateAnimation(View v)
    {
        // Turns the view once clockwise, from 0 to 360 degrees, around its centre as set by the
        // 0.5f pivots.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        v.startAnimation(rotateAnimation);
    }
}
