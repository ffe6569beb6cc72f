package com.selrolia.ananazelyaso3ad;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/**
 * Screen measures and display settings for the grid screens
 */
public final class ScreenUtils {

	/**
	 * The user's setting for columns that follow the screen width, on until it is set
	 */
	static boolean useAdaptiveColumns(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", true);
	}

	/**
	 * The width of the screen held upright, for which a grid's given span count is chosen
	 */
	static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
