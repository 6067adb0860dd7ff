/*
 * Tests the conversations list against a test forum server. The list pages by 20, and a failed
 * later page keeps the loaded rows. Rows show title, author name, avatar and time. A tap stores
 * the conversation and opens its web page. New conversations need a sign-in, and a sent one
 * reloads the list. Refresh restarts from page one, and signed-out loads show the server's
 * refusal.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.defence.news.update.R;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import forumstub.ForumServer;
import forumstub.Host;

public class ConversationBoxFragmentTest extends ForumTestCase
{
	/**
	 * Adds a conversation record with "with" fixed at 1. author is a user id, shown by name when
	 * the server has that user.
	 */
	void addConversation(String id, String title, String author, String time)
	{
		ForumServer.Rec conversation =new ForumServer.Rec();
		conversation.put("id", id);
		conversation.put("title", title);
		conversation.put("author", author);
		conversation.put("with", "1");
		conversation.put("time", time);
		server.conversations.add(conversation);
	}

	/** Opens the conversations of alice, who has 23: 21 briefings and the sample's two. */
	void openBriefings() throws Exception
	{
		forum();
		for (int i =0; i < 21; i++)
		{
			// Ids run 10 to 30 and times 100 to 120. With the sample's two conversations, alice
			// has 23.
			addConversation(String.valueOf(10 + i), "Briefing " + i, "3", String.valueOf(100 + i));
		}
		signIn();
		launch();
		open(R.id.menu_conversations);
	}

	@Test
	public void conversationsPageBy20UntilAShortPageAndAgainAfterARefresh() throws Exception
	{
		openBriefings();
		// The first page is 20 rows plus the loading footer.
		assertEquals(20, rows().size());
		assertEquals(1, list().getFooterViewsCount());
		ListView list =list();
		scrollToEnd(list);
		// The second page brings only 3 rows, fewer than 20, so paging ends and the footer goes.
		Host.idleUntil(() -> rows().size() ==23);
		assertEquals(0, list.getFooterViewsCount());
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// The refresh reloads from the first page, so the end of the list pages again up to 23.
		Host.idleUntil(() -> list() !=null && rows().size() >=20);
		scrollToEnd(list);
		Host.idleUntil(() -> rows().size() ==23);
	}

	@Test
	public void aLaterPageThatFailsKeepsTheRowsAndTheLoadingRowOpensNothing() throws Exception
	{
		openBriefings();
		// The server stops, so the second page fails. The 20 loaded rows stay.
		ListView list =failNextPage();
		assertEquals(20, rows().size());
		tapFooter(list, shown(ConversationBoxFragment.class).footerView);
		// Tapping the loading footer must start no activity.
		assertNull(nextStarted());
	}

	@Test
	public void rowsShowTitleAuthorAvatarAndTime() throws Exception
	{
		// This gives user 2 an avatar, so only that author's row gets an image controller.
		forum("[user]\nid = 2\n", "[user]\nid = 2\nicon = avatar/2.png\n");
		addConversation("3", "", "99", "2026-10-01 08:00");
		signIn();
		launch();
		open(R.id.menu_conversations);
		// The third row is the added conversation: author id 99 has no user record, so the raw id
		// shows. Its empty title hides the title view.
		View bob =row(0), alice =row(1), unknown =row(2);
		assertEquals("Meeting at the air show", text(bob, R.id.conversationtitle));
		assertEquals("bob", text(bob, R.id.conversationauthor));
		// One row's time shows a colon and another's does not; the asserts pin only that
		// difference.
		assertTrue(text(bob, R.id.conversationtime).contains(":"));
		assertNotNull(((SimpleDraweeView) bob.findViewById(R.id.usericon)).getController());
		assertEquals("alice", text(alice, R.id.conversationauthor));
		assertFalse(text(alice, R.id.conversationtime).contains(":"));
		assertNull(((SimpleDraweeView) alice.findViewById(R.id.usericon)).getController());
		assertEquals("99", text(unknown, R.id.conversationauthor));
		assertEquals(View.GONE, unknown.findViewById(R.id.conversationtitle).getVisibility());
	}

	@Test
	public void tappingAConversationStoresItAndOpensItsPage() throws Exception
	{
		forum();
		signIn();
		launch();
		open(R.id.menu_conversations);
		tap("Article draft");
		assertEquals("2", ((ApplicationContext) RuntimeEnvironment.getApplication()).forumState.selectedConversation.id);
		// The opened address is the server URL plus /conversation/ and the id.
		assertEquals(server.url() + "/conversation/2", nextStarted().getDataString());
	}

	@Test
	public void newConversationSignedOutOpensSignIn() throws Exception
	{
		forum();
		launch();
		open(R.id.menu_conversations);
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		// Without a signed-in session, the new-conversation item opens sign-in instead of the
		// form.
		assertEquals(ForumSignInActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aSentConversationReloadsTheListAndRefusalsShowTheServersMessage() throws Exception
	{
		forum();
		signIn();
		launch();
		open(R.id.menu_conversations);
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		// The form is started for a result, which later drives the list reload.
		Intent started =shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ForumNewConversationActivity.class.getName(), started.getComponent().getClassName());
		SignInAndPostingTest.submit(ForumNewConversationActivity.class, started, "nobody", "Hi", "Hello");
		// An unknown recipient is refused, and the server's text is shown as a toast.
		assertEquals("There is no user nobody.", ShadowToast.getTextOfLatestToast());
		SignInAndPostingTest.submit(ForumNewConversationActivity.class, started, "carol", "Hi", "");
		assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());
		ForumNewConversationActivity form =SignInAndPostingTest.submit(ForumNewConversationActivity.class, started, "carol", "Exercise schedule", "See you there");
		// RESULT_FIRST_USER marks a sent conversation. Handing it back to the list's activity
		// reloads it to 3 rows with the new one first.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
		shadowOf(activity).receiveResult(started, Activity.RESULT_FIRST_USER, null);
		Host.idleUntil(() -> list() !=null && rows().size() ==3);
		assertTrue(rows().get(0).startsWith("Exercise schedule"));
	}

	@Test
	public void refreshReloadsFromTheFirstPage() throws Exception
	{
		forum();
		signIn();
		launch();
		open(R.id.menu_conversations);
		// This is added after the list has loaded, so it appears only once refresh fetches page
		// one again.
		addConversation("5", "Late news", "2", "1");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		Host.idleUntil(() -> list() !=null && rows().size() ==3);
		assertTrue(rows().get(0).startsWith("Late news"));
	}

	@Test
	public void signedOutTheServersRefusalShowsWithTheEmptyView() throws Exception
	{
		forum();
		launch();
		open(R.id.menu_conversations);
		// Signed out, the list shows its empty view, and the server's refusal text appears as a
		// toast.
		assertTrue(emptyShown());
		assertEquals("Please sign in to read your conversations.", ShadowToast.getTextOfLatestToast());
	}
}
