/*
 * Tests the board browser against a test forum server. It covers the top-level list, and opening
 * levels with back stepping out one level at a time. Other cases: the fallback when no board is
 * top-level, link boards and board topic lists with paging. It also checks refresh, guest-closed
 * forums, dimming of boards that need sign-in, the unescaped coloured title, toolbar hiding on
 * scroll and when a swipe to refresh may start.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.defence.news.update.R;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import forumstub.ForumServer;

public class ForumBrowseFragmentTest extends ForumTestCase
{
	@Test
	public void startsOnTheTopLevelBoards() throws Exception
	{
		forum();
		launch();
		// Each row reads as its texts, each followed by " |".
		assertEquals(Arrays.asList("General |", "Air Power |", "Members Lounge |", "Defence Website |"), rows());
	}

	@Test
	public void levelsOpenAndBackReturnsLevelByLevel() throws Exception
	{
		forum();
		launch();
		tap("General");
		assertEquals(Arrays.asList("News and Analysis |", "Land Forces |"), rows());
		tap("Land Forces");
		// Inside a board with sub-boards, the first row repeats that board. Tapping it opens the
		// board's own topics, which are empty here.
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
		// Two backs climb from Land Forces past General to the top level. One more back finishes
		// the activity.
		activity.onBackPressed();
		waitForList();
		assertEquals("General |", rows().get(0));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutTopLevelBoardsTheFirstParentThatIsNoBoardIsListed() throws Exception
	{
		// Board 1 gets parent 0, and boards 2 to 4 get parent 1. No board is then top-level, and
		// since 0 is no board, only board 1 is listed.
		forum("[board]\nid = 1\n", "[board]\nid = 1\nparent = 0\n", "[board]\nid = 2\n", "[board]\nid = 2\nparent = 1\n",
				"[board]\nid = 3\n", "[board]\nid = 3\nparent = 1\n", "[board]\nid = 4\n", "[board]\nid = 4\nparent = 1\n");
		launch();
		assertEquals(Arrays.asList("General |"), rows());
	}

	@Test
	public void aLinkBoardOpensItsAddress() throws Exception
	{
		forum();
		launch();
		tap("Defence Website");
		Intent intent =nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// A link board starts a view intent for its address instead of opening a list.
		assertEquals("https://example.org/defence", intent.getDataString());
	}

	@Test
	public void aBoardListsAnnouncementsAndStickiesFirstThenPagesBy20() throws Exception
	{
		forum();
		launch();
		tap("General");
		tap("News");
		// The 22 rows are two pinned rows (announcement and sticky) plus the first 20 topics. "Old
		// sticky" is not among them.
		assertEquals(22, rows().size());
		assertTrue(rows().get(0).startsWith("Forum rules"));
		assertTrue(rows().get(1).startsWith("Read this first"));
		assertTrue(rows().get(2).startsWith("Defence news item 1 "));
		assertFalse(rows().toString().contains("Old sticky"));
		android.widget.ListView list =list();
		scrollToEnd(list);
		// 24 is the 2 pinned rows plus 22 topics. The second page is short, so the footer is
		// removed.
		forumstub.Host.idleUntil(() -> rows().size() ==24);
		assertTrue(rows().get(23).startsWith("Defence news item 22 "));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void refreshReloadsBoardsFromTheServer() throws Exception
	{
		forum();
		launch();
		server.boards.add(board("5", "Naval Forces"));
		// Refresh is checked both through the menu item and through onRefresh, the swipe path.
		// Each picks up a board added on the server after the list loaded.
		menu(R.id.menu_refresh);
		forumstub.Host.idleUntil(() -> rows().size() ==5);
		// Added boards appear at index 3 and then 4, before the last board, Defence Website.
		assertEquals("Naval Forces |", rows().get(3));
		server.boards.add(board("6", "Cyber"));
		shown(ForumBrowseFragment.class).onRefresh();
		forumstub.Host.idleUntil(() -> rows().size() ==6);
		assertEquals("Cyber |", rows().get(4));
	}

	/**
	 * Builds a board record with only an id and a name.
	 */
	static ForumServer.Rec board(String id, String name)
	{
		ForumServer.Rec board =new ForumServer.Rec();
		board.put("id", id);
		board.put("name", name);
		return board;
	}

	@Test
	public void aForumClosedToGuestsSignsInWithTheStoredCredentialsFirst() throws Exception
	{
		// With guests refused, loading works only because the credentials stored for module 1 are
		// used to sign in first.
		forum("guest_okay = true", "guest_okay = false");
		saveSignIn("alice", "secret");
		launch();
		assertEquals("General |", rows().get(0));
	}

	@Test
	public void aForumClosedToGuestsWithoutCredentialsFailsToLoad() throws Exception
	{
		forum("guest_okay = true", "guest_okay = false");
		launch();
		assertTrue(emptyShown());
		// Without stored credentials, the load fails with the app's standard error toast and the
		// empty view.
		assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void boardsThatNeedSignInAreDimmedOnlyInARestrictedForumWithLogin() throws Exception
	{
		forum();
		launch();
		// Row 2 (Members Lounge) is drawn in the footer colour, and row 1 in the normal title
		// colour.
		assertEquals(activity.getResources().getColor(R.color.theme_light_footer), titleColor(2));
		assertEquals(activity.getResources().getColor(R.color.theme_light_title), titleColor(1));
	}

	@Test
	public void boardsAreNotDimmedWhenTheForumIsNotRestricted() throws Exception
	{
		// With the forum not restricted, the same board keeps the normal title colour.
		forum("restricted = true", "restricted = false");
		launch();
		assertEquals(activity.getResources().getColor(R.color.theme_light_title), titleColor(2));
	}

	int titleColor(int row)
	{
		return ((TextView) row(row).findViewById(R.id.title)).getCurrentTextColor();
	}

	@Test
	public void theTitleIsTheModuleThenTheBoardUnescapedInTheContrastColour() throws Exception
	{
		// The board name gets an HTML entity, which the action bar title shows unescaped.
		forum("name = Land Forces", "name = Land &amp; Sea Forces");
		launch();
		assertEquals("Defence Forum", activity.getSupportActionBar().getTitle().toString());
		tap("General");
		tap("Land");
		CharSequence title =activity.getSupportActionBar().getTitle();
		assertEquals("Land & Sea Forces", title.toString());
		ForegroundColorSpan[] spans =((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
		// The title carries a white foreground span.
		assertEquals(Color.WHITE, spans[0].getForegroundColor());
	}

	@Test
	public void scrollingUpHidesTheToolbarAndTheBarUnderItAndDownShowsThem() throws Exception
	{
		forum();
		// Mode 2 turns on the search bar under the toolbar. It is written before launch so the
		// activity reads it when starting.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("search_bar_mode", 2).commit();
		launch();
		ForumBrowseFragment boards =shown(ForumBrowseFragment.class);
		boards.onUpOrCancelMotionEvent(ScrollState.UP);
		forumstub.Host.idleUntil(() -> true);
		assertFalse(activity.isToolbarShown());
		// Hiding slides app_bar_search upward, and showing returns it to 0.
		assertTrue(activity.findViewById(R.id.app_bar_search).getTranslationY() < 0);
		boards.onUpOrCancelMotionEvent(ScrollState.DOWN);
		forumstub.Host.idleUntil(() -> true);
		assertTrue(activity.isToolbarShown());
		assertEquals(0, activity.findViewById(R.id.app_bar_search).getTranslationY(), 0);
	}

	@Test
	public void aSwipeStartsOnlyWhenTheShownListIsAtItsTop() throws Exception
	{
		forum();
		launch();
		tap("General");
		tap("News");
		com.appyet.view.MultiSwipeRefreshLayout swipe =shown(ForumTopicFragment.class).swipeRefresh;
		// At its top, the shown topic list cannot scroll up, so a swipe may start.
		assertFalse(swipe.canChildScrollUp());
		// Selecting row 10 scrolls the list, so it can scroll up and the swipe is blocked.
		list().setSelection(10);
		forumstub.Host.idleUntil(() -> true);
		assertTrue(swipe.canChildScrollUp());
	}
}
