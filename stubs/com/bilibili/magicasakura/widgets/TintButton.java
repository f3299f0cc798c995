// Stand-in for magicasakura (com.bilibili.magicasakura), which no Maven registry serves: only what
// the app calls (a Button type for its layouts), written from its callers.
package com.bilibili.magicasakura.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button that takes its tint from the theme, as AppCompatButton does.
 */
public class TintButton extends AppCompatButton {

    /**
     * Unlike magicasakura's button, this one ignores the library's own tint attributes.
     */
    public TintButton(Context context) {
        super(context);
    }

    public TintButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
