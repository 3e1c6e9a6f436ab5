package com.zenvetia.tipsmanager.position;

import android.graphics.Point;

/**
 * Works out where the tips container goes, top-left corner in screen coordinates.
 */
public interface PositionCalculator {
    Point getContainerPosition();
}
