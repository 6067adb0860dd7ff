package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/** A private conversation; extras maps each participant's id to its struct (username, icon_url). */
public class Conversation
{
	public String id;
	public String title;
	public String author;
	public Date date;
	public HashMap<String, Object> extras;
}
