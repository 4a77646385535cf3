/*
 * A TextView subclass with no behaviour of its own; the two-argument constructor is the one used
 * when it is inflated from layout XML.
 */
package com.lordavia.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The splash screen's skip counter. The ad SDKs draw their own countdown, so this stays a plain
 * text view.
 */
public class SkipCounterView extends TextView {

    public SkipCounterView(Context context) {
        super(context);
    }

    public SkipCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
