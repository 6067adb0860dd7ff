/*
 * Exercises signing in, the topic context menu, subscribing and posting against the in-memory
 * forum server through Robolectric. submit() fills whichever of a form's three fields are shown,
 * clicks submit and waits until the form either finishes, which means the server accepted it, or
 * shows a toast with the server's refusal, so tests can assert either branch. longPress() and
 * choose() drive the long-press context menu, which appears as an AlertDialog. Several tests read
 * or change server.topics directly to set up or check what the server holds.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.defence.news.update.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.service.ForumRepository;
import forumstub.Host;

public class SignInAndPostingTest extends ForumTestCase
{
	/** Fills the form's shown fields in order, submits it and waits for the server's answer. */
	static <T extends ForumFormActivity> T submit(Class<T> type, Intent intent, String... values) throws Exception
	{
		T form =Robolectric.buildActivity(type, intent).setup().get();
		// Values go only to shown fields, in this order, and hidden fields are skipped. With two
		// shown fields, "Drone squadrons" and "Who fields them first?" fill them in turn. Extra
		// values are ignored, and shown fields left without a value stay untouched.
		EditText[] fields ={form.firstField, form.subjectField, form.bodyField};
		for (int i =0, v =0; i < fields.length && v < values.length; i++)
		{
			if (fields[i].isShown())
			{
				fields[i].setText(values[v++]);
			}
		}
		// A toast left over from an earlier submit in the same test would end the wait below at
		// once and be read as this submit's message.
		ShadowToast.reset();
		form.findViewById(R.id.form_submit).performClick();
		Host.idleUntil(() -> form.isFinishing() || ShadowToast.getLatestToast() !=null);
		return form;
	}

	static Intent intent(Class<?> type)
	{
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("ARG_MODULE_ID", 1L);
	}

	@Test
	public void signInSavesCredentialsAndCookiesAndARestartResumesTheSession() throws Exception
	{
		forum();
		ApplicationContext app =(ApplicationContext) RuntimeEnvironment.getApplication();
		// The server answers a good login with two cookies, PHPSESSID and cc_session. The
		// assertions check that both were stored and match the repository's fields.
		assertTrue(submit(ForumSignInActivity.class, intent(ForumSignInActivity.class), "alice", "secret").isFinishing());
		assertTrue(app.forumManager.getForumModule(1).isSignedIn());
		assertEquals("alice", app.accountManager.getUserName(app.forumManager.getForumModule(1)));
		String cookie =app.sessionHelper.getPhpSessionId(app.forumManager.getForumModule(1));
		assertEquals(app.forumManager.phpSessionId, cookie);
		assertEquals(app.forumManager.ccSessionId, app.sessionHelper.getCcSessionId(app.forumManager.getForumModule(1)));

		// A fresh repository stands for an app restart, so the checks after launch() pass only if
		// the session comes back from what sign-in stored.
		app.forumManager =new ForumRepository(app);
		launch();
		// The server refuses the subscribed lists without a valid cookie pair, so rows here show
		// the restored cookies were sent.
		open(R.id.menu_subscribed);
		assertTrue(app.forumManager.getForumModule(1).isSignedIn());
		assertEquals(cookie, app.forumManager.phpSessionId);
		assertEquals("Air Power |", rows().get(0));
	}

	@Test
	public void aWrongPairOrAnEmptyFieldShowsTheServersMessage() throws Exception
	{
		forum();
		ForumSignInActivity form =submit(ForumSignInActivity.class, intent(ForumSignInActivity.class), "alice", "wrong");
		assertFalse(form.isFinishing());
		// The server checks for an empty field before it checks the password, so "alice" with an
		// empty password gets the second message even though that user exists.
		assertEquals("Incorrect user name or password.", ShadowToast.getTextOfLatestToast());
		form =submit(ForumSignInActivity.class, intent(ForumSignInActivity.class), "alice", "");
		assertFalse(form.isFinishing());
		assertEquals("Please enter your user name and password.", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt may leave a session behind.
		assertFalse(((ApplicationContext) RuntimeEnvironment.getApplication()).forumManager.hasSession());
	}

	/** Long-presses the row at that adapter index and returns the context menu's dialog. */
	AlertDialog longPress(int index) throws Exception
	{
		ListView list =list();
		// Header views come before the adapter's rows, so adapter index 0 is list position
		// getHeaderViewsCount().
		int position =index + list.getHeaderViewsCount();
		list.setSelection(position);
		Host.idleUntil(() -> true);
		// getChildAt counts only the rows on screen; with the row at position 5 and position 3
		// first visible, it is child 2. The setSelection and idle above bring the row on screen
		// and let layout place it first.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void choose(AlertDialog menu, String title) throws Exception
	{
		ListView items =menu.getListView();
		for (int i =0; i < items.getAdapter().getCount(); i++)
		{
			if (items.getAdapter().getItem(i).toString().equals(title))
			{
				// Items are matched by toString(). The idle afterwards lets whatever the choice
				// starts, such as a server call, proceed. A missing title fails the test with that
				// title.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				Host.idleUntil(() -> true);
				return;
			}
		}
		throw new AssertionError(title + " not in the menu");
	}

	static int count(AlertDialog menu)
	{
		return menu.getListView().getAdapter().getCount();
	}

	@Test
	public void theContextMenuIsTitledWithTheTopicAndSubscribingTogglesOnTheServer() throws Exception
	{
		forum();
		ApplicationContext app =signIn();
		launch();
		tap("Air Power");
		AlertDialog menu =longPress(0);
		assertEquals("Fighter jet procurement", shadowOf(menu).getTitle().toString());
		// Signed in, the menu holds two items, against only sharing when signed out.
		assertEquals(2, count(menu));
		choose(menu, RuntimeEnvironment.getApplication().getString(R.string.toggle_subscribe));
		// The first row is topic 300. The server's subscribers set for it is the live one that
		// subscribe_topic adds to, so this waits until the signed-in user's id "1" is in it.
		Host.idleUntil(() -> server.topics.stream().anyMatch(t -> t.s("id").equals("300") && t.set("subscribers").contains("1")));
		assertTrue(shown(ForumTopicFragment.class).adapter.getItem(0).subscribed);
		assertEquals(View.VISIBLE, list().getChildAt(1 - list().getFirstVisiblePosition()).findViewById(R.id.subscribe_icon).getVisibility());
		open(R.id.menu_subscribed);
		// Passing rows() as the message shows the whole list when the third row is wrong.
		assertTrue(rows().toString(), rows().get(2).startsWith("Fighter jet procurement"));
		choose(longPress(2), app.getString(R.string.toggle_subscribe));
		Host.idleUntil(() -> server.topics.stream().noneMatch(t -> t.s("id").equals("300") && t.set("subscribers").contains("1")));
		// Unsubscribing changes only the server, so the list is refreshed before it is checked.
		// Three rows remain once the topic has dropped out.
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		Host.idleUntil(() -> list() !=null && rows().size() ==3);
		assertFalse(rows().toString().contains("Fighter jet procurement"));
	}

	@Test
	public void signedOutTheContextMenuOffersOnlySharingWhichSendsTitleAndAddress() throws Exception
	{
		forum();
		launch();
		tap("Air Power");
		AlertDialog menu =longPress(0);
		assertEquals(1, count(menu));
		choose(menu, RuntimeEnvironment.getApplication().getString(R.string.share));
		Intent chooser =nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send =chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Fighter jet procurement", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text is the title, a blank line, then the topic's address on the server.
		assertEquals("Fighter jet procurement\n\n" + server.url() + "/topic/300", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aFailedToggleShowsTheServersMessage() throws Exception
	{
		forum();
		signIn();
		launch();
		tap("Air Power");
		// The row stays in the loaded list, but subscribe_topic no longer finds the topic and
		// answers with result false and this text, which the app shows as a toast.
		server.topics.removeIf(t -> t.s("id").equals("300"));
		choose(longPress(0), RuntimeEnvironment.getApplication().getString(R.string.toggle_subscribe));
		Host.idleUntil(() -> ShadowToast.getLatestToast() !=null);
		assertEquals("There is no such topic.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newTopicSignedOutOpensSignIn() throws Exception
	{
		forum();
		launch();
		tap("Air Power");
		shown(ForumTopicFragment.class).fab.performClick();
		assertEquals(ForumSignInActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The menu item must behave like the floating button for a signed-out user.
		shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
		assertEquals(ForumSignInActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aPostedTopicReloadsTheListAndAnEmptySubjectIsRefused() throws Exception
	{
		forum();
		signIn();
		launch();
		tap("Air Power");
		shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
		// The form is started for a result so that the topic list can reload when the form
		// returns; its forum id is the board that was tapped.
		Intent started =shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("2", started.getStringExtra("ARG_FORUM_ID"));
		// The server checks the subject before the message, so an empty subject is refused even
		// with a body.
		ForumNewTopicActivity form =submit(ForumNewTopicActivity.class, started, "", "Body");
		assertEquals("Please enter a subject.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		form =submit(ForumNewTopicActivity.class, started, "Drone squadrons", "Who fields them first?");
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
		// Robolectric does not pass the form's result back to the launching activity, so the test
		// delivers it. The reload that follows brings the list to two rows, one of them the new
		// topic.
		shadowOf(activity).receiveResult(started, Activity.RESULT_FIRST_USER, null);
		Host.idleUntil(() -> list() !=null && rows().size() ==2);
		assertTrue(rows().toString(), rows().toString().contains("Drone squadrons"));
	}
}
