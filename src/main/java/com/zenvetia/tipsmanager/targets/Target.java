package com.zenvetia.tipsmanager.targets;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Something on the screen that a tips window points at: its center, its bounds and its size,
 * in window coordinates.
 */
public interface Target {
    /**
     * Looks the target up again, so the values below follow the current layout.
     */
    void refreshTarget();

    Point getPoint();

    Rect getRect();

    int getWidth();

    int getHeight();
}
