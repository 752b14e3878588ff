/*
 * Opens or closes the start drawer from a text-view button, dims the button as the drawer slides
 * open, and passes every drawer event on to an optional second listener. setButton must be called
 * before any slide or close event arrives, because those handlers use the button without a null
 * check.
 */
package com.cyvofen.android.ui.controls;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

public class RBPDrawerToggle implements DrawerLayout.DrawerListener, View.OnClickListener
{
	private final DrawerLayout drawerLayout;
	private RBPTextView button;
	private DrawerLayout.DrawerListener listener;

	public RBPDrawerToggle(DrawerLayout drawerLayout, DrawerLayout.DrawerListener listener)
	{
		this.drawerLayout = drawerLayout;
		this.listener = listener;
	}
	
	public void setButton(RBPTextView button)
	{
		this.button = button;
		
		this.button.setOnClickListener(this);
	}
	
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) 
	{
		// The value runs from 255 when closed to 127 when fully open, so the button only half
		// fades. For example, offset 0.5 gives 255 - 64 = 191.
		button.setAlpha((int)(255 - (128 * slideOffset)));
		
		if (listener != null)
			listener.onDrawerSlide(drawerView, slideOffset);
	}

	@Override
	public void onDrawerOpened(View drawerView) 
	{
		// Opening does not change the alpha, so the value set by the last slide event stays.
		if (listener != null)
			listener.onDrawerOpened(drawerView);
	}

	@Override
	public void onDrawerClosed(View drawerView)
	{
		// Closing restores full opacity, even if the slide events stopped short of 0.
		button.setAlpha(255);
		
		if (listener != null)
			listener.onDrawerClosed(drawerView);
	}

	@Override
	public void onDrawerStateChanged(int newState) 
	{
		if (listener != null)
			listener.onDrawerStateChanged(newState);
    }

	@Override
    public void onClick(View view)
    {
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else
            drawerLayout.openDrawer(Gravity.START);
    }		
}
