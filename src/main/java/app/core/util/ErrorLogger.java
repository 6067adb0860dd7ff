package app.core.util;

import android.util.Log;

/** Logs errors that the screens catch and carry on from. */
public final class ErrorLogger
{
	public static void log(Throwable error)
	{
		Log.e("Forum", String.valueOf(error.getMessage()), error);
	}
}
