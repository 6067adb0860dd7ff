/*
 * Sets up the themed toolbar and the search bar, then swaps a root fragment into the content frame
 * for the menu choices, always tagging it with the forum module's id. Topic lists also get their
 * display mode and, when the session is known, the signed-in user's name and id. A back press goes
 * first to the listener that a root fragment installs on resume, and showFragment drops that
 * listener each time the content changes. Selected topics and conversations are handed to the
 * application context to open.
 */
package com.appyet.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.defence.news.update.R;

import java.util.HashMap;

import app.core.config.types.DisplayMode;
import app.core.service.ForumRepository;
import app.forum.browse.ConversationBoxFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumTopicFragment;
import app.forum.browse.ForumTopicRootFragment;
import app.listener.OnBackPressedFragmentListener;

/**
 * The launcher: an overlaid toolbar with the search bar under it, the content frame, and an
 * options menu that opens each place of the forum module.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.OnForumSelectedListener, ForumTopicFragment.OnTopicSelectedListener, ConversationBoxFragment.OnConversationSelectedListener
{
	public ApplicationContext app;
	public Toolbar toolbar;
	/**
	 * Records the state last asked for, and is set before the toolbar's animation has finished.
	 */
	public boolean toolbarShown =true;
	public OnBackPressedFragmentListener onBackPressedListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app =(ApplicationContext) getApplicationContext();
		setContentView(R.layout.main);
		toolbar =findViewById(R.id.toolbar);
		// The theme gives the colour as a string that Color.parseColor must accept, or this
		// throws.
		toolbar.setBackgroundColor(Color.parseColor(app.themeManager.getThemeColors().ActionBarBgColor));
		setSupportActionBar(toolbar);
		// The overlay controller needs the search bar view before any fragment calls
		// onToolbarShown.
		app.overlayController.bar =findViewById(R.id.app_bar_search);
		// After a recreation the fragment manager restores the content itself, so a fresh browse
		// root is added only on first start.
		if (savedInstanceState ==null)
		{
			showFragment(new ForumBrowseRootFragment(), "ModuleId");
		}
	}

	/**
	 * The caller picks the key, because the browse root and the other roots receive the module id
	 * under different names.
	 */
	public void showFragment(Fragment fragment, String moduleIdKey)
	{
		// Arguments already set by the caller, such as showTopics' display mode, are kept and the
		// module id is added to them.
		Bundle arguments =fragment.getArguments() ==null ? new Bundle() : fragment.getArguments();
		arguments.putLong(moduleIdKey, app.moduleManager.forumModule.id);
		fragment.setArguments(arguments);
		// Until the new root fragment resumes and installs its own listener, back goes straight to
		// the activity.
		onBackPressedListener =null;
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		showToolbar(null);
		app.overlayController.onToolbarShown();
		// Replaced without the back stack, so back never returns to the previous menu choice.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	public void showTopics(DisplayMode mode)
	{
		// sessionInfo is null until loadSessionInfo has run, and then the topic list gets no user
		// name or id.
		HashMap<String, Object> session =app.forumManager.getForumModule(app.moduleManager.forumModule.id).sessionInfo;
		Bundle arguments =new Bundle();
		arguments.putSerializable("ARG_DISPLAY_MODE", mode);
		if (session !=null)
		{
			// text decodes base64 values, so a user name sent as bytes arrives as readable text.
			arguments.putString("ARG_USER_NAME", ForumRepository.text(session.get("username")));
			arguments.putString("ARG_USER_ID", ForumRepository.text(session.get("user_id")));
		}
		Fragment fragment =new ForumTopicRootFragment();
		fragment.setArguments(arguments);
		showFragment(fragment, "ARG_MODULE_ID");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id =item.getItemId();
		if (id ==android.R.id.home)
		{
			// The home arrow behaves exactly like the back key, going through the root fragment's
			// listener first.
			onBackPressed();
			return true;
		}
		if (id ==R.id.menu_forums)
		{
			showFragment(new ForumBrowseRootFragment(), "ModuleId");
		}
		else if (id ==R.id.menu_subscribed)
		{
			showTopics(DisplayMode.Subscribed);
		}
		else if (id ==R.id.menu_participated)
		{
			showTopics(DisplayMode.Participated);
		}
		else if (id ==R.id.menu_unread)
		{
			showTopics(DisplayMode.Unread);
		}
		else if (id ==R.id.menu_timeline)
		{
			showTopics(DisplayMode.Timeline);
		}
		else if (id ==R.id.menu_my_topics)
		{
			showTopics(DisplayMode.StartedBy);
		}
		else if (id ==R.id.menu_my_replies)
		{
			showTopics(DisplayMode.RepliedBy);
		}
		else if (id ==R.id.menu_conversations)
		{
			showFragment(new ConversationBoxFragment(), "ARG_MODULE_ID");
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		// Reached only for the items handled above, so an unknown item leaves the title unchanged.
		getSupportActionBar().setTitle(item.getTitle());
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The conversation box starts its new-conversation screen through this activity.
		Fragment fragment =getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Forwarded only while the conversation box is the current content; otherwise the result
		// is dropped.
		if (requestCode ==8 && fragment instanceof ConversationBoxFragment)
		{
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void setOnBackPressedListener(OnBackPressedFragmentListener listener)
	{
		onBackPressedListener =listener;
	}

	@Override
	public void onBackPressed()
	{
		// A missing listener, or one with nothing to pop, leaves back to the default handling.
		if (onBackPressedListener ==null || !onBackPressedListener.onBackPressed())
		{
			super.onBackPressed();
		}
	}

	public boolean isToolbarShown()
	{
		return toolbarShown;
	}

	public void hideToolbar(Runnable endAction)
	{
		toolbarShown =false;
		// Moving up by the toolbar's bottom edge slides it fully off the top of the screen.
		toolbar.animate().translationY(-toolbar.getBottom()).withEndAction(endAction);
	}

	public void showToolbar(Runnable endAction)
	{
		toolbarShown =true;
		toolbar.animate().translationY(0).withEndAction(endAction);
	}

	@Override
	public void onTopicSelected(Long moduleId, String topic, String forumId)
	{
		app.openSelectedTopic(moduleId);
	}

	@Override
	public void onConversationSelected(Long moduleId, String conversationId)
	{
		// A conversation opens as a web page under the module's stored url.
		app.openUrl(app.forumManager.getForumModule(moduleId).url + "/conversation/" + conversationId);
	}
}
