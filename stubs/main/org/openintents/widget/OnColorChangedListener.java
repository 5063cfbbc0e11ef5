/*
 * Stand-in for the OpenIntents colour widgets (org.openintents.widget), which no registry serves:
 * a small working replacement written from ColourPickerDialog's calls.
 */
package org.openintents.widget;

import android.view.View;

/**
 * Told by ColorCircle and ColorSlider about the colour the user is choosing.
 */
public interface OnColorChangedListener {
	/**
	 * The colour under the finger changed.
	 */
	public void onColorChanged(View view, int newColor);

	/**
	 * The current colour was chosen.
	 */
	public void onColorPicked(View view, int newColor);
}
