// Stand-in for MPAndroidChart's Description, the chart's caption; the library can't be had
// here. The stand-in chart keeps the text but does not draw it.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String mText = "";

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
