/*
 * Custom view that draws one filled bar under the selected tab. The view's width is split evenly
 * across optionCount tabs. Changing the selection redraws the bar at the new slot.
 */
package com.cyvofen.android.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cyvofen.android.R;

/**
 * Underline under the selected tab. The number of tabs comes from the optionCount attribute, 3 by
 * default.
 */
public class RBPTabIndicator extends View
{
    private final Paint paint = new Paint();
    private int optionCount;
    private int selectedOption = 0;

    public RBPTabIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RBPTabIndicator);
        optionCount = a.getInt(R.styleable.RBPTabIndicator_optionCount, 3);
        a.recycle();
        // The bar colour is the brand clickable-text colour, fixed at construction.
        paint.setColor(context.getResources().getColor(R.color.clickable_text_brand));
    }

    public void setSelectedOption(int selectedOption)
    {
        this.selectedOption = selectedOption;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // E.g. a 300-px view with 3 options gives slots 100 px wide; selecting option 1 fills x
        // 100–200 across the full height.
        float width = getWidth() / (float) optionCount;
        canvas.drawRect(selectedOption * width, 0, (selectedOption + 1) * width, getHeight(), paint);
    }
}
