package app.core.data.forum;

/** A board (sub-forum) or category of a forum; parentId is "-1" at the top level. */
public class ForumBoard
{
	public String id;
	public String parentId;
	public String name;
	public String url;
	public boolean isCategory;
	public boolean accessible =true;
	public boolean read =true;
}
