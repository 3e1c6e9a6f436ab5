/*
 * Tracks a real view found by id, either across an activity or under a given parent view, and
 * reports its centre, bounds and size from the view's current window location and measured size.
 * getPoint adjusts the centre for the view's rotation in quarter turns, while getRect always uses
 * the unrotated size. refreshTarget repeats the id lookup so later calls read the view now in the
 * hierarchy.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * For a view target, you should provide a view id and a activity which holds that view
 * and you should know that the system takes some space on the window, such like
 * status bar, action bar ...
 */
public class ViewTarget  implements Target{
    private View mView = null;
    private View mParentView = null;
    private Activity activity = null;
    private Integer mViewId = null;

    public ViewTarget(int viewId, Activity parentActivity){
        mView = parentActivity.findViewById(viewId);
        activity = parentActivity;
        mViewId = viewId;
    }

    public ViewTarget(int viewId, Activity parentActivity, View parentView){
        mParentView = parentView;
        mView = parentView.findViewById(viewId);
        activity = parentActivity;
        mViewId = viewId;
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
        int angle = (int)mView.getRotation() % 360;
        int centerX;
        int centerY;
        if (angle < 0) {
            angle += 360;
        }
        if (angle >= 0 && angle < 90) { //Rotate 0
            centerX = tempPoint[0] + (mView.getWidth()/ 2);
            centerY = tempPoint[1] + (mView.getHeight() / 2);
        } else if (angle >=90 && angle < 180) {//Rotate 90
            // At 90 degrees width and height swap and the centre moves left of the reported
            // location: location (40, 300) with size 200 x 80 gives (40 - 40, 300 + 100) = (0,
            // 400), versus (140, 340) unrotated.
            centerX = tempPoint[0] - (mView.getHeight() / 2);
            centerY = tempPoint[1] + (mView.getWidth()/ 2);
        } else if(angle >=180 && angle < 270) {//Rotate 180
            centerX = tempPoint[0] - (mView.getWidth()/ 2);
            centerY = tempPoint[1] - (mView.getHeight() / 2);
        } else {//Rotate 270
            centerX = tempPoint[0] + (mView.getHeight() / 2);
            centerY = tempPoint[1] - (mView.getWidth()/ 2);
        }
        return new Point(centerX, centerY);
    }

    @Override
    public Rect getRect() {
        int tempPoint[] = new int[2];
        mView.getLocationInWindow(tempPoint);
        return new Rect(tempPoint[0], tempPoint[1], tempPoint[0] + mView.getWidth(), tempPoint[1] + mView.getHeight());
    }

    @Override
    public int getWidth(){
        return mView.getWidth();
    }

    @Override
    public int getHeight(){
        return mView.getHeight();
    }

    /**
     * Null when the target was built with the two-argument constructor.
     */
    public View getParentView(){
        return mParentView;
    }
}
