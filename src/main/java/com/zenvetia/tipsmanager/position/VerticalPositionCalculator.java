package com.zenvetia.tipsmanager.position;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.zenvetia.tipsmanager.targets.Target;

/**
 * Places a tip container above or below its target, computing the position once in the
 * constructor; getContainerPosition returns the stored Point, null when the container is null.
 */
public class VerticalPositionCalculator implements PositionCalculator {
    private int mScreenWidth, mScreenHeight;
    private Point mContainerPosition = null;
    private Target mTarget = null;
    private ViewGroup mContainerView = null;
    private int mContainerWidth, mContainerHeight;
    private int viewGroupWidthMeasureSpec, viewGroupHeightMeasureSpec;
    public static int PADDING = 20;

    public VerticalPositionCalculator(Target target, int screenWidth, int screenHeight, ViewGroup containerView) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mTarget = target;
        mContainerView = containerView;
        // Width is capped at the screen width and height is unspecified, so the container reports
        // its natural height for that width.
        viewGroupWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST);
        viewGroupHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if(mContainerView != null) {
            mContainerView.measure(viewGroupWidthMeasureSpec, viewGroupHeightMeasureSpec);
            mContainerWidth = mContainerView.getMeasuredWidth();
            mContainerHeight = mContainerView.getMeasuredHeight();
        }
        // Must follow the measurement, since the placement uses the measured container size.
        calculatePosition();
    }

    private void calculatePosition(){
        if(mContainerView == null)
            return;
        // No target: the container is centered on the whole screen.
        if(mTarget == null){//Can't find the target, calculate a position in the center of the screen.
            mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), (mScreenHeight / 2) - (mContainerHeight / 2));
            return;
        }
        Point targetPosition = mTarget.getPoint();
        // Target center in the upper half: below the target is preferred when the container fits
        // there.
        if(targetPosition.y < mScreenHeight / 2) { //The target center in the rows of the first half.
            if (targetPosition.y + (mTarget.getHeight() / 2) + mContainerHeight < mScreenHeight) {//There is enough space below the target.
                // Centers the container horizontally and within the strip between the target's
                // bottom edge and the screen bottom. E.g. screen height 1920, target bottom 400:
                // strip height 1520, y = 400 + 760 - containerHeight/2.
                mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), ((targetPosition.y + (mTarget.getHeight() / 2)) + ((mScreenHeight - (targetPosition.y + (mTarget.getHeight() / 2))) / 2) - (mContainerHeight / 2)));
            } else {
                // This value is always overwritten by one of the branches below.
                mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), (targetPosition.y + (mTarget.getHeight() / 2) + PADDING));
                int spaceOnBottom = mScreenHeight - (targetPosition.y + (mTarget.getHeight() / 2));
                int spaceOnLeft = targetPosition.x - (mTarget.getWidth() / 2);
                int spaceOnRight = mScreenWidth - (targetPosition.x + (mTarget.getWidth() / 2));
                // Largest free side wins; ties and the final else both fall back to below the
                // target.
                if(spaceOnBottom >= spaceOnLeft && spaceOnBottom >= spaceOnRight)//There is enough space on bottom.
                    mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), ((targetPosition.y + (mTarget.getHeight() / 2)) + ((mScreenHeight - (targetPosition.y + (mTarget.getHeight() / 2))) / 2) - (mContainerHeight / 2)));
                else if(spaceOnLeft > spaceOnBottom && spaceOnLeft > spaceOnRight)//There is enough space on the left side.
                    mContainerPosition = new Point(((targetPosition.x - (mTarget.getWidth() / 2)) / 2) - (mContainerWidth / 2),(mScreenHeight / 2) - (mContainerHeight / 2));
                else if(spaceOnRight > spaceOnBottom && spaceOnRight > spaceOnLeft)//There is enough space on the right side.
                    mContainerPosition = new Point(targetPosition.x + (mTarget.getWidth() / 2) + ((mScreenWidth - (targetPosition.x + (mTarget.getWidth() / 2))) / 2) - (mContainerWidth / 2), (mScreenHeight / 2) - (mContainerHeight / 2));
                else//There is no enough space anywhere on the screen. Still below the target.
                    mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), ((targetPosition.y + (mTarget.getHeight() / 2)) + ((mScreenHeight - (targetPosition.y + (mTarget.getHeight() / 2))) / 2) - (mContainerHeight / 2)));
            }
        } else {// The target center in the rows of the second half.
            // Target center in the lower half; the container fails to fit above when half the
            // target height plus the container height exceeds the target's center y.
            if(mTarget.getHeight() / 2 + mContainerHeight > targetPosition.y){//There is not enough space on the top, but there is space on other sides.
                int spaceOnTop = targetPosition.y - (mTarget.getHeight() / 2);
                int spaceOnLeft = targetPosition.x - (mTarget.getWidth() / 2);
                int spaceOnRight = mScreenWidth - (targetPosition.x + (mTarget.getWidth() / 2));
                // Ties favour the top side, and the final else also places the container above.
                if (spaceOnTop >= spaceOnLeft && spaceOnTop >= spaceOnRight)//There is enough space on the top side.
                    mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), ((targetPosition.y - (mTarget.getHeight() / 2)) / 2) - (mContainerHeight / 2));
                else if(spaceOnLeft > spaceOnTop && spaceOnLeft > spaceOnRight)//There is enough space on the left side.
                    mContainerPosition = new Point(((targetPosition.x - (mTarget.getWidth() / 2)) / 2) - (mContainerWidth / 2), (mScreenHeight / 2) - (mContainerHeight / 2));
                else if (spaceOnRight > spaceOnTop && spaceOnRight > spaceOnLeft)//There is enough space on the right side.
                    mContainerPosition = new Point(targetPosition.x + (mTarget.getWidth() / 2) + ((mScreenWidth - (targetPosition.x + (mTarget.getWidth() / 2))) / 2) - (mContainerWidth / 2), (mScreenHeight / 2) - (mContainerHeight / 2));
                else
                    mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), ((targetPosition.y - (mTarget.getHeight() / 2)) / 2) - (mContainerHeight / 2));
            } else {
                // Centers the container in the strip between the screen top and the target's top
                // edge.
                mContainerPosition = new Point((mScreenWidth / 2) - (mContainerWidth / 2), ((targetPosition.y - (mTarget.getHeight() / 2)) / 2) - (mContainerHeight / 2));
            }
        }
    }

    @Override
    public Point getContainerPosition(){
        return mContainerPosition;
    }
}
