package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.content.Context;

/**
 * Theme lookups of the screens: the app has one theme (index 0), whose name is the app's label.
 */
public class ColorHelper {

	/** Index of the app's theme; there is only one. */
	public static int getThemeIndex(Context context) {
		// Always 0, whatever the context.
		return 0;
	}

	/** The application label, as shown for the given theme. */
	public static String getAppName(Context context, int themeIndex) {
		// themeIndex is ignored. The label is loaded from the package manager on each call.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

}
