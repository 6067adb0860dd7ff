/*
 * Shows forum search results by hosting a ForumTopicFragment in Search display mode. The module id
 * and query come from the launching intent and are repeated as fragment arguments. A tapped topic
 * is opened as a web page through the application.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.defence.news.update.R;

import app.core.config.types.DisplayMode;
import app.forum.browse.ForumTopicFragment;

/** Lists the topics that match ARG_SEARCH_QUERY in the forum module ARG_MODULE_ID. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_browse_root);
		String query =getIntent().getStringExtra("ARG_SEARCH_QUERY");
		setTitle(query);
		// Only on a first creation: after a recreation the fragment manager restores the fragment
		// with its arguments, and adding another would stack a second list.
		if (savedInstanceState ==null)
		{
			Bundle arguments =new Bundle();
			// A missing module id falls back to 0.
			arguments.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
			arguments.putString("ARG_SEARCH_QUERY", query);
			arguments.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
			ForumTopicFragment fragment =new ForumTopicFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment).commit();
		}
	}

	/**
	 * The arguments go unused. openSelectedTopic reads the topic from forumState.selectedItem, so
	 * the fragment must have stored the tapped item there before calling.
	 */
	@Override
	public void onTopicSelected(Long moduleId, String topic, String forumId)
	{
		((ApplicationContext) getApplicationContext()).openSelectedTopic(moduleId);
	}
}
