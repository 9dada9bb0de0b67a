package com.melretor.copd_congress.helper;

import android.content.res.Resources;

/**
 * Layout arithmetic: density conversion and touch distances.
 ***/
public class LayoutHelper {
    /**
     * Converts density independent pixels to pixels on this device's display.
     ***/
    public static float dipToPixels(float dipValue) {
        return dipValue * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The distance between two points, e.g. where a touch was pressed and released.
     ***/
    public static float calculateDistance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
