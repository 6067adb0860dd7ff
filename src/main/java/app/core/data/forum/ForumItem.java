/*
 * One row of a topic list, either a forum or a topic as its type says. Apart from type, id and
 * name, its fields carry the same names and types as TopicRecord's, with id standing where
 * TopicRecord has topicId.
 */
package app.core.data.forum;

import java.util.Date;

/** One row of a topic list: a forum or a topic. */
public class ForumItem
{
	/**
	 * Tells a forum row from a topic row, so a list can mix both.
	 */
	public enum ItemType { Forum, Topic }

	public ItemType type;
	public String id;
	public String forumId;
	public String name;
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
