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
import com.draritix.keeworldlstar.R;
import com.draritix.opengl.OpenGLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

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
				return new float[] { (c[0] + c[2]) / 2f, OpenGLContext.height - 1 - (c[1] + c[3]) / 2f };
			}
		}
		throw new AssertionError("no input area for " + handler);
	}
	
	public void tap(InputGrid grid, Object handler) {
		float[] c = centre(grid, handler);
		tap(c[0], c[1]);
	}
}
