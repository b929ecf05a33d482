/*
 * Adds nothing to ScrollView except its own type. The constructor that takes an AttributeSet lets
 * layouts inflate it from XML.
 */
package com.velvodex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view that holds a whole details page (fields, member grid); the screens put their own
 * touch listener on it to turn a left swipe into the discussion screen.
 */
public class MultiScroll extends ScrollView {

	public MultiScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
