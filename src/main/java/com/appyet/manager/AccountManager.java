/*
 * Keeps one user name and password per forum module in the private "accounts" preferences. Keys
 * are a prefix plus the module id, so module 1 uses user_1 and password_1.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/** The credentials that the sign-in screen saved, per forum module. */
public class AccountManager
{
	public final SharedPreferences preferences;

	public AccountManager(Context context)
	{
		preferences =context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
	}

	public String getUserName(ForumModule module)
	{
		// Null when nothing was saved for this module.
		return preferences.getString("user_" + module.id, null);
	}

	public String getPassword(ForumModule module)
	{
		return preferences.getString("password_" + module.id, null);
	}

	public void save(ForumModule module, String userName, String password)
	{
		// apply writes in the background. A second save for the same module overwrites both keys.
		preferences.edit().putString("user_" + module.id, userName).putString("password_" + module.id, password).apply();
	}
}
