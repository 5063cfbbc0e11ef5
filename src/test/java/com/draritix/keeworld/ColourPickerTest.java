/*
 * Checks the colour options of a solid colour layer. The first test opens them from the layers
 * screen and drags across the picker's colour ring. Pressing OK then writes the chosen red, green
 * and blue to the layer's preferences and to the layer type, closes the picker and finishes the
 * options activity. The second test starts the options activity twice. Without a layer id it
 * finishes at once and opens nothing. With a layer id, a picker cancelled after a touch leaves
 * every stored preference as it was.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.draritix.keeworld.layers.SolidColourLayerType;
import com.draritix.keeworld.layers.SolidColourLayerTypeConfigActivity;
import com.draritix.keeworldlstar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ColourPickerTest {

	/**
	 * Down time and event time are both set to now, giving a single-pointer event. The event is
	 * recycled after dispatch, and TestWorld.idle runs before the next step reads any state.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		TestWorld.idle();
	}

	@Test
	public void optionsOpenThePickerAndARingTouchThenOkStoresAndDrawsTheColour() {
		TestWorld w = TestWorld.start();
		// TestWorld.start leaves a dialog showing, and it is dismissed before the layers screen is
		// built.
		ShadowDialog.getLatestDialog().dismiss();
		SolidColourLayerType lt = w.layer(SolidColourLayerType.class);
		LayersPreferenceActivity screen = Robolectric.buildActivity(LayersPreferenceActivity.class).setup().visible().get();
		TestWorld.idle();
		ListView list = (ListView)screen.findViewById(R.id.layer_list);
		// Clicking the first row, with the layer's id as the item id, shows the layer dialog. The
		// test expects that dialog's options button to start SolidColourLayerTypeConfigActivity.
		list.performItemClick(list.getChildAt(0), 0, lt.getLayer().getId());
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_layer_type_options).performClick();

		Intent options = shadowOf(screen).getNextStartedActivity();
		assertEquals(SolidColourLayerTypeConfigActivity.class.getName(), options.getComponent().getClassName());
		SolidColourLayerTypeConfigActivity config = Robolectric.buildActivity(SolidColourLayerTypeConfigActivity.class, options).setup().get();
		TestWorld.idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof ColourPickerDialog);
		View ring = picker.findViewById(R.id.colorcircle);
		// The touches follow a circle of 0.9 times the half-width around the ring's centre. For a
		// ring 200 pixels wide, cx is 100 and r is 90, so the finger goes down at (100, cy + 90)
		// and lifts at (10, cy). The asserts expect the lift point to give red 0, green 1 and blue
		// 1.
		float cx = ring.getWidth() / 2f, cy = ring.getHeight() / 2f, r = 0.9f * cx;
		touch(ring, MotionEvent.ACTION_DOWN, cx, cy + r);
		touch(ring, MotionEvent.ACTION_MOVE, cx - r, cy);
		touch(ring, MotionEvent.ACTION_UP, cx - r, cy);
		picker.findViewById(R.id.ok).performClick();

		SharedPreferences sp = lt.getLayer().getPreferences();
		// The default of -1 makes a missing key fail, instead of passing as 0.
		assertEquals(0f, sp.getFloat("background.colour.r", -1), 0);
		assertEquals(1f, sp.getFloat("background.colour.g", -1), 0);
		assertEquals(1f, sp.getFloat("background.colour.b", -1), 0);
		assertEquals(0f, lt.getRed(), 0);
		assertEquals(1f, lt.getGreen(), 0);
		assertEquals(1f, lt.getBlue(), 0);
		assertFalse(picker.isShowing());
		assertTrue(config.isFinishing());
	}

	@Test
	public void withoutItsLayerTheOptionsCloseAndACancelledPickerStoresNothing() {
		TestWorld w = TestWorld.start();
		SolidColourLayerType lt = w.layer(SolidColourLayerType.class);
		// The preferences are copied before the picker opens, so that after the cancel they can be
		// compared whole.
		Map<String, ?> stored = new HashMap<String, Object>(lt.getLayer().getPreferences().getAll());
		Dialog about = ShadowDialog.getLatestDialog();
		// Built without an intent extra, the activity must finish at once, and the latest dialog
		// must still be the one start left.
		assertTrue(Robolectric.buildActivity(SolidColourLayerTypeConfigActivity.class).setup().get().isFinishing());
		assertEquals(about, ShadowDialog.getLatestDialog());

		Intent options = new Intent(w.world, SolidColourLayerTypeConfigActivity.class)
				.putExtra(KeeworldApplication.EXTRA_LAYERID, lt.getLayer().getId());
		SolidColourLayerTypeConfigActivity config = Robolectric.buildActivity(SolidColourLayerTypeConfigActivity.class, options).setup().get();
		TestWorld.idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		View ring = picker.findViewById(R.id.colorcircle);
		// The touch lands at 95% of the ring's height, so a colour is picked before the cancel and
		// must still not be stored.
		touch(ring, MotionEvent.ACTION_DOWN, ring.getWidth() / 2f, ring.getHeight() * 0.95f);
		picker.cancel();
		TestWorld.idle();

		assertFalse(picker.isShowing());
		assertTrue(config.isFinishing());
		assertEquals(stored, lt.getLayer().getPreferences().getAll());
	}
}
