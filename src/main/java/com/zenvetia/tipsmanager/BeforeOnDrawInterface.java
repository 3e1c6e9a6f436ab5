package com.zenvetia.tipsmanager;

import android.content.Context;

/**
 * Called by BackgroundView before each draw.
 */
public interface BeforeOnDrawInterface {
    /**
     * Runs on every draw, so it can be called many times per window.
     */
    void OnBeforeDraw(Context context);
}
