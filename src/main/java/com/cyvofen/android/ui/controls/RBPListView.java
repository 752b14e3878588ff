/*
 * A list view that exposes the protected computeVerticalScrollOffset through
 * RBPCollectionViewScrolling, so scroll-tracking code can handle it the same way as the matching
 * grid view.
 */
package com.cyvofen.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class RBPListView extends ListView implements RBPCollectionViewScrolling
{
	public RBPListView(Context context)
	{
		super(context);
	}

	public RBPListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public RBPListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	@Override
	public int getVerticalScrollOffset()
	{
		return super.computeVerticalScrollOffset();
	}
}
