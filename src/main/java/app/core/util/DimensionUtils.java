/*
 * Converts dp to pixels; for example, 8dp at density 2.0 rounds to 16.
 */
package app.core.util;

import android.content.Context;

public final class DimensionUtils
{
	public static int dpToPx(Context context, float dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
