package app.forum.browse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.defence.news.update.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import forumstub.ForumServer;
import forumstub.Host;

/** Runs the app against the forum server stand-in; helpers read and tap what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestCase
{
	public static final Path SAMPLE =Paths.get("stubs/sample-forum.ini");
	public ForumServer server;
	public MainActivity activity;

	/** Starts the stand-in on the sample data with each replacement pair applied. */
	public ForumServer forum(String... replacements) throws Exception
	{
		String data =new String(Files.readAllBytes(SAMPLE), "UTF-8");
		for (int i =0; i < replacements.length; i +=2)
		{
			data =data.replace(replacements[i], replacements[i + 1]);
		}
		Path file =Files.createTempFile("forum", ".ini");
		Files.write(file, data.getBytes("UTF-8"));
		return server =Host.startForum(file);
	}

	@After
	public void stopForum()
	{
		if (server !=null)
		{
			server.stop();
		}
	}

	public static void saveSignIn(String userName, String password)
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("accounts", Context.MODE_PRIVATE).edit().putString("user_1", userName).putString("password_1", password).commit();
	}

	/** Signs in as alice as the sign-in screen does, without the screen. */
	public static ApplicationContext signIn() throws Exception
	{
		ApplicationContext app =(ApplicationContext) RuntimeEnvironment.getApplication();
		app.forumManager.login("alice", "secret");
		app.forumManager.loadSessionInfo(1);
		return app;
	}

	/** Opens a place from MainActivity's menu and waits for its list. */
	public void open(int menuId) throws Exception
	{
		ListView before =list();
		shadowOf(activity).clickMenuItem(menuId);
		Host.idleUntil(() -> list() !=null && list() !=before || emptyShown());
	}

	/** Launches MainActivity and waits for its first list (or empty view). */
	public MainActivity launch() throws Exception
	{
		activity =Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForList();
		return activity;
	}

	public void waitForList() throws Exception
	{
		Host.idleUntil(() -> list() !=null || emptyShown());
	}

	public boolean emptyShown()
	{
		return activity.findViewById(R.id.empty) !=null && activity.findViewById(R.id.empty).isShown() && list() ==null;
	}

	public ListView list()
	{
		return Host.shownList(activity, R.id.list);
	}

	public List<String> rows()
	{
		return Host.rows(list());
	}

	/** The view of the row at that adapter index of the list on screen. */
	public View row(int index)
	{
		return list().getAdapter().getView(index + list().getHeaderViewsCount(), null, list());
	}

	public static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the first row whose text starts with the given text, then waits for the next list. */
	public void tap(String text) throws Exception
	{
		ListView list =list();
		List<String> rows =rows();
		for (int i =0; i < rows.size(); i++)
		{
			if (rows.get(i).startsWith(text))
			{
				int position =i + list.getHeaderViewsCount();
				list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
				Host.idleUntil(() -> list() !=null && list() !=list || emptyShown() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() !=null);
				return;
			}
		}
		throw new AssertionError(text + " not in " + rows);
	}

	/** Scrolls the list to its last row, as the loading footer after it can't be selected. */
	public static void scrollToEnd(ListView list)
	{
		list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
	}

	/** Stops the forum, scrolls to the end of the list on screen and waits for the failed load's message. */
	public ListView failNextPage() throws Exception
	{
		server.stop();
		ShadowToast.reset();
		ListView list =list();
		scrollToEnd(list);
		Host.idleUntil(() -> ShadowToast.getLatestToast() !=null);
		return list;
	}

	/** Taps the list's loading footer as a finger would: down and up on it. */
	public static void tapFooter(ListView list, View footer)
	{
		float y =footer.getTop() + footer.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	public void menu(int id) throws Exception
	{
		shadowOf(activity).clickMenuItem(id);
		Host.idleUntil(() -> true);
	}

	public Intent nextStarted()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The fragment of that class on screen, nested or not. */
	public <T extends Fragment> T shown(Class<T> type)
	{
		return find(activity.getSupportFragmentManager(), type);
	}

	private static <T extends Fragment> T find(FragmentManager manager, Class<T> type)
	{
		for (Fragment fragment : manager.getFragments())
		{
			if (type.isInstance(fragment) && fragment.isVisible())
			{
				return type.cast(fragment);
			}
			T child =find(fragment.getChildFragmentManager(), type);
			if (child !=null)
			{
				return child;
			}
		}
		return null;
	}
}
