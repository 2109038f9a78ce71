/*
 * Reads the two inputs that shape the list layout: the stored grid preference, and a target column
 * width taken from resources and converted to pixels for the current screen density.
 */
package com.ralmevel.lacrimapp;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class ScreenUtils {
	private ScreenUtils() {
	}

	/**
	 * The grid setting of the settings screen, off until it is set.
	 */
	static boolean isGridLayoutEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.pref_grid_layout), false);
	}

	/**
	 * The target grid width in pixels.
	 */
	static int getTargetGridWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
	}
}
