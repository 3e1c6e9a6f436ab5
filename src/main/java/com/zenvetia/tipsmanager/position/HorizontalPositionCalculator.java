package com.zenvetia.tipsmanager.position;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.tipsmanager.targets.Target;

/**
 * Places a tip container beside its target, preferring left or right, and computes the position
 * once in the constructor; getContainerPosition then returns that stored Point.
 */
public class HorizontalPositionCalculator implements PositionCalculator{
    private int mScreenWidth, mScreenHeight;
    private Point mContainerPosition = null;
    private Target mTarget = null;
    private ViewGroup mContainerView = null;
    private int mContainerWidth, mContainerHeight;
    private int viewGroupWidthMeasureSpec, viewGroupHeightMeasureSpec;
    public static int PADDING = 20;
    public HorizontalPositionCalculator(Target target, int screenWidth, int screenHeight, ViewGroup containerView){
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mTarget = target;
        mContainerView = containerView;
        // The container may be at most the screen width wide but any height, so the measured size
        // is its natural height for that width.
        viewGroupWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        viewGroupHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // With a null container the size stays 0 and calculatePosition leaves the position null.
        if(mContainerView != null) {
            mContainerView.measure(viewGroupWidthMeasureSpec, viewGroupHeightMeasureSpec);
            mContainerWidth = mContainerView.getMeasuredWidth();
            mContainerHeight = mContainerView.getMeasuredHeight();
        }
        // Runs after measuring because every branch depends on mContainerWidth and
        // mContainerHeight.
        calculatePosition();
    }

    private void calculatePosition(){
        if(mContainerView == null)
            return;
        // Centers the container on screen; e.g. a 1080x1920 screen and a 400x300 container give
        // (340, 810).
        if(mTarget == null){//Can't find the target, calculate a position in the center of the screen.
            mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), (mScreenHeight / 2) - (mContainerHeight / 2));
            return;
        }
        Point targetPosition = mTarget.getPoint();
        // Target center in the left half: the container goes to its right unless it would not fit.
        if(targetPosition.x < mScreenWidth / 2) { //The target center in the columns of the first half.
            if (targetPosition.x + (mTarget.getWidth() / 2) + mContainerWidth < mScreenWidth) {//There is enough space on the right of the target.
                // Centers the container in the strip right of the target's right edge, and
                // vertically on screen. E.g. screen 1080, target x 200 width 100: strip starts at
                // 250, width 830, so x = 250 + 415 - containerWidth/2.
                mContainerPosition = new Point(targetPosition.x + (mTarget.getWidth() / 2) + ((mScreenWidth - (targetPosition.x + (mTarget.getWidth() / 2))) / 2) - (mContainerWidth / 2), (mScreenHeight / 2) - (mContainerHeight / 2));
            } else {//There is not enough space on the right side, but there is space on other sides.
                int spaceOnRight = mScreenWidth - (targetPosition.x + (mTarget.getWidth() / 2));
                int spaceOnTop = targetPosition.y - (mTarget.getHeight() / 2);
                int spaceOnBottom = mScreenHeight - (targetPosition.y + (mTarget.getHeight() / 2));
                // The largest free side wins; ties favour the right side, and the final else also
                // falls back to the right side, at PADDING from the target edge.
                if (spaceOnRight >= spaceOnTop && spaceOnRight >= spaceOnBottom)//There is enough space in the right side.
                    mContainerPosition = new Point(targetPosition.x + (mTarget.getWidth() / 2) + PADDING, (mScreenHeight / 2) - (mContainerHeight / 2));
                else if(spaceOnTop > spaceOnRight && spaceOnTop > spaceOnBottom)//There is enough space in the top side.
                    mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), ((targetPosition.y - (mTarget.getHeight() / 2)) / 2) - (mContainerHeight / 2));
                else if(spaceOnBottom > spaceOnRight && spaceOnBottom > spaceOnTop)//There is enough space in the bottom side.
                    mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), (mScreenHeight - (targetPosition.y + (mTarget.getHeight() / 2))) / 2 + targetPosition.y + (mTarget.getHeight() / 2) - (mContainerHeight / 2));
                else
                    mContainerPosition = new Point(targetPosition.x + (mTarget.getWidth() / 2) + PADDING, (mScreenHeight / 2) - (mContainerHeight / 2));
            }
        } else {// The target center in the columns of the second half.
            // Target center in the right half; the left side is used only when the gap left of the
            // target is at least the container width.
            if(targetPosition.x - (mTarget.getWidth() / 2) < mContainerWidth){//There is not enough space on the left side, but there is space on other sides.
                int spaceOnLeft = targetPosition.x - (mTarget.getWidth() / 2);
                int spaceOnTop = targetPosition.y - (mTarget.getHeight() / 2);
                int spaceOnBottom = mScreenHeight - (targetPosition.y + (mTarget.getHeight() / 2));
                // Ties favour the left side, which is pinned at PADDING from the screen edge
                // rather than next to the target.
                if (spaceOnLeft >= spaceOnTop && spaceOnLeft >= spaceOnBottom)//There is enough space on the left side.
                    mContainerPosition = new Point(PADDING, (mScreenHeight / 2) - (mContainerHeight / 2));
                else if(spaceOnTop > spaceOnLeft && spaceOnTop > spaceOnBottom)//There is enough space on the top side.
                    mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), ((targetPosition.y - (mTarget.getHeight() / 2)) / 2) - (mContainerHeight / 2));
                else if(spaceOnBottom > spaceOnLeft && spaceOnBottom > spaceOnTop)//There is enough space on the bottom side.
                    mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), (mScreenHeight - (targetPosition.y + (mTarget.getHeight() / 2))) / 2 + targetPosition.y + (mTarget.getHeight() / 2) - (mContainerHeight / 2));
                else
                    mContainerPosition = new Point(PADDING, (mScreenHeight / 2) - (mContainerHeight / 2));
            } else{//There is enough space on the left side.
                // Centers the container in the strip between the screen's left edge and the
                // target's left edge.
                mContainerPosition = new Point(((targetPosition.x - (mTarget.getWidth() / 2)) / 2) - (mContainerWidth / 2),(mScreenHeight / 2) - (mContainerHeight / 2));
            }
        }
    }

    @Override
    public Point getContainerPosition(){
        return mContainerPosition;
    }
}
