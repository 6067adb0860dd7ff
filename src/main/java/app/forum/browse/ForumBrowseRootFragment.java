/*
 * Hosts the forum browse stack for one module: it inflates a frame and, on the next main-loop
 * pass, places the first ForumBrowseFragment in it, which pushes deeper levels into the same
 * frame. The tag check and isAdded guard keep a second copy from being added after recreation or
 * detachment, and commitAllowingStateLoss lets the delayed commit run even after state is saved.
 * onResume registers a back-press listener with the main activity on each resume.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.defence.news.update.R;

import app.listener.OnBackPressedFragmentListener;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment
{
	public long moduleId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle b =getArguments();
		// "ModuleId" is required; it is handed unchanged to the first browse level.
		moduleId =b.getLong("ModuleId");
		View rootView =inflater.inflate(R.layout.forum_browse_root, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		try
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isAdded()) {
						return;
					}

					// only add the browse fragment if it is not there yet
					if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") ==null)
					{
						ForumBrowseFragment f =new ForumBrowseFragment();
						Bundle arguments =new Bundle();
						arguments.putLong("ModuleId", moduleId);
						f.setArguments(arguments);
						// Retaining the instance keeps its loadTask and adapter across
						// configuration changes, so the list rebinds without refetching.
						f.setRetainInstance(true);

						FragmentTransaction ft =getChildFragmentManager().beginTransaction();
						ft.replace(R.id.forum_browse_root_frame, f, "ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commitAllowingStateLoss();
					}
				}
			}, 0);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			setMenuVisibility(true);
			MainActivity mainActivity =(MainActivity) getActivity();
			mainActivity.setOnBackPressedListener(new OnBackPressedFragmentListener(mainActivity, ForumBrowseRootFragment.this));
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}
}
