// Stand-in for MPAndroidChart's ILineDataSet, which can't be had here.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * What a chart reads from one line: its points in order, colour, width, label and visibility.
 */
public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    float getLineWidth();

    String getLabel();

    boolean isVisible();
}
