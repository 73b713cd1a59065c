/*
 * Only a paint style exists: getPaintStyle makes it on first use, and saveState and restoreState
 * forward to it.
 */
package com.selrolor.selrolor.style;

import com.selrolor.selrolor.Style;
import com.selrolor.selrolor.surface.HistoryState;

/**
 * Creates each style once and keeps it, so history states reach every style made.
 */
public final class StylesFactory {
    private static Style mPaintStyle;

    public static Style getPaintStyle() {
        if (mPaintStyle == null) {
            mPaintStyle = new PaintStyle();
        }
        return mPaintStyle;
    }

    public static void saveState(HistoryState state) {
        // Before the first getPaintStyle call, states are neither written here nor read back.
        if (mPaintStyle != null) {
            mPaintStyle.saveState(state);
        }
    }

    public static void restoreState(HistoryState state) {
        if (mPaintStyle != null) {
            mPaintStyle.restoreState(state);
        }
    }
}
