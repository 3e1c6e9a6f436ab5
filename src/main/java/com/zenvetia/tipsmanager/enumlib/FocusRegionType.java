package com.zenvetia.tipsmanager.enumlib;

/**
 * Shape of the region that the background leaves clear around a target.
 */
public enum FocusRegionType {
    CIRCLE,
    ROUND_RECT,
    RECT
}
