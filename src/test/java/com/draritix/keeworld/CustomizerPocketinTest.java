/*
 * Checks the customizer pocketin's default items and drag-and-drop between ribbons. Fake
 * activities are registered with the package manager, and the test waits until the applications
 * pocketin lists the two launcher apps plus Keeworld Lite itself. An app long-pressed in the
 * applications ribbon and dropped on the customizer must still be there after the world is
 * finished and started again. It must also keep its component. Dragging that item out of the
 * customizer to the screen's right side removes it and leaves the defaults.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.pocket.ApplicationsPocketin;
import com.draritix.keeworld.pocket.CustomizerPocketin;
import com.draritix.opengl.OpenGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizerPocketinTest {
	
	/**
	 * The activity is registered as pkg + ".Main", with the given label and one intent filter
	 * holding the given action and category.
	 */
	private static void addActivity(String pkg, String label, String action, String category) {
		ActivityInfo info = new ActivityInfo();
		info.packageName = pkg;
		info.name = pkg + ".Main";
		info.nonLocalizedLabel = label;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addOrUpdateActivity(info);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(category);
		pm.addIntentFilterForActivity(new ComponentName(pkg, info.name), filter);
		// The Applications pocketin lists only apps whose icon is a bitmap.
		pm.setUnbadgedApplicationIcon(pkg, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
				Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
	}
	
	/**
	 * Finds the ribbon input handler whose actionItemPosition equals position and returns its
	 * centre on the ribbon's input grid. If no handler matches, the test fails with an error
	 * naming the position.
	 */
	private static float[] ribbonItem(TestWorld w, int position) {
		PocketLayerType layer = w.layer(PocketLayerType.class);
		for (Object h : ReflectionHelpers.<List<?>>getField(layer, "actionItemInputHandlers")) {
			if (ReflectionHelpers.<Integer>getField(h, "actionItemPosition") == position) {
				return TestWorld.centre(ReflectionHelpers.getField(layer, "actionItemInputGrid"), h);
			}
		}
		throw new AssertionError("no ribbon item " + position);
	}
	
	private static void pressLong(TestWorld w, float[] at) {
		w.touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		// Advances the main looper 100 ms past the long-press timeout with the finger still down,
		// so the long press fires before any move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
	}
	
	private static void moveAndLift(TestWorld w, float x, float y) {
		w.touch(MotionEvent.ACTION_MOVE, x, y);
		w.touch(MotionEvent.ACTION_UP, x, y);
		// After the lift, one second of looper time passes so the work that follows the drop has
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
	
	@Test
	public void defaultsThenAnAppDroppedOnItStaysAfterARestartAndAnItemDraggedOutGoes() throws Exception {
		// The dialer answers CALL_BUTTON, not MAIN with LAUNCHER. Its label, Phone, is what the
		// customizer's first default shows, and it stays out of the three-item applications list.
		addActivity("com.example.dialer", "Phone", "android.intent.action.CALL_BUTTON", Intent.CATEGORY_DEFAULT);
		addActivity("com.example.alpha", "Alpha", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		addActivity("com.example.beta", "Beta", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		CustomizerPocketin customizer = w.pocketin(CustomizerPocketin.class);
		ApplicationsPocketin apps = w.pocketin(ApplicationsPocketin.class);
		// Waits at most 200 rounds of 10 ms for the three applications to load.
		for (int i = 0; i < 200 && apps.getActionItemCount() < 3; i++) {
			Thread.sleep(10);
			TestWorld.idle();
		}
		
		w.open(CustomizerPocketin.class);
		assertEquals(Arrays.asList("Phone", "Browser"), TestWorld.titles(customizer));
		// Back closes the customizer ribbon before the applications ribbon is opened.
		w.world.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.open(ApplicationsPocketin.class);
		assertEquals(Arrays.asList("Alpha", "Beta", "Keeworld Lite"), TestWorld.titles(apps));
		pressLong(w, ribbonItem(w, 0));
		// The drag first goes to the bottom centre, 5 pixels above the edge, then on to the
		// customizer's centre, where the finger lifts.
		w.touch(MotionEvent.ACTION_MOVE, OpenGLContext.width / 2, OpenGLContext.height - 5);
		float[] target = w.centre(customizer);
		moveAndLift(w, target[0], target[1]);
		
		w.waitForTitleToGo();
		// The world is paused, stopped and finished, and a new one started, so the third item has
		// to come from stored state.
		w.controller.pause().stop();
		w.world.finish();
		w = TestWorld.start();
		customizer = w.pocketin(CustomizerPocketin.class);
		w.open(CustomizerPocketin.class);
		assertEquals(Arrays.asList("Phone", "Browser", "Alpha"), TestWorld.titles(customizer));
		assertEquals(new ComponentName("com.example.alpha", "com.example.alpha.Main"), customizer.getActionItem(2).getIntent().getComponent());
		
		pressLong(w, ribbonItem(w, 2));
		// The lift lands 20 pixels from the right edge at mid-height, so the dragged item is
		// dropped off the ribbon.
		moveAndLift(w, OpenGLContext.width - 20, OpenGLContext.height / 2);
		assertEquals(Arrays.asList("Phone", "Browser"), TestWorld.titles(customizer));
		w.waitForTitleToGo();
	}
}
