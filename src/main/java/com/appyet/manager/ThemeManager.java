package com.appyet.manager;

import android.content.Context;

import com.defence.news.update.R;

/** The theme shipped with the app: dark or light, and its colours as colour strings. */
public class ThemeManager
{
	public static class ThemeColors
	{
		public String ActionBarBgColor;
		public String FloatActionButtonBgColor;
	}

	public final Context context;

	public ThemeManager(Context context)
	{
		this.context =context;
	}

	public boolean isDarkTheme()
	{
		return context.getResources().getBoolean(R.bool.dark_theme);
	}

	public ThemeColors getThemeColors()
	{
		ThemeColors colors =new ThemeColors();
		colors.ActionBarBgColor =context.getString(R.string.action_bar_bg_color);
		colors.FloatActionButtonBgColor =context.getString(R.string.float_action_button_bg_color);
		return colors;
	}
}
