package forumstub;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.defence.news.update.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Paths;

/**
 * The start (README): the forum server stand-in on the data file named by -Dforum.data (default
 * stubs/sample-forum.ini), MainActivity launched under Robolectric with the forum URL setting
 * pointed at it. Prints the screen's title and rows once loaded and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers ="w360dp-h640dp-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		ForumServer server =Host.startForum(Paths.get(System.getProperty("forum.data", "stubs/sample-forum.ini")));
		MainActivity activity =Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.idleUntil(() -> Host.shownList(activity, R.id.list) !=null || activity.findViewById(R.id.empty).isShown());
		ListView list =Host.shownList(activity, R.id.list);
		System.out.println("== " + activity.getSupportActionBar().getTitle());
		for (String row : list ==null ? java.util.List.<String>of("(empty)") : Host.rows(list))
		{
			System.out.println("  " + row);
		}
		Host.screenshot(activity, Paths.get("target/start-screen.png"));
		System.out.println("Screenshot: target/start-screen.png");
		server.stop();
	}
}
