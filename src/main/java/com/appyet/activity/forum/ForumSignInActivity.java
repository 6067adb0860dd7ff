/*
 * Signs in to the forum through the shared form. Its first two fields serve as user name and
 * password, and there is no message field. Only a successful login is persisted, and both saves
 * happen before the session info is loaded.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.defence.news.update.R;

import app.core.service.ForumRepository;

/** Signs in to the forum; on success saves the credentials and both session cookies. */
public class ForumSignInActivity extends ForumFormActivity
{
	public ForumSignInActivity()
	{
		super(R.string.user_name, R.string.password, 0, R.string.sign_in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The subject field carries the password here, so it is masked. This is set after
		// super.onCreate, once the base has built the form.
		subjectField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public ForumRepository.TaskResult<?> submit(String userName, String password, String body) throws Exception
	{
		// The third argument is unused; the password arrives as the second.
		ForumRepository.TaskResult<?> result =app.forumManager.login(userName, password);
		// On failure nothing is stored, and the result goes back as is. On success the credentials
		// and both session ids are saved first, and then loadSessionInfo runs.
		if (result.success)
		{
			app.accountManager.save(module, userName, password);
			app.sessionHelper.save(module, app.forumManager.phpSessionId, app.forumManager.ccSessionId);
			app.forumManager.loadSessionInfo(moduleId);
		}
		return result;
	}
}
