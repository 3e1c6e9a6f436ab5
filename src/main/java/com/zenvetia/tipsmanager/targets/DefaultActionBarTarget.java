/*
 * Locates the activity's action bar container inside the window's decor view and reports its
 * centre, bounds and size in window coordinates. The constructor runs the lookup at once, so an
 * activity without such a container throws from the constructor, and getPoint and getRect throw
 * the same way if the view is ever missing.
 */
package com.zenvetia.tipsmanager.targets;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Locate the system default actionbar
 */
public class DefaultActionBarTarget implements Target {
    private Activity _mActivity;
    private View mView;

    public DefaultActionBarTarget(Activity activity) {
        this._mActivity = activity;
        this.refreshTarget();
    }

    @Override
    public void refreshTarget(){
        View decorView = _mActivity.getWindow().getDecorView();
        // The id name is resolved first in the app's own package, then in the platform's "android"
        // package if no view was found.
        mView = decorView.findViewById(_mActivity.getResources().
                getIdentifier("action_bar_container", "id", _mActivity.getPackageName()));
        // If not find
        if (mView == null) {
            mView = decorView.findViewById(_mActivity.getResources().
                    getIdentifier("action_bar_container", "id", "android"));
        }
        if(mView == null)
            throw new RuntimeException("Can not find the system default actionbar");
    }

    @Override
    public Point getPoint() {
        if(mView == null)
            throw new RuntimeException("Can not find the system default actionbar");
        int[] tempPoint = new int[2];
        mView.getLocationInWindow(tempPoint);
        // Centre is the window location plus half the size, e.g. location (0, 48) with size 1080 x
        // 112 gives (540, 104).
        int centerX = tempPoint[0] + (mView.getWidth()/ 2);
        int centerY = tempPoint[1] + (mView.getHeight() / 2);
        return new Point(centerX, centerY);
    }

    @Override
    public Rect getRect() {
        if(mView == null)
            throw new RuntimeException("Can not find the system default actionbar");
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
}
