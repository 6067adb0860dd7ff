package com.appyet.manager;

import android.view.View;

/** Moves the bar under the toolbar (app_bar_search) out of sight and back with the toolbar. */
public class OverlayController
{
	public View bar;

	public void onToolbarHidden()
	{
		if (bar !=null)
		{
			bar.animate().translationY(-bar.getBottom());
		}
	}

	public void onToolbarShown()
	{
		if (bar !=null)
		{
			bar.animate().translationY(0);
		}
	}
}
