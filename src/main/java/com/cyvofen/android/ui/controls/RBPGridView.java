/*
 * A grid view that exposes the protected computeVerticalScrollOffset through
 * RBPCollectionViewScrolling, so scroll-tracking code can handle it the same way as the matching
 * list view.
 */
package com.cyvofen.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class RBPGridView extends GridView implements RBPCollectionViewScrolling
{
	public RBPGridView(Context context)
	{
		super(context);
	}
	
	public RBPGridView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public RBPGridView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	@Override
	public int getVerticalScrollOffset()
	{
		return super.computeVerticalScrollOffset();
	}
}
