/*
 * Recolours a menu icon: SRC_IN keeps the icon's shape and alpha and replaces its colour with the
 * resource colour.
 */
package app.core.support;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

/** Tints a menu item's icon with a colour resource. */
public final class MenuTinter
{
	public static void tint(Context context, MenuItem item, int colorRes)
	{
		Drawable icon =item.getIcon();
		if (icon !=null)
		{
			// mutate gives this item its own drawable state, so the tint does not spread to other
			// uses of the same icon resource.
			icon =icon.mutate();
			icon.setColorFilter(context.getResources().getColor(colorRes), PorterDuff.Mode.SRC_IN);
			item.setIcon(icon);
		}
	}
}
