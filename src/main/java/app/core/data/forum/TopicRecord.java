/*
 * Holds one entry of a topic-list answer as ForumRepository's topic decoder fills it. Fields
 * missing from the answer come back as "" for text, 0 for counts, false for flags and null for the
 * two dates.
 */
package app.core.data.forum;

import java.util.Date;

/** A topic as the forum server sends it. */
public class TopicRecord
{
	public String topicId;
	public String forumId;
	public String forumTitle;
	public String title;
	public String shortContent;
	public String authorName;
	public String authorAlias;
	public String authorNick;
	public String avatarUrl;
	public String iconUrl;
	public String lastReplier;
	public String lastPostUser;
	public String tags;
	public Date postDate;
	public Date lastPostDate;
	public int replyCount;
	public int viewCount;
	public int likeCount;
	public int pageCount;
	public boolean sticky;
	public boolean announcement;
	public boolean closed;
	public boolean deleted;
	public boolean read;
	public boolean subscribed;
	public boolean hasImage;
}
