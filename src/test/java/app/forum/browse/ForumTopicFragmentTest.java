/*
 * Tests the topic lists against a test forum server. Covered are subscribed boards and topics, and
 * timeline, unread and participated with paging by 20. Also checked: a failed later page, one-page
 * lists of my topics and replies, signed-out refusal, tapping a topic, and row state markers,
 * counts and time. Refresh of subscriptions and the floating button's visibility are checked too.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.defence.news.update.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import forumstub.Host;

public class ForumTopicFragmentTest extends ForumTestCase
{
	@Test
	public void subscribedListsForumsThenTopicsAndForumsOpen() throws Exception
	{
		forum();
		signIn();
		launch();
		open(R.id.menu_subscribed);
		// Subscribed boards come first, then subscribed topics.
		assertEquals("Air Power |", rows().get(0));
		assertEquals("Land Forces |", rows().get(1));
		assertTrue(rows().get(2).startsWith("Main battle tank upgrades"));
		assertEquals(3, rows().size());
		tap("Air Power");
		assertTrue(rows().get(0).startsWith("Fighter jet procurement"));
		activity.onBackPressed();
		waitForList();
		tap("Land Forces");
		// A subscribed board with sub-boards opens its sub-board list, as in browsing.
		assertEquals(Arrays.asList("Land Forces |", "Armour |"), rows());
		activity.onBackPressed();
		waitForList();
		assertEquals("Air Power |", rows().get(0));
	}

	@Test
	public void participatedUnreadAndTimelinePageBy20() throws Exception
	{
		forum();
		signIn();
		launch();
		open(R.id.menu_timeline);
		assertEquals(20, rows().size());
		assertTrue(rows().get(0).startsWith("Defence news item 1 "));
		ListView list =list();
		scrollToEnd(list);
		// The timeline's second page adds 9 topics, which is short of 20, so paging stops and the
		// footer goes.
		Host.idleUntil(() -> rows().size() ==29);
		assertEquals(0, list.getFooterViewsCount());
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		Host.idleUntil(() -> list() !=null && rows().size() >=20);
		scrollToEnd(list);
		Host.idleUntil(() -> rows().size() ==29);
		open(R.id.menu_unread);
		// Unread and participated hold 15 and 12 topics, each under 20, so one page shows them
		// all.
		assertEquals(15, rows().size());
		open(R.id.menu_participated);
		assertEquals(12, rows().size());
		assertTrue(rows().get(0).startsWith("Defence news item 3 "));
	}

	@Test
	public void aLaterPageThatFailsKeepsTheRowsAndTheLoadingRowOpensNothing() throws Exception
	{
		forum();
		// No sign-in here: the timeline loads for a guest.
		launch();
		open(R.id.menu_timeline);
		ListView list =failNextPage();
		assertEquals(20, rows().size());
		tapFooter(list, shown(ForumTopicFragment.class).footerView);
		assertNull(nextStarted());
	}

	@Test
	public void myTopicsAndRepliesListTheSignedInUsersOnePage() throws Exception
	{
		forum();
		signIn();
		launch();
		open(R.id.menu_my_topics);
		// My topics shows 10 and my replies 2. hasMore stays false because these lists are one
		// page.
		assertEquals(10, rows().size());
		open(R.id.menu_my_replies);
		assertEquals(2, rows().size());
		assertTrue(rows().get(0).startsWith("Fighter jet procurement"));
		assertFalse(shown(ForumTopicFragment.class).hasMore);
	}

	@Test
	public void myTopicsSignedOutShowsTheServersRefusal() throws Exception
	{
		forum();
		launch();
		open(R.id.menu_my_topics);
		assertTrue(emptyShown());
		// Signed out, my topics shows the empty view and the server's refusal as a toast.
		assertEquals("Please sign in.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingATopicStoresItAndOpensItsPage() throws Exception
	{
		forum();
		launch();
		open(R.id.menu_timeline);
		tap("Defence news item 2 ");
		ApplicationContext app =(ApplicationContext) RuntimeEnvironment.getApplication();
		// The tapped topic is stored in forumState, and its page opens at the server URL plus
		// /topic/ and the id.
		assertEquals("102", app.forumState.selectedItem.id);
		assertEquals(server.url() + "/topic/102", nextStarted().getDataString());
	}

	@Test
	public void rowsShowStateCountsAndTime() throws Exception
	{
		forum("[user]\nid = 2\n", "[user]\nid = 2\nicon = avatar/2.png\n");
		signIn();
		launch();
		tap("General");
		tap("News");
		// In the News board, the order is announcement, sticky, an unread topic and a read one.
		View announcement =row(0), sticky =row(1), unread =row(2), read =row(3);
		assertEquals(View.VISIBLE, announcement.findViewById(R.id.topic_ann).getVisibility());
		assertEquals(View.GONE, announcement.findViewById(R.id.topic_sticky).getVisibility());
		assertEquals(View.VISIBLE, sticky.findViewById(R.id.topic_sticky).getVisibility());
		// The close marker shows on the sticky row but not on the unread one.
		assertEquals(View.VISIBLE, sticky.findViewById(R.id.close).getVisibility());
		assertEquals(View.GONE, unread.findViewById(R.id.close).getVisibility());
		int footer =activity.getResources().getColor(R.color.theme_light_footer);
		// The unread topic's title uses the footer colour, and the read one the normal title
		// colour.
		assertEquals(footer, ((TextView) unread.findViewById(R.id.topictitle)).getCurrentTextColor());
		assertEquals(activity.getResources().getColor(R.color.theme_light_title), ((TextView) read.findViewById(R.id.topictitle)).getCurrentTextColor());
		// Row text is title, summary, author, two counts (7 and 1) and time. The summary is cut
		// out before comparing.
		assertEquals("Defence news item 1 | bob | 7 | 1 | " + text(unread, R.id.topictime) + " |", Host.rows(list()).get(2).replace("Report number 1 on procurement and exercises. | ", ""));
		assertTrue(text(unread, R.id.topictime).contains(":"));
		assertEquals(View.VISIBLE, unread.findViewById(R.id.breaker2).getVisibility());
		assertEquals(View.GONE, unread.findViewById(R.id.reply_icon).getVisibility());
		assertEquals(View.GONE, sticky.findViewById(R.id.like_icon).getVisibility());
		assertFalse(text(announcement, R.id.topictime).contains(":"));
		assertNotNull(((SimpleDraweeView) unread.findViewById(R.id.usericon)).getController());
		assertNull(((SimpleDraweeView) announcement.findViewById(R.id.usericon)).getController());
		activity.onBackPressed();
		waitForList();
		tap("Land Forces");
		tap("Armour");
		// In Armour, the second topic is deleted and drawn struck through; the first is not.
		TextView deleted =row(1).findViewById(R.id.topictitle);
		assertTrue((deleted.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) !=0);
		assertEquals(0, ((TextView) row(0).findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
	}

	@Test
	public void refreshInSubscribedFetchesTheSubscriptionsAgain() throws Exception
	{
		forum();
		signIn();
		launch();
		open(R.id.menu_subscribed);
		// Subscribing to board 10 adds News and Analysis as a third board row after the two
		// already listed.
		server.users.get(0).set("subscribed_boards").add("10");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		Host.idleUntil(() -> list() !=null && rows().size() ==4);
		assertEquals("News and Analysis |", rows().get(2));
		// Removing board 2 drops Air Power, so Land Forces leads and 3 rows remain.
		server.users.get(0).set("subscribed_boards").remove("2");
		shown(ForumTopicFragment.class).onRefresh();
		Host.idleUntil(() -> list() !=null && rows().size() ==3);
		assertEquals("Land Forces |", rows().get(0));
	}

	@Test
	public void theFloatingButtonShowsInBrowseModeOnlyAndFollowsScrolling() throws Exception
	{
		forum();
		launch();
		tap("Air Power");
		ForumTopicFragment topics =shown(ForumTopicFragment.class);
		// The floating button shows in a board's topic list. Scrolling up hides it, and scrolling
		// down brings it back.
		assertFalse(topics.fab.isHidden());
		topics.onUpOrCancelMotionEvent(ScrollState.UP);
		assertTrue(topics.fab.isHidden());
		topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
		assertFalse(topics.fab.isHidden());
		open(R.id.menu_timeline);
		// The timeline is not browse mode, so the button stays hidden.
		assertTrue(shown(ForumTopicFragment.class).fab.isHidden());
	}
}
