package app.core.config.types;

/** Which topics a topic list shows. */
public enum DisplayMode
{
	Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
