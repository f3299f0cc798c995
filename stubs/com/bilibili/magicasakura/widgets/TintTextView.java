// Stand-in for magicasakura (com.bilibili.magicasakura), which no Maven registry serves: only what
// the app calls (a TextView type for its layouts), written from its callers.
package com.bilibili.magicasakura.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text view that takes its tint from the theme, as AppCompatTextView does.
 */
public class TintTextView extends AppCompatTextView {

    /**
     * Unlike magicasakura's text view, this one ignores the library's own tint attributes.
     */
    public TintTextView(Context context) {
        super(context);
    }

    public TintTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
