package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: sets the content view, the toolbar as action bar, Up navigation to a
 * parent screen, and reports the toolbar's colours once it is laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen's theme is of a given kind. */
	public static class ThemeChecker {

		/** True when the name of the context's theme (the activity's, else the application's) contains the word. */
		public boolean hasTheme(Context context, String word) {
			// A theme id of 0 means none. The application's theme is the fallback when the
			// activity gives none.
			int theme = context.getApplicationInfo().theme;
			if (context instanceof Activity) {
				try {
					Activity activity = (Activity) context;
					int activityTheme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
					// 0 keeps the application's theme.
					if (activityTheme != 0) {
						theme = activityTheme;
					}
				} catch (PackageManager.NameNotFoundException e) {
					// not declared: the application's theme applies
				}
			}
			// With no theme id there is no entry name to look up, and getResourceEntryName throws
			// on an id it cannot find.
			if (theme == 0) {
				return false;
			}
			String name = context.getResources().getResourceEntryName(theme);
			// Both sides are lowercased in Locale.US so the match does not change with the device
			// locale, as it would for the Turkish dotless i.
			return name.toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US));
		}

	}

	private Class<?> parentClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the toolbar lookup, since findViewById finds nothing until the layout is
		// set.
		setContentView();

		if (isToolbarEnabled()) {
			final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);

				if (isParentReachable()) {
					// Up is offered only when a parent class loads. onOptionsItemSelected checks
					// the same field, so with no parent, Home goes to the superclass.
					parentClass = findParentClass();
					ActionBar actionBar = getSupportActionBar();
					if (parentClass != null && actionBar != null) {
						actionBar.setDisplayHomeAsUpEnabled(true);
					}
				}

				// Posted to the toolbar's queue so the colours are read after onCreate returns,
				// once the toolbar is laid out.
				toolbar.post(new Runnable() {
					@Override
					public void run() {
						onToolbarSwatchReady(getToolbarColor(toolbar), getToolbarIconColor());
					}
				});
			}
		}
	}

	/** The first class named in getParentClassNamesArray() that exists, else null. */
	private Class<?> findParentClass() {
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					// The first name that loads wins; later names are tried only when the earlier
					// ones do not exist.
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					// try the next one
				}
			}
		}
		return null;
	}

	/** The toolbar's background colour, else the theme's colorPrimary. */
	private int getToolbarColor(Toolbar toolbar) {
		Drawable background = toolbar.getBackground();
		// Only a plain colour drawable has a single colour to report. Any other background falls
		// back to colorPrimary.
		if (background instanceof ColorDrawable) {
			return ((ColorDrawable) background).getColor();
		}
		return ThemeAttributes.getColor(this, R.attr.colorPrimary);
	}

	/** The icon colour of the toolbar's theme overlay, -1 when the theme names none. */
	private int getToolbarIconColor() {
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		// 0 means the theme names no toolbar_theme. -1 is the "no icon colour" value that
		// onToolbarSwatchReady receives.
		if (toolbarTheme == 0) {
			return -1;
		}
		return ThemeAttributes.getIconColor(ThemeAttributes.obtainStyle(this, toolbarTheme));
	}

	/** Sets the screen's title, which the toolbar shows when it is the action bar. */
	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Completes a screen's options menu after the screen inflated its own items. The flag asks
	 * for the common items of detail screens; this app has none, so the menu is shown as it is.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && parentClass != null) {
			Intent intent = new Intent(this, parentClass);
			// CLEAR_TOP closes the screens above a parent already in the back stack, rather than
			// stacking another copy on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Names of the parent screen classes Up may lead to. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/** Called once the toolbar is laid out with its colour and the icon colour of its theme (-1: none). */
	protected abstract void onToolbarSwatchReady(int swatchColor, int iconColor);

}
