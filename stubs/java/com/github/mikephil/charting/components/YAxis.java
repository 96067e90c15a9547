// Stand-in for MPAndroidChart's YAxis, which can't be had here.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
