/*
 * A checkbox preference whose four constructors only pass through to the support library base
 * class, and whose binding lets the title wrap onto several lines instead of being held to one.
 */
package com.ralmevel.lacrimapp;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}
	
	@Override
	public final void onBindViewHolder(PreferenceViewHolder aHolder) {
		super.onBindViewHolder(aHolder);
		
		// The title is looked up by the platform id, and the null check covers layouts without
		// that view.
		TextView tv = (TextView) aHolder.findViewById(android.R.id.title);
		if (tv != null) {
			tv.setSingleLine(false);
		}
	}

}
