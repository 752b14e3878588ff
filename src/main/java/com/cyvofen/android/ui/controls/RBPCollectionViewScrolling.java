/*
 * Lets callers read a collection view's current vertical scroll offset.
 */
package com.cyvofen.android.ui.controls;

public interface RBPCollectionViewScrolling
{
	int getVerticalScrollOffset();
}
