package com.galvavia.zeroone.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The avatar's image view, which Glide loads the person's picture into.
 */
public class BezelImageView extends AppCompatImageView {
    public BezelImageView(Context context) {
        super(context);
    }

    public BezelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
