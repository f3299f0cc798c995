// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no Maven registry serves: only
// what the app calls, written from its callers. No screen of the app draws a chart.
package com.github.mikephil.charting.data;

/**
 * One bar: its position x and its value y.
 */
public class BarEntry {

    private final float x;
    private final float y;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
