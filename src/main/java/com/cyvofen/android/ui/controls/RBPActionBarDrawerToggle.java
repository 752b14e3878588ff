/*
 * Fades the top layer of an image button's layered drawable as the start drawer slides, and opens
 * or closes that drawer when the button is tapped. The constructor only sets up the click, so the
 * fade works only if the drawer layout also gets this object as its listener.
 */
package com.cyvofen.android.ui.controls;

import android.graphics.drawable.LayerDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

public class RBPActionBarDrawerToggle implements DrawerLayout.DrawerListener, View.OnClickListener
{
	private final DrawerLayout mDrawerLayout;
	private final ImageButton mButton;
	private final LayerDrawable mDrawable;

	public RBPActionBarDrawerToggle(DrawerLayout drawerLayout, ImageButton imageButton)
	{
		mButton = imageButton;
		mDrawerLayout = drawerLayout;
		
		// The cast throws unless the button's drawable is a LayerDrawable, and the fade always
		// acts on layer index 1.
		mDrawable = (LayerDrawable)mButton.getDrawable();
		mButton.setOnClickListener(this);
	}
	   
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) 
	{
		// slideOffset runs from 0 (closed) to 1 (open), so alpha goes from 255 to 0. For example,
		// 0.5 gives 255 - 127.5, which truncates to 127.
		mDrawable.getDrawable(1).setAlpha((int)(255 - (255 * slideOffset)));
	}

	@Override
	public void onDrawerOpened(View drawerView) 
	{
		mDrawable.getDrawable(1).setAlpha(0);
	}

	@Override
	public void onDrawerClosed(View drawerView)
	{
		mDrawable.getDrawable(1).setAlpha(255);
	}

	@Override
	public void onDrawerStateChanged(int newState) 
	{
    }

	@Override
    public void onClick(View view)
    {
        // Tapping the button reverses the drawer's current state.
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawer(Gravity.START);
        else
            mDrawerLayout.openDrawer(Gravity.START);
    }		
}
