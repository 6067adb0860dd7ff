package com.appyet.activity;

import static org.junit.Assert.assertEquals;

import com.defence.news.update.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.Arrays;

import forumstub.ForumServer;
import forumstub.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	ForumServer server;

	@Before
	public void startForum() throws Exception
	{
		server =Host.startForum(Paths.get("stubs/sample-forum.ini"));
	}

	@After
	public void stopForum()
	{
		server.stop();
	}

	@Test
	public void startsOnTheTopLevelBoards() throws Exception
	{
		MainActivity activity =Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idleUntil(() -> Host.shownList(activity, R.id.list) !=null);
		assertEquals(Arrays.asList("General |", "Air Power |", "Members Lounge |", "Defence Website |"), Host.rows(Host.shownList(activity, R.id.list)));
	}
}
