/*
 * Drives the forum search screen through Robolectric against the in-memory forum server, checking
 * result paging, the empty view, how the board and topic lists start a search from their menu
 * item, when that item is offered, and the search bar setting. search() builds the search activity
 * from the two extras the lists put on their intent and waits until results or the empty view are
 * on screen. Each test calls forum() first and only then opens screens.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.appyet.activity.forum.ForumSearchActivity;
import com.defence.news.update.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import forumstub.Host;

public class SearchTest extends ForumTestCase
{
	ForumSearchActivity search(String query) throws Exception
	{
		// These are the same two extras that submittingAQueryOpensTheSearchAndCollapsesTheItem
		// checks on the intent the lists start, so this builds the screen as a list would.
		Intent intent =new Intent(RuntimeEnvironment.getApplication(), ForumSearchActivity.class).putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_SEARCH_QUERY", query);
		ForumSearchActivity found =Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
		// Results arrive asynchronously, so returning right after setup() would race the request.
		// The wait ends on either outcome, which lets the no-match test use this helper too.
		Host.idleUntil(() -> Host.shownList(found, R.id.list) !=null || found.findViewById(R.id.empty).isShown());
		return found;
	}

	@Test
	public void searchListsMatchingTopicsPagedBy20AndOpensThem() throws Exception
	{
		forum();
		// The upper-case query still matches because the server lower-cases both the query and
		// each topic's title and text before comparing.
		ListView list =Host.shownList(search("PROCUREMENT"), R.id.list);
		// The first page holds 20 rows. Scrolling to the end asks for the next page, and a total
		// of 23 means three more matches followed.
		assertEquals(20, Host.rows(list).size());
		scrollToEnd(list);
		Host.idleUntil(() -> Host.rows(list).size() ==23);
		assertTrue(Host.rows(list).toString().contains("Fighter jet procurement"));
		list.performItemClick(null, 1, 0);
		assertEquals(server.url() + "/topic/101", nextStarted().getDataString());
	}

	@Test
	public void aSearchWithoutMatchesShowsTheEmptyView() throws Exception
	{
		forum();
		// This query matches nothing, so the wait in search() ends on the empty view rather than
		// on a list.
		ForumSearchActivity found =search("submarine");
		assertTrue(found.findViewById(R.id.empty).isShown());
	}

	@Test
	public void submittingAQueryOpensTheSearchAndCollapsesTheItem() throws Exception
	{
		forum();
		launch();
		ForumBrowseFragment boards =shown(ForumBrowseFragment.class);
		boards.searchItem.expandActionView();
		// Passing true submits the query at once. The intent that this starts is checked next, and
		// after it the item must have collapsed again.
		boards.searchView.setQuery("tank", true);
		Intent intent =nextStarted();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("tank", intent.getStringExtra("ARG_SEARCH_QUERY"));
		assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
		assertFalse(boards.searchItem.isActionViewExpanded());
		tap("Air Power");
		// The topic list repeats the same flow through its own item, searchMenuItem.
		ForumTopicFragment topics =shown(ForumTopicFragment.class);
		topics.searchMenuItem.expandActionView();
		topics.searchView.setQuery("jet", true);
		assertEquals("jet", nextStarted().getStringExtra("ARG_SEARCH_QUERY"));
		assertFalse(topics.searchMenuItem.isActionViewExpanded());
	}

	@Test
	public void searchIsOfferedAsEachListsRuleSays() throws Exception
	{
		// The assertions below show what these settings should produce: no search on the board
		// list, none on a board's topics while signed out, and search on the timeline once signed
		// in.
		forum("searchable = true", "searchable = false", "login_enabled = true", "login_enabled = false", "guest_search = true", "guest_search = false");
		launch();
		assertFalse(shown(ForumBrowseFragment.class).searchItem.isVisible());
		tap("Air Power");
		assertFalse(shown(ForumTopicFragment.class).searchMenuItem.isVisible());
		signIn();
		open(R.id.menu_timeline);
		assertTrue(shown(ForumTopicFragment.class).searchMenuItem.isVisible());
	}

	@Test
	public void theSearchBarShowsInMode2AndExpandsTheSearchItem() throws Exception
	{
		forum();
		launch();
		assertFalse(activity.findViewById(R.id.app_bar_search).isShown());
		// The setting is written before a board is opened, so the topic screen that opens next is
		// the first one built under mode 2. commit() stores it synchronously, before the tap.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("search_bar_mode", 2).commit();
		tap("Air Power");
		View bar =activity.findViewById(R.id.app_bar_search);
		assertTrue(bar.isShown());
		// Clicking the bar is expected to expand the topic fragment's own search item rather than
		// open a separate screen.
		bar.performClick();
		assertTrue(shown(ForumTopicFragment.class).searchMenuItem.isActionViewExpanded());
	}
}
