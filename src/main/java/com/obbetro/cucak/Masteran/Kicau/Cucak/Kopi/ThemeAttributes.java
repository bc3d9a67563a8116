package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme, and of a theme overlay such as the one that attribute
 * {@code toolbar_theme} names (a "style" here is a Context themed with that overlay).
 */
public class ThemeAttributes {

	/** The colour the attribute holds in the context's theme, 0 when it holds none. */
	public static int getColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The resource id the attribute holds in the context's theme, 0 when it holds none. */
	public static int getResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	/** The context's theme with the overlay style applied on top. */
	public static Context obtainStyle(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** Colour of icons in the overlay: its colorControlNormal, else its android:textColorPrimary. */
	public static int getIconColor(Context style) {
		// attribute ids in ascending order: framework ones (0x01..) before the app's (0x7f..)
		TypedArray a = style.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary, R.attr.colorControlNormal });
		int color = a.getColor(1, a.getColor(0, Color.BLACK));
		a.recycle();
		return color;
	}

	/** Colour of inactive icons in the overlay: its android:textColorSecondary, else color at 54% alpha. */
	public static int getInactiveColor(Context style, int color) {
		int inactive = (color & 0x00ffffff) | (Math.round(0.54f * Color.alpha(color)) << 24);
		TypedArray a = style.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		inactive = a.getColor(0, inactive);
		a.recycle();
		return inactive;
	}

}
