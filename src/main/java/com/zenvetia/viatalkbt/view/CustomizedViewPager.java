/*
 * A ViewPager whose swiping can be turned off with setPagingEnabled; its touch handlers also catch
 * IllegalArgumentException from the base pager, log it and report the event as not handled.
 */
package com.zenvetia.viatalkbt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomizedViewPager extends ViewPager {
    private boolean isPagingEnabled = true;

    public CustomizedViewPager(Context context) {
        super(context);
    }

    public CustomizedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // With paging off the && short-circuits, so the base pager never sees the event and no
            // swipe starts.
            return isPagingEnabled && super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.d("CustomizedViewPager", "ViewPager IllegalArgumentException");
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // Returning false here lets child views keep the touch while paging is off.
            return isPagingEnabled && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.d("CustomizedViewPager", "ViewPager IllegalArgumentException");
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        isPagingEnabled = enabled;
    }
}
