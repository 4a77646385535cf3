/*
 * A TextView subclass that adds no behaviour. Its three constructors forward to the matching
 * TextView ones, so XML layouts can inflate it.
 */
package com.lordavia.metaldecector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextview extends TextView {
    public MyTextview(Context context) {
        super(context);
    }

    public MyTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTextview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
