package forumstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part, under Robolectric (a stand-in for a device): points the app's forum URL
 * setting at a forum server stand-in, runs the main looper while background work finishes, reads
 * what a list shows and saves screenshots.
 */
public final class Host
{
	/** Starts the stand-in on the data file and points the app's forum URL setting at it. */
	public static ForumServer startForum(Path dataFile) throws IOException
	{
		ForumServer server =ForumServer.start(dataFile);
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("forum_url", server.url()).commit();
		return server;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException
	{
		long end =System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The topmost visible list with that id in the activity, or null. */
	public static ListView shownList(Activity activity, int id)
	{
		List<View> found =new ArrayList<>();
		collect(activity.getWindow().getDecorView(), id, found);
		ListView top =null;
		for (View view : found)
		{
			if (view.isShown() && ((ListView) view).getAdapter() !=null)
			{
				top =(ListView) view;
			}
		}
		return top;
	}

	private static void collect(View view, int id, List<View> found)
	{
		if (view.getId() ==id)
		{
			found.add(view);
		}
		if (view instanceof ViewGroup)
		{
			for (int i =0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collect(((ViewGroup) view).getChildAt(i), id, found);
			}
		}
	}

	/** The texts of each row's visible text views, rows in adapter order, headers and footers left out. */
	public static List<String> rows(ListView list)
	{
		List<String> rows =new ArrayList<>();
		ListAdapter adapter =list.getAdapter();
		for (int i =list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++)
		{
			StringBuilder row =new StringBuilder();
			texts(adapter.getView(i, null, list), row);
			rows.add(row.toString().trim());
		}
		return rows;
	}

	private static void texts(View view, StringBuilder out)
	{
		if (view.getVisibility() !=View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			out.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup)
		{
			for (int i =0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Saves the activity's window as a PNG (needs @GraphicsMode(NATIVE)). */
	public static void screenshot(Activity activity, Path file) throws IOException
	{
		View root =activity.getWindow().getDecorView();
		Bitmap bitmap =Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		root.draw(new Canvas(bitmap));
		Files.createDirectories(file.getParent());
		try (FileOutputStream out =new FileOutputStream(file.toFile()))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
