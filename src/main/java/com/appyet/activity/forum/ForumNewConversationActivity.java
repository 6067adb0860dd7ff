/*
 * Starts a private conversation through the shared form. The constructor gives label resources for
 * recipient, subject, message and the send button. submit forwards the three entries to
 * forumManager.newConversation for moduleId.
 */
package com.appyet.activity.forum;

import com.defence.news.update.R;

import app.core.service.ForumRepository;

/** Starts a private conversation with one recipient. */
public class ForumNewConversationActivity extends ForumFormActivity
{
	public ForumNewConversationActivity()
	{
		super(R.string.recipient, R.string.subject, R.string.message, R.string.send);
	}

	@Override
	public ForumRepository.TaskResult<?> submit(String recipient, String subject, String body) throws Exception
	{
		// The form's first field is the recipient. The forum's own result comes back unchanged.
		return app.forumManager.newConversation(moduleId, recipient, subject, body);
	}
}
