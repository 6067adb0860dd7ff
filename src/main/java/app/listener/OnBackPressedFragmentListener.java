package app.listener;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/** Back goes one step back in a root fragment's child back stack while it has one. */
public class OnBackPressedFragmentListener
{
	public final Activity activity;
	public final Fragment fragment;

	public OnBackPressedFragmentListener(Activity activity, Fragment fragment)
	{
		this.activity =activity;
		this.fragment =fragment;
	}

	/** Returns false when there is nothing to pop, so the activity handles back itself. */
	public boolean onBackPressed()
	{
		if (fragment.isAdded() && fragment.getChildFragmentManager().getBackStackEntryCount() > 0)
		{
			fragment.getChildFragmentManager().popBackStack();
			return true;
		}
		return false;
	}
}
