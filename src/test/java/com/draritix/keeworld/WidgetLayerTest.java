/*
 * Tests the widget layer. A long press on empty space makes the layer start ACTION_APPWIDGET_PICK
 * with an id pre-set on the shadow AppWidgetHost. The test then binds a provider info to that id
 * and returns RESULT_OK. The layer keeps a private widgets list whose entries hold a hostView. It
 * saves a file "widgetlayer<layerId>" of ints, which saved reads back, three per widget: id, x, y.
 * Dragging a widget to the screen's bottom centre deletes it and rewrites the file.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.draritix.keeworld.layers.WidgetLayerType;
import com.draritix.keeworldlstar.R;
import com.draritix.opengl.OpenGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.EOFException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetLayerTest {
	
	private static void longPressAndDrag(TestWorld w, float x, float y, float toX, float toY) {
		w.touch(MotionEvent.ACTION_DOWN, x, y);
		// Waits past the long-press timeout so the long press fires before any move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// A move at the press point first, then to the target.
		w.touch(MotionEvent.ACTION_MOVE, x, y);
		w.touch(MotionEvent.ACTION_MOVE, toX, toY);
		w.touch(MotionEvent.ACTION_UP, toX, toY);
		// Gives the drop's posted work a second of looper time to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
	
	/** A long press on empty space, then the picker's answer: a bound widget of 100x80 dp. */
	private static void addWidget(TestWorld w, int id, float x, float y) {
		WidgetLayerType layer = w.layer(WidgetLayerType.class);
		// The next id the layer's host allocates will be id, which the pick intent must carry.
		shadowOf(ReflectionHelpers.<AppWidgetHost>getField(layer, "mAppWidgetHost")).setAppWidgetIdToAllocate(id);
		// Dragging to the same point is a plain long press.
		longPressAndDrag(w, x, y, x, y);
		Intent pick = shadowOf(w.world).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
		assertEquals(id, pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("com.example.widgets", "com.example.widgets.Clock" + id);
		// The minimum size in dp. The saved positions in the first test follow from these numbers.
		info.minWidth = 100;
		info.minHeight = 80;
		// An app layout, so the host view has something to inflate.
		info.initialLayout = R.layout.appwidget_error;
		shadowOf(AppWidgetManager.getInstance(w.world)).addBoundWidget(id, info);
		shadowOf(w.world).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		TestWorld.idle();
		
		// The host view's window is drawn by the platform; Robolectric lays it out but never draws it.
		List<?> widgets = ReflectionHelpers.getField(layer, "widgets");
		View view = ReflectionHelpers.getField(widgets.get(widgets.size() - 1), "hostView");
		// createBitmap rejects a zero size, so the view must already be laid out at a nonzero
		// size.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		TestWorld.idle();
	}
	
	private static List<Integer> saved(TestWorld w) throws Exception {
		List<Integer> values = new ArrayList<Integer>();
		DataInputStream in = new DataInputStream(w.world.openFileInput("widgetlayer" + w.layer(WidgetLayerType.class).getLayer().getId()));
		try {
			while (true) values.add(in.readInt());
		} catch (EOFException end) {
			in.close();
		}
		return values;
	}
	
	@Test
	public void longPressAddsThePickedWidgetsWhichAReconfigureKeepsAndDraggingOneOntoDeleteRemovesIt() throws Exception {
		TestWorld w = TestWorld.start();
		// Dismisses the dialog shown at start before touching the world.
		ShadowDialog.getLatestDialog().dismiss();
		int h = OpenGLContext.height;
		
		addWidget(w, 7, 160, 240);
		addWidget(w, 9, 160, 120);
		assertEquals(2, ReflectionHelpers.<List<?>>getField(w.layer(WidgetLayerType.class), "widgets").size());
		// For widget 7 pressed at (160, 240), x = 160 - 50 = 110 (half the width) and y = h - 240
		// - 40 (half the height, measured from the bottom), with dp equal to px here.
		assertArrayEquals(new Integer[] { 7, 110, h - 240 - 40, 9, 110, h - 120 - 40 }, saved(w).toArray());
		// After a reconfigure, every widget must still have its host view.
		w.layer(WidgetLayerType.class).reconfigure();
		for (Object widget : ReflectionHelpers.<List<?>>getField(w.layer(WidgetLayerType.class), "widgets")) {
			assertNotNull(ReflectionHelpers.getField(widget, "hostView"));
		}
		
		// Drags widget 7 to the bottom centre, which leaves only widget 9's three ints in the
		// file.
		longPressAndDrag(w, 160, 240, OpenGLContext.width / 2, h - 5);
		
		assertEquals(1, ReflectionHelpers.<List<?>>getField(w.layer(WidgetLayerType.class), "widgets").size());
		assertArrayEquals(new Integer[] { 9, 110, h - 120 - 40 }, saved(w).toArray());
	}
	
	@Test
	public void aWidgetViewMeasuredBeforeItHasItsProviderInfoIsMeasuredEmpty() {
		TestWorld w = TestWorld.start();
		// Built without provider info. Measured within 200x200, it must report width 0.
		KeeworldAppWidgetHostView view = new KeeworldAppWidgetHostView(w.world);
		TestWorld.idle();
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
		assertEquals(0, view.getMeasuredWidth());
	}
}
