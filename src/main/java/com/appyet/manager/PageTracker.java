package com.appyet.manager;

import app.core.config.types.PageType;

/** Remembers the kind of page on screen. */
public class PageTracker
{
	public PageType currentPage;

	public void setCurrentPage(PageType page)
	{
		currentPage =page;
	}
}
