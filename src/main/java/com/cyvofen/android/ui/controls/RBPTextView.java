/*
 * TextView that adds an int alpha overload so callers can pass 0–255 values.
 */
package com.cyvofen.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RBPTextView extends TextView
{
    public RBPTextView(Context context)
    {
        super(context);
    }

    public RBPTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RBPTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Alpha on the 0-255 scale, as RBPDrawerToggle passes it.
     */
    public void setAlpha(int alpha)
    {
        // E.g. 128 becomes about 0.50; the float argument resolves to View's setAlpha(float), not
        // back to this method.
        setAlpha(alpha / 255f);
    }
}
