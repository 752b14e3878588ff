/*
 * Draws the text view only inside a bottom band whose height is the progress fraction, so the text
 * fills from the bottom up as progress rises. setProgress stores the fraction and requests a
 * redraw.
 */
package com.cyvofen.android.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class RBPProgressTextView extends RBPTextView
{
	private float progress = 0;
	
	public RBPProgressTextView(Context context) 
	{
		super(context);
	}
	
	public RBPProgressTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public RBPProgressTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		Path path = new Path();
		int save = canvas.save();

		float height = canvas.getHeight();
		float width = canvas.getWidth();
		// With progress 0 the rect is empty (its top equals the height), so nothing is drawn. With
		// 0.25 on a 100-pixel canvas, rows 75 to 100 are kept.
		path.addRect(0, height * (1 - progress), width, height, Path.Direction.CW);
		
		// clipPath is not hardware accelerated before API 16
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		// If clipping is unsupported, a warning is logged and the text is drawn without a clip.
		try
		{
			canvas.clipPath(path);
		} catch (UnsupportedOperationException ex)
		{
			Log.w("RBPProgressTextView", "onDraw", ex);
		}
		
		super.onDraw(canvas);

		// Restoring the canvas removes the clip, so later drawing on this canvas is not limited to
		// the band.
		canvas.restoreToCount(save);
	}
	
	public void setProgress(float progress)
	{
		this.progress = progress;
			
		invalidate();
	}
}
