package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/** The two session cookies of the last login, per forum module, so a restart resumes the session. */
public class SessionHelper
{
	public final SharedPreferences preferences;

	public SessionHelper(Context context)
	{
		preferences =context.getSharedPreferences("sessions", Context.MODE_PRIVATE);
	}

	public String getPhpSessionId(ForumModule module)
	{
		return preferences.getString("php_" + module.id, null);
	}

	public String getCcSessionId(ForumModule module)
	{
		return preferences.getString("cc_" + module.id, null);
	}

	public void save(ForumModule module, String phpSessionId, String ccSessionId)
	{
		preferences.edit().putString("php_" + module.id, phpSessionId).putString("cc_" + module.id, ccSessionId).apply();
	}
}
