// Stand-in for MPAndroidChart's ComponentBase, the shared part of a chart's axes, legend and
// description; the library can't be had here.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
