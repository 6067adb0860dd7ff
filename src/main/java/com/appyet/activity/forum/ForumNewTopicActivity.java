/*
 * Posts a new topic through the shared form. The board comes from the launching intent rather than
 * from a form field.
 */
package com.appyet.activity.forum;

import com.defence.news.update.R;

import app.core.service.ForumRepository;

/** Posts a new topic to the board ARG_FORUM_ID. */
public class ForumNewTopicActivity extends ForumFormActivity
{
	public ForumNewTopicActivity()
	{
		// A 0 in the first slot, where the other forms pass a label; submit ignores that first
		// field's value.
		super(0, R.string.subject, R.string.message, R.string.post);
	}

	@Override
	public ForumRepository.TaskResult<?> submit(String first, String subject, String body) throws Exception
	{
		// A missing ARG_FORUM_ID extra reaches newTopic as null.
		return app.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject, body);
	}
}
