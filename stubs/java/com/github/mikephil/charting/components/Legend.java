// Stand-in for MPAndroidChart's Legend, which can't be had here. The stand-in chart draws no
// legend; it only keeps whether one is wanted.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
