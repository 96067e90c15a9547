// Stand-in for MPAndroidChart's AxisBase, which can't be had here.
package com.github.mikephil.charting.components;

/**
 * An axis. A minimum or maximum that is set fixes that end of the axis; an unset end follows
 * the data.
 */
public abstract class AxisBase extends ComponentBase {

    private Float mMinimum;
    private Float mMaximum;
    private int mLabelCount = 6;

    public void setAxisMinimum(float min) {
        mMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mMaximum = max;
    }

    public void resetAxisMinimum() {
        mMinimum = null;
    }

    public void resetAxisMaximum() {
        mMaximum = null;
    }

    public boolean isAxisMinCustom() {
        return mMinimum != null;
    }

    public boolean isAxisMaxCustom() {
        return mMaximum != null;
    }

    /**
     * @return the set minimum, or 0 when none is set
     */
    public float getAxisMinimum() {
        return mMinimum != null ? mMinimum : 0f;
    }

    /**
     * @return the set maximum, or 0 when none is set
     */
    public float getAxisMaximum() {
        return mMaximum != null ? mMaximum : 0f;
    }

    public void setLabelCount(int count) {
        mLabelCount = count;
    }

    public int getLabelCount() {
        return mLabelCount;
    }
}
