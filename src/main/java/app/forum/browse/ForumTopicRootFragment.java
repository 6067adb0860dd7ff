package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.defence.news.update.R;

import app.listener.OnBackPressedFragmentListener;

/**
 * Owns the frames in which a topic list of one display mode, and the boards and topic lists opened
 * from it, replace each other; the arguments go on to the first topic list.
 */
public class ForumTopicRootFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView =inflater.inflate(R.layout.forum_topic_root, container, false);
		if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") ==null)
		{
			ForumTopicFragment f =new ForumTopicFragment();
			f.setArguments(getArguments());
			getChildFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, f, "ForumTopicFragment").commit();
		}
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MainActivity mainActivity =(MainActivity) getActivity();
		mainActivity.setOnBackPressedListener(new OnBackPressedFragmentListener(mainActivity, this));
	}
}
