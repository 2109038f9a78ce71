/*
 * Opens the settings screen, lays out its preference list and checks that the first row, the
 * grid-layout checkbox, has a title allowed more than one line and that clicking it turns grid
 * layout on.
 */
package com.ralmevel.lacrimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Test
	public void checkboxTitleWrapsAndSetsGrid() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getListView();
		// Measuring and laying out at a fixed 480 by 800 makes the list create its row views, so
		// getChildAt(0) returns the first row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(0);
		TextView title = (TextView) row.findViewById(android.R.id.title);
		assertEquals(activity.getString(R.string.pref_grid_layout_title), title.getText().toString());
		assertTrue(title.getMaxLines() > 1);

		row.performClick();
		assertTrue(ScreenUtils.isGridLayoutEnabled(activity));
	}
}
