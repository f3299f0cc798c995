// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no Maven registry serves: only
// what the app calls, written from its callers. No screen of the app draws a chart.
package com.github.mikephil.charting.interfaces.datasets;

/**
 * A set of bars drawn together.
 */
public interface IBarDataSet {
}
