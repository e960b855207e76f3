/*
 * A plain ScrollView that adds only the constructor that layout inflation needs; all behaviour is
 * the platform's.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The lyrics screen's scroll area (layout lyrics.xml); Lyrics sets its touch listener.
 */
public class CustomScrollView extends ScrollView {
	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
