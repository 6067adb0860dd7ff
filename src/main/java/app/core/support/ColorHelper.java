package app.core.support;

import android.graphics.Color;

/** Colour arithmetic for pressed states. */
public final class ColorHelper
{
	/** Darkens the colour's brightness (HSV value) by the given share, 0 to 1. */
	public static int adjustBrightness(int color, double amount)
	{
		float[] hsv =new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] =(float) Math.max(0, hsv[2] * (1 - amount));
		return Color.HSVToColor(Color.alpha(color), hsv);
	}
}
