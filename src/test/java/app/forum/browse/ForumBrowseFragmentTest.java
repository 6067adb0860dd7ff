package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class ForumBrowseFragmentTest extends ForumTestCase
{
	@Test
	public void startsOnTheTopLevelBoards() throws Exception
	{
		forum();
		launch();
		assertEquals(Arrays.asList("General |", "Air Power |", "Members Lounge |", "Defence Website |"), rows());
	}

	@Test
	public void levelsOpenAndBackReturnsLevelByLevel() throws Exception
	{
		forum();
		launch();
		tap("General");
		assertEquals(Arrays.asList("News &amp; Analysis |", "Land Forces |"), rows());
		tap("Land Forces");
		assertEquals(Arrays.asList("Land Forces |", "Armour |"), rows());
		tap("Land Forces");
		assertTrue(emptyShown());
		activity.onBackPressed();
		waitForList();
		tap("Armour");
		assertTrue(rows().toString(), rows().get(0).startsWith("Main battle tank upgrades"));
		activity.onBackPressed();
		waitForList();
		assertEquals(Arrays.asList("Land Forces |", "Armour |"), rows());
		activity.onBackPressed();
		activity.onBackPressed();
		waitForList();
		assertEquals("General |", rows().get(0));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
