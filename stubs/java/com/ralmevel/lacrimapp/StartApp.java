package com.ralmevel.lacrimapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start: does the host's part under Robolectric and no more. It launches AudioplayerActivity,
 * runs the services the app starts (Robolectric only records startService), binds
 * AudioCacheService to the activity and prints the rows the screen shows.
 * The README's start command runs it after starting stubs/audio_server.py.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	static AudioCacheService cacheService;

	@Test
	public void start() throws Exception {
		final AudioplayerActivity activity = launch().get();
		runServicesUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows(activity).size() > 0;
			}
		});
		for (String row : rows(activity)) {
			System.out.println(row);
		}
	}

	/**
	 * The bound AudioCacheService is one instance, created before the activity binds it.
	 */
	static ActivityController<AudioplayerActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		return Robolectric.buildActivity(AudioplayerActivity.class).setup();
	}

	/**
	 * Runs every service the app started, each with its intent, and idles all loopers, until done
	 * answers true or 10 seconds have passed.
	 */
	static void runServicesUntil(Callable<Boolean> done) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + 10000L;
		while (!done.call() && System.currentTimeMillis() < end) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				if (cls == AudioCacheService.class) {
					// Robolectric records the bind as a start too: that one has no action.
					if (intent.getAction() != null) {
						cacheService.onStartCommand(intent, 0, 1);
					}
				} else {
					Robolectric.buildService(cls, intent).create().startCommand(0, 1);
				}
			} else {
				Thread.sleep(20);
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
		}
	}

	/**
	 * The rows the list shows: title, then cache state.
	 */
	static List<String> rows(AudioplayerActivity activity) {
		RecyclerView list = activity.list;
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); ++i) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.state)).getText());
		}
		return rows;
	}
}
