package com.draritix.keeworld;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.draritix.input.InputGrid;
import com.draritix.keeworld.layers.LayerType;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.pocket.Pocket;
import com.draritix.keeworld.pocket.Pocketin;
import com.draritix.keeworld.pocket.PocketinInputHandler;
import com.draritix.keeworldlstar.R;
import com.draritix.opengl.OpenGLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The running app for a test: started from HOME as a launcher starts it, with touches sent to its
 * GL view in screen coordinates.
 */
public class TestWorld {
	public final ActivityController<WorldActivity> controller;
	public final WorldActivity world;
	public final KeeworldApplication app;
	private long downTime;
	
	private TestWorld(ActivityController<WorldActivity> controller) {
		this.controller = controller;
		this.world = controller.get();
		this.app = (KeeworldApplication)world.getApplication();
	}
	
	/** Starts the activity that HOME resolves to and lets its first frames run. */
	public static TestWorld start() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// Resolving HOME means the activity is started as a launcher would start it. If no
		// activity is registered for HOME, info is null and this throws.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(home, 0);
		home.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		TestWorld w = new TestWorld(Robolectric.buildActivity(WorldActivity.class, home).setup().visible());
		w.idle();
		return w;
	}
	
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	public <T extends LayerType> T layer(Class<T> type) {
		return app.getLayerType(type);
	}
	
	public View surface() {
		return ((ViewGroup)world.findViewById(R.id.surface_layout)).getChildAt(0);
	}
	
	/** Sends one touch event at a point of the screen, then lets the app handle what it posted. */
	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// MOVE and UP reuse the last DOWN's time, so all three events belong to one gesture.
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		surface().dispatchTouchEvent(event);
		event.recycle();
		idle();
	}
	
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}
	
	/**
	 * The centre, in screen coordinates, of the area where the handler takes input on a layer's
	 * grid (the grid works in GL coordinates, with y up).
	 */
	public static float[] centre(InputGrid grid, Object handler) {
		List<InputGrid.HandlerObject> handlers = ReflectionHelpers.getField(grid, "handlerList");
		for (InputGrid.HandlerObject h : handlers) {
			if (h.handler == handler) {
				int[] c = h.coords;
				// The grid is in GL coordinates with y up, so y is flipped. For example, with a
				// height of 800 and an area from y 100 to 200, the centre 150 becomes screen y
				// 649.
				return new float[] { (c[0] + c[2]) / 2f, OpenGLContext.height - 1 - (c[1] + c[3]) / 2f };
			}
		}
		throw new AssertionError("no input area for " + handler);
	}
	
	/** The handlers on a layer's input grid, in the order they are offered input. */
	public static List<Object> handlers(InputGrid grid) {
		List<Object> list = new ArrayList<Object>();
		for (InputGrid.HandlerObject h : ReflectionHelpers.<List<InputGrid.HandlerObject>>getField(grid, "handlerList")) list.add(h.handler);
		return list;
	}
	
	/** Lets a user's pause pass, so that the next tap is not taken as the second of a double tap. */
	private static void pause() {
		// Advances the main looper's clock by a second and runs what falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
	
	public void tap(InputGrid grid, Object handler) {
		pause();
		float[] c = centre(grid, handler);
		tap(c[0], c[1]);
	}
	
	/** The centre, in screen coordinates, of a pocketin's area on the pocket layer. */
	public float[] centre(Pocketin pocketin) {
		InputGrid grid = layer(PocketLayerType.class).getInputGrid();
		for (Object h : handlers(grid)) {
			// Handlers are matched by identity, not by equals.
			if (h instanceof PocketinInputHandler && ((PocketinInputHandler)h).pocketin == pocketin) return centre(grid, h);
		}
		throw new AssertionError("no input area for " + pocketin);
	}
	
	public void tapPocketin(Pocketin pocketin) {
		pause();
		float[] c = centre(pocketin);
		tap(c[0], c[1]);
	}
	
	/** The pocketin of this type in the pocket layer. */
	public <T extends Pocketin> T pocketin(Class<T> type) {
		for (Pocket p : layer(PocketLayerType.class).getPockets()) {
			for (Pocketin pocketin : p.getPocketins()) {
				if (type.isInstance(pocketin)) return type.cast(pocketin);
			}
		}
		throw new AssertionError("no " + type);
	}
	
	/** Taps the pocket that holds a pocketin of this type open, unless it is, then the pocketin. */
	public void open(Class<? extends Pocketin> type) {
		Pocketin pocketin = pocketin(type);
		// The pocket is only tapped when it is not already active.
		if (!pocketin.getPocket().isActive()) tap(layer(PocketLayerType.class).getInputGrid(), pocketin.getPocket());
		tapPocketin(pocketin);
	}
	
	/** The open ribbon's items that take taps, by title, in ribbon order. */
	public LinkedHashMap<String, Object> ribbon() {
		PocketLayerType layer = layer(PocketLayerType.class);
		LinkedHashMap<String, Object> items = new LinkedHashMap<String, Object>();
		for (Object h : handlers(ReflectionHelpers.<InputGrid>getField(layer, "actionItemInputGrid"))) {
			// Titles are the keys, so if two items share a title only the later handler is kept.
			items.put(layer.openedRibbonPocketin.getActionItem(ReflectionHelpers.<Integer>getField(h, "actionItemPosition")).title, h);
		}
		return items;
	}
	
	public void tapItem(String title) {
		pause();
		float[] c = centre(ReflectionHelpers.<InputGrid>getField(layer(PocketLayerType.class), "actionItemInputGrid"), ribbon().get(title));
		tap(c[0], c[1]);
	}
	
	/** Scrolls the open ribbon by whole items, one at a time, drawing a frame after each. */
	public void scrollRibbon(int items) {
		PocketLayerType layer = layer(PocketLayerType.class);
		int size = ReflectionHelpers.<Integer>getField(layer, "ITEM_ICON_CONTAINER_SIZE");
		for (int i = 0; i < Math.abs(items); i++) {
			// The ribbon moves one item at a time, with a frame and an idle between steps. For
			// example, scrollRibbon(-11) makes 11 steps of one item size back.
			layer.scrollRibbon(Integer.signum(items) * size);
			layer.requestRender();
			idle();
		}
	}
	
	/** The ribbon's items in view, by position. */
	public Map<Integer, ActionItem> shownItems() {
		return ReflectionHelpers.getField(layer(PocketLayerType.class), "currentlyVisibleActionItems");
	}
	
	/** The titles of a pocketin's ribbon items, in ribbon order. */
	public static List<String> titles(Pocketin pocketin) {
		List<String> titles = new ArrayList<String>();
		// Listing stops at the first null item.
		for (int i = 0; pocketin.getActionItem(i) != null; i++) titles.add(pocketin.getActionItem(i).getTitle());
		return titles;
	}
	
	/** Lets the app's own threads (queries, thumbnailers, workers) run until the condition holds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 tries of 10 ms, about 10 s in all. When time runs out this returns without
		// failing, so callers must assert the condition afterwards.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}
	
	/** The app's own thread running code of the named class (e.g. "FoldersPocketin$"), or null. */
	public static Thread thread(String className) {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// The match is on the text of the stack, so "Name$" finds threads running nested or
			// anonymous classes of Name. Only the first match is returned.
			if (Arrays.toString(t.getValue()).contains(className)) return t.getKey();
		}
		return null;
	}
	
	/** The pressed item's title slides away on the app's own wall-clock animation thread. */
	public void waitForTitleToGo() throws InterruptedException {
		// Up to 200 tries of 10 ms, about 2 s. Real sleeps are needed because that thread runs on
		// the wall clock, not the looper's clock.
		for (int i = 0; i < 200 && ReflectionHelpers.<Boolean>getField(layer(PocketLayerType.class), "isCurrentActionItemTitleShowing"); i++) {
			Thread.sleep(10);
			idle();
		}
	}
}
