/*
 * Drives the layers screen through synthetic touches and checks the results in three places: the
 * rows the list shows, the order of the application's layers and the ids saved to "layers_loaded".
 * Each test starts the app through TestWorld, dismisses the dialog that is showing and opens
 * LayersPreferenceActivity. Touches go straight to the ReorderableListView in the list's own
 * coordinates. After every event the main looper is idled, so work the list posts runs before the
 * next event arrives.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draritix.keeworld.layers.Layer;
import com.draritix.keeworldlstar.R;
import com.draritix.view.ReorderableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayersScreenTest {

	/**
	 * Reads the layer_name text of each child the list has laid out, so a row that is not laid out
	 * is missing from the result; the assertions expect all four rows.
	 */
	private static List<String> rowNames(ReorderableListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView)list.getChildAt(i).findViewById(R.id.layer_name)).getText().toString());
		}
		return names;
	}

	/**
	 * Parses the file as repeated records of a long id, two UTF strings and a float, and keeps
	 * only the ids. The loop stops when available() reports no bytes left; a record that is cut
	 * short makes a read throw.
	 */
	private static List<Long> savedIds(KeeworldApplication app) throws IOException {
		List<Long> ids = new ArrayList<Long>();
		DataInputStream in = new DataInputStream(app.openFileInput("layers_loaded"));
		while (in.available() > 0) {
			ids.add(in.readLong());
			in.readUTF();
			in.readUTF();
			in.readFloat();
		}
		in.close();
		return ids;
	}

	private static void touch(View view, long downTime, int action, float[] at) {
		// The down time given by the caller is the same for every event of a gesture, while the
		// event time is the current uptime, so down, move and up read as one gesture.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		TestWorld.idle();
	}

	private static void drag(View list, float[] from, float[] to) {
		// A drag is a down, a single move straight to the target and an up there; there are no
		// in-between moves.
		long down = SystemClock.uptimeMillis();
		touch(list, down, MotionEvent.ACTION_DOWN, from);
		touch(list, down, MotionEvent.ACTION_MOVE, to);
		touch(list, down, MotionEvent.ACTION_UP, to);
	}

	private static float[] centreOf(ReorderableListView list, int row, int id) {
		View child = list.getChildAt(row).findViewById(id);
		int[] l = new int[2], c = new int[2];
		list.getLocationInWindow(l);
		child.getLocationInWindow(c);
		// Subtracting the two window locations gives the child's position inside the list; for
		// example, a list at (0, 100) and a 40x48 child at (300, 260) give (320, 184).
		return new float[] { c[0] - l[0] + child.getWidth() / 2f, c[1] - l[1] + child.getHeight() / 2f };
	}

	private static ReorderableListView openLayersScreen() {
		// Assumes TestWorld.start left a dialog showing; with none, getLatestDialog returns null
		// and this call throws.
		ShadowDialog.getLatestDialog().dismiss();
		LayersPreferenceActivity screen = Robolectric.buildActivity(LayersPreferenceActivity.class).setup().visible().get();
		TestWorld.idle();
		return (ReorderableListView)screen.findViewById(R.id.layer_list);
	}

	@Test
	public void dragOfTheThirdHandleToTheTopReordersAndSavesAndATapOpensTheLayerDialog() throws IOException {
		TestWorld w = TestWorld.start();
		ReorderableListView list = openLayersScreen();
		assertEquals(List.of("Solid colour", "Wallpaper", "Widgets", "Pockets"), rowNames(list));
		// Kept so that an identity check can show that the same Layer object moved to the top.
		Layer third = w.app.layers.get(2);

		// Starts on the third row's drag handle and releases over the centre of the first row's
		// name.
		drag(list, centreOf(list, 2, R.id.drag_icon), centreOf(list, 0, R.id.layer_name));

		assertSame(third, w.app.layers.get(0));
		assertEquals(List.of("Widgets", "Solid colour", "Wallpaper", "Pockets"), rowNames(list));
		List<Long> ids = new ArrayList<Long>();
		for (Layer l : w.app.layers) ids.add(l.getId());
		// The saved ids must follow the in-memory order after the drag, so the move is written to
		// the file as well.
		assertEquals(ids, savedIds(w.app));

		// After the move, row 1 holds "Solid colour", the layer whose dialog is expected to open.
		float[] name = centreOf(list, 1, R.id.layer_name);
		long down = SystemClock.uptimeMillis();
		touch(list, down, MotionEvent.ACTION_DOWN, name);
		touch(list, down, MotionEvent.ACTION_UP, name);
		// Advances the looper clock by half a second so that work posted with a delay after the
		// tap runs before the dialog is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		LayerDialog dialog = (LayerDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Solid colour", ((EditText)dialog.findViewById(R.id.edit_layer_name)).getText().toString());
	}

	@Test
	public void onlyADragFromTheHandleMovesARowAndAReleaseBelowTheRowsDropsItLast() {
		TestWorld w = TestWorld.start();
		ReorderableListView list = openLayersScreen();

		// A drag that starts on a row's name instead of its handle must leave the order unchanged.
		drag(list, centreOf(list, 0, R.id.layer_name), centreOf(list, 2, R.id.layer_name));
		assertEquals(List.of("Solid colour", "Wallpaper", "Widgets", "Pockets"), rowNames(list));

		// Releasing 20 pixels below the bottom of the fourth and last row, past all the rows,
		// moves the dragged row to the end of the list and of the layers.
		drag(list, centreOf(list, 0, R.id.drag_icon), new float[] { list.getWidth() / 2f, list.getChildAt(3).getBottom() + 20 });
		assertEquals(List.of("Wallpaper", "Widgets", "Pockets", "Solid colour"), rowNames(list));
		assertEquals("Solid colour", w.app.layers.get(3).getName());
	}
}
