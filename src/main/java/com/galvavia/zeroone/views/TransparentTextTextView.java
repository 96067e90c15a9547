package com.galvavia.zeroone.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The text view of the main screen's tabs. The selected tab gets a background drawable; the text
 * itself is drawn as usual.
 */
public class TransparentTextTextView extends AppCompatTextView {
    public TransparentTextTextView(Context context) {
        super(context);
    }

    public TransparentTextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
