package app.core.data.forum;

import java.util.HashMap;
import java.util.List;

/**
 * What the client knows of one forum module: its boards, the forum's config (forumInfo, null when
 * the forum is closed to guests), its members and the session.
 */
public class ForumModule
{
	public final long id;
	public String url;
	public List<ForumBoard> boards;
	public HashMap<String, Object> forumInfo;
	public Object[] memberList;
	public HashMap<String, Object> sessionInfo;
	public List<ForumBoard> subscribedForums;

	public ForumModule(long id)
	{
		this.id =id;
	}

	public boolean isRestricted()
	{
		return info("restricted");
	}

	public boolean isLoginEnabled()
	{
		return info("login_enabled");
	}

	public boolean isSearchable()
	{
		return info("searchable");
	}

	public boolean canGuestSearch()
	{
		return info("guest_search");
	}

	public boolean isUnreadSupported()
	{
		return info("unread");
	}

	public boolean isSignedIn()
	{
		return sessionInfo !=null && Boolean.TRUE.equals(sessionInfo.get("signed_in"));
	}

	private boolean info(String key)
	{
		return forumInfo !=null && Boolean.TRUE.equals(forumInfo.get(key));
	}
}
