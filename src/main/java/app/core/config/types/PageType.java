package app.core.config.types;

/** The kind of page on screen, remembered by the page tracker. */
public enum PageType
{
	FeedArticleView
}
