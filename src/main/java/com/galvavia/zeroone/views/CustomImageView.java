package com.galvavia.zeroone.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.galvavia.zeroone.R;

/**
* To set mode we should wrap content for one of these properties.
* If required set width and height make relative.
* Example as below:
* <com.galvavia.zeroone.views.CustomImageView
        android:layout_width="wrap_content"
        android:layout_height="150dp"
        android:scaleType="fitCenter"
        app:useProperty="widthWins" />
        *
* If use property attribute is widthWins then        height: width = 1: 1
* If use property attribute is heightWins then       width: height = 1: 1
* If use property attribute is not set               width: height = 1: 1
*
* */
public class CustomImageView extends AppCompatImageView {
    /**
     * These are compared with the integer read from the styleable, so they must match the values
     * the attribute declares.
     */
    private final int PROPERTY_HEIGHT  = 1;
    private final int PROPERTY_WIDTH   = 2;

    private int useProperty;


    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styleAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomImageView);
        // Index 0 is the first attribute of R.styleable.CustomImageView, and when it is unset the
        // width decides the size.
        useProperty = styleAttributes.getInt(R.styleable.CustomImageView_useProperty, PROPERTY_WIDTH);
        styleAttributes.recycle();
    }

    public CustomImageView(Context context) {
        this(context, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call runs first, but its measured size is replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These are spec sizes, so with wrap_content they give the space offered by the parent,
        // not the image's own size.
        int calculatedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int calculatedHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (useProperty == PROPERTY_WIDTH) {
            // Copies the width to make a square: a 300px width spec gives 300x300 whatever the
            // height spec says.
            calculatedHeight = MeasureSpec.getSize(widthMeasureSpec);
        } else if (useProperty == PROPERTY_HEIGHT) {
            calculatedWidth = MeasureSpec.getSize(heightMeasureSpec);
        }

        setMeasuredDimension(calculatedWidth, calculatedHeight);
    }
}
