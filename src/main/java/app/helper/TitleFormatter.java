package app.helper;

import android.content.Context;
import android.text.Html;

/** Forum titles arrive HTML-escaped; this unescapes them for display. */
public final class TitleFormatter
{
	public static String format(Context context, String title)
	{
		return title ==null ? "" : Html.fromHtml(title).toString();
	}
}
