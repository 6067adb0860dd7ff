/*
 * Builds the app's single forum module from resources and tracks the current module id, which
 * starts as that module's id.
 */
package com.appyet.manager;

import android.content.Context;

import com.appyet.data.Module;
import com.defence.news.update.R;

/** The app's modules: one forum module, shipped in res/values/config.xml. */
public class ModuleManager
{
	public final Module forumModule;
	public long currentModuleId;

	public ModuleManager(Context context)
	{
		forumModule =new Module(context.getResources().getInteger(R.integer.forum_module_id), context.getString(R.string.forum_module_name));
		currentModuleId =forumModule.id;
	}

	public Module getModule(long id)
	{
		// Any id other than the forum module's yields null.
		return id ==forumModule.id ? forumModule : null;
	}

	public void setCurrentModule(long id)
	{
		// Any id is accepted here, even one that getModule would map to null.
		currentModuleId =id;
	}
}
