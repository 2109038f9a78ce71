/*
 * Stores the application context in a static field during Application.onCreate, so code without a
 * Context, such as AudioCacheMap.getCacheDirectory, can reach it. The field is null before
 * onCreate runs.
 */
package com.ralmevel.lacrimapp;

import android.app.Application;
import android.content.Context;

public class AudioplayerApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getContext() {
		return context;
	}
}
