// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no Maven registry serves: only
// what the app calls, written from its callers. No screen of the app draws a chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The bar chart view of the layouts; it draws nothing.
 */
public class BarChart extends View {

    /**
     * Unlike MPAndroidChart's BarChart, this view never draws bars.
     */
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
