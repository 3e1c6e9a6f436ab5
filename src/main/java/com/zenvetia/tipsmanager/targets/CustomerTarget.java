/*
 * Describes a target by a caller-supplied rectangle {left, top, right, bottom}, while also holding
 * a view looked up by id across the activity or under a given parent view. Size, bounds and centre
 * are computed from the array. The view's rotation is the only value from it that changes a
 * result, by picking the centre formula. refreshTarget repeats the id lookup so rotation is read
 * from the current view.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class CustomerTarget implements Target {
    private View mView = null;
    private View mParentView = null;
    private Activity activity = null;
    private Integer mViewId = null;
    /**
     * Expected to hold four entries in window pixels; the array reference is stored as given, so
     * later changes by the caller show up in every result.
     */
    private int[] mRectXY;

    /**
     * @param toRectPoint[0] = x of left-top
     * @param toRectPoint[1] = y of left-top
     * @param toRectPoint[2] = x of right-bottom
     * @param toRectPoint[3] = y of right-bottom
     */
    public CustomerTarget(int viewId, Activity parentActivity, int[] toRectPoint){
        mView = parentActivity.findViewById(viewId);
        activity = parentActivity;
        mViewId = viewId;
        mRectXY = toRectPoint;
    }

    public CustomerTarget(int viewId, Activity parentActivity, View parentView, int[] toRectPoint){
        mParentView = parentView;
        mView = parentView.findViewById(viewId);
        activity = parentActivity;
        mViewId = viewId;
        mRectXY = toRectPoint;
    }

    @Override
    public void refreshTarget(){
        if(activity != null && mViewId != null){
            if(mParentView != null)
                mView = mParentView.findViewById(mViewId);
            else
                mView = activity.findViewById(mViewId);
        }
    }

    @Override
    public Point getPoint() {
        int[] tempPoint = new int[2];
        mView.getLocationInWindow(tempPoint);
        // Rotation is truncated to whole degrees and wrapped: -90 gives -90 % 360 = -90, then +360
        // = 270, landing in the last branch; 450 becomes 90.
        int angle = (int)mView.getRotation() % 360;
        int centerX;
        int centerY;
        if (angle < 0) {
            angle += 360;
        }
        if (angle >= 0 && angle < 90) { //Rotate 0
            // Example with {100, 200, 300, 260}: at 0 degrees the centre is (100 + 100, 200 + 30)
            // = (200, 230); at 90 degrees the next branch swaps width and height, giving (100 -
            // 30, 200 + 100) = (70, 300).
            centerX = mRectXY[0] + (mRectXY[2] - mRectXY[0])/2;
            centerY = mRectXY[1] + (mRectXY[3] - mRectXY[1])/2;
        } else if (angle >=90 && angle < 180) {//Rotate 90
            centerX = mRectXY[0] - (mRectXY[3] - mRectXY[1])/2;
            centerY = mRectXY[1] + (mRectXY[2] - mRectXY[0])/2;
        } else if(angle >=180 && angle < 270) {//Rotate 180
            centerX = mRectXY[0] - (mRectXY[2] - mRectXY[0])/2;
            centerY = mRectXY[1] - (mRectXY[3] - mRectXY[1])/2;
        } else {//Rotate 270
            centerX = mRectXY[0] + (mRectXY[3] - mRectXY[1])/2;
            centerY = mRectXY[1] - (mRectXY[2] - mRectXY[0])/2;
        }
        return new Point(centerX, centerY);
    }

    @Override
    public Rect getRect() {
        int tempPoint[] = new int[2];
        mView.getLocationInWindow(tempPoint);
        return new Rect(mRectXY[0], mRectXY[1], mRectXY[2], mRectXY[3]);
    }

    @Override
    public int getWidth(){
        return mRectXY[2] - mRectXY[0];
    }

    @Override
    public int getHeight(){
        return mRectXY[3] - mRectXY[1];
    }
}
