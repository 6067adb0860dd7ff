package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.defence.news.update.R;

/** The app's settings, with the defaults shipped in res/values/config.xml. */
public class Settings
{
	public static final String FORUM_URL ="forum_url";
	public static final String SEARCH_BAR_MODE ="search_bar_mode";

	public final Context context;
	public final SharedPreferences preferences;

	public Settings(Context context)
	{
		this.context =context;
		this.preferences =context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** The forum's address; the client calls it + "/xmlrpc", topic pages lie under it. */
	public String getForumUrl()
	{
		return preferences.getString(FORUM_URL, context.getString(R.string.forum_url));
	}

	/** 1: search in the action bar only; 2: also the search bar under the toolbar. */
	public int getSearchBarMode()
	{
		return preferences.getInt(SEARCH_BAR_MODE, context.getResources().getInteger(R.integer.search_bar_mode));
	}
}
