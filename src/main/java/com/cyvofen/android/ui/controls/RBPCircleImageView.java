/*
 * ImageView whose content is clipped to a circle. The circle is centred in the view with the
 * radius given by setRadius. Each draw rebuilds the clip path from the current size and the
 * radius.
 */
package com.cyvofen.android.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws the image clipped to a circle of the given radius around the centre.
 */
public class RBPCircleImageView extends ImageView
{
    /**
     * Reused across draws to avoid allocating a Path per frame; reset at the start of every
     * onDraw.
     */
    private final Path path = new Path();
    private float radius = 0;

    public RBPCircleImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // clipPath is not hardware accelerated before API 18
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setRadius(float radius)
    {
        this.radius = radius;

        // Redraws with the new radius immediately.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        path.reset();
        // The centre is recomputed each draw, so the circle follows size changes without extra
        // hooks.
        path.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);

        // Saving and restoring to this count keeps the clip from affecting anything drawn after
        // the image.
        int save = canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
