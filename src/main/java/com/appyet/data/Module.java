package com.appyet.data;

/** A module of the app, such as a forum. */
public class Module
{
	public final long id;
	public final String name;

	public Module(long id, String name)
	{
		this.id =id;
		this.name =name;
	}

	public String getName()
	{
		return name;
	}
}
