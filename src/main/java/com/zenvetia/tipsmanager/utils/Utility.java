package com.zenvetia.tipsmanager.utils;

import android.app.Activity;
import android.content.res.Resources;

import com.zenvetia.tipsmanager.targets.Target;

/**
 * Screen-size and radius helpers for the tips windows.
 */
public class Utility {
    /**
     * Smallest radius of a focus circle, so the ring artwork always has a size to scale to.
     */
    private static final float MIN_RADIUS = 10F;

    /**
     * 0 when the platform has no such dimension.
     */
    public static int getStatusBarHeight(Activity activity) {
        return getDimension(activity, "status_bar_height");
    }

    /**
     * 0 when the device shows no navigation bar.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        // If the flag resource does not exist, the height is read anyway.
        if (id > 0 && !res.getBoolean(id))
            return 0;
        return getDimension(activity, "navigation_bar_height");
    }

    /**
     * Radius of the circle that encloses the target: half its diagonal.
     * For example, a 60 x 80 target gives 50.
     */
    public static float caculateRadius(Target target) {
        float radius = (float) Math.hypot(target.getWidth(), target.getHeight()) / 2;
        // A zero-size target gets MIN_RADIUS instead of 0.
        return Math.max(radius, MIN_RADIUS);
    }

    private static int getDimension(Activity activity, String name) {
        Resources res = activity.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // Pixel size of a platform dimension looked up by name; 0 when it does not exist.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
