/*
 * Tests of WorldActivity driven through TestWorld. The private rendererState is read by
 * reflection: 3 after a normal start, 4 when the first GL call fails, 2 while waiting for a size
 * after forceGLReset. The tests cover orientation, a double-tap drag, the menu, the renderer's
 * onError codes, a layer added during a resize, tween animations, repeated user messages and new
 * intents. GLDeviceShadow.pendingError is a static that injects one GL error and is reset after
 * every test.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.draritix.keeworld.layers.Layer;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.layers.SolidColourLayerType;
import com.draritix.keeworld.pocket.Pocket;
import com.draritix.keeworldlstar.R;
import com.draritix.opengl.OpenGLContext;
import com.draritix.view.GLSurfaceView;

import host.GLDeviceShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class WorldActivityTest {
	
	@After
	public void clearGLError() {
		// Static, so an error left pending would fail the next test's start.
		GLDeviceShadow.pendingError = 0;
	}
	
	private static short rendererState(WorldActivity world) {
		return ReflectionHelpers.<Short>getField(world, "rendererState");
	}
	
	@Test
	public void startsFromHomeAndRendersAFrame() {
		TestWorld w = TestWorld.start();
		
		// 3 is the state after a successful start and first frame.
		assertEquals(3, rendererState(w.world));
		assertEquals(w.world.getResources().getDisplayMetrics().widthPixels, OpenGLContext.width);
		for (Pocket p : w.layer(PocketLayerType.class).getPockets()) {
			assertTrue(p.getDefaultTexture().isLoaded());
			// A positive name means GL gave the texture a handle.
			assertTrue(p.getDefaultTexture().getName() > 0);
		}
		// The About dialog opens on start.
		assertEquals("About", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}
	
	/** The setting (portrait by default) is forced whatever the screen's orientation; sensor lets it turn. */
	@Test
	public void theStartAppliesTheStoredOrientationWhateverTheScreen() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, TestWorld.start().world.getRequestedOrientation());
		
		RuntimeEnvironment.setQualifiers("land");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// Portrait is still requested in landscape with rotation 90, because the stored setting
		// wins over the screen.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, TestWorld.start().world.getRequestedOrientation());
		
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("global.orientation", "sensor").commit();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, TestWorld.start().world.getRequestedOrientation());
	}
	
	@Test
	public void doubleTapThenVerticalDragMovesTheCurrentLayerDown() {
		TestWorld w = TestWorld.start();
		assertEquals(3, w.app.currentLayerIndex);
		
		// A tap, then a press at the same point, makes the double tap.
		w.tap(160, 300);
		w.touch(MotionEvent.ACTION_DOWN, 160, 300);
		// A 50 px drag does not change the layer, but 101 px moves it from 3 to 2. The threshold
		// lies somewhere between these.
		w.touch(MotionEvent.ACTION_MOVE, 160, 350);
		assertEquals(3, w.app.currentLayerIndex);
		w.touch(MotionEvent.ACTION_MOVE, 160, 401);
		w.touch(MotionEvent.ACTION_UP, 160, 401);
		
		assertEquals(2, w.app.currentLayerIndex);
	}
	
	@Test
	public void menuOpensAboutHelpAndTheSettings() {
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		
		shadowOf(w.world).clickMenuItem(0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(w.world).clickMenuItem(1);
		assertEquals(KeeworldHelp.class.getName(), shadowOf(w.world).getNextStartedActivity().getComponent().getClassName());
		shadowOf(w.world).clickMenuItem(2);
		assertEquals(KeeworldPreferences.class.getName(), shadowOf(w.world).getNextStartedActivity().getComponent().getClassName());
		shadowOf(w.world).clickMenuItem(5);
		assertEquals("android.settings.SETTINGS", shadowOf(w.world).getNextStartedActivity().getAction());
	}
	
	@Test
	public void glExceptionInTheFirstCallMarksTheRendererDeadAndError2RebuildsTheView() {
		// The first GL call fails with this error, leaving the renderer in state 4.
		GLDeviceShadow.pendingError = GL10.GL_INVALID_OPERATION;
		TestWorld w = TestWorld.start();
		assertEquals(4, rendererState(w.world));
		View deadView = w.surface();
		
		// Code 2 replaces the surface view with a new one, and the renderer returns to state 3.
		ReflectionHelpers.<GLSurfaceView.Renderer>getField(w.world, "renderer").onError(2);
		TestWorld.idle();
		
		assertNotSame(deadView, w.surface());
		assertEquals(3, rendererState(w.world));
	}
	
	@Test
	public void error1ShowsTheCriticalErrorDialogWhoseOkClearsTheDefaultHome() {
		TestWorld w = TestWorld.start();
		PackageManager pm = w.world.getPackageManager();
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
		homeFilter.addCategory(Intent.CATEGORY_HOME);
		// Makes the app the preferred home, so clearing it can be observed.
		pm.addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null,
				new ComponentName(w.world, WorldActivity.class));
		
		ReflectionHelpers.<GLSurfaceView.Renderer>getField(w.world, "renderer").onError(1);
		TestWorld.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle());
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		TestWorld.idle();
		
		// OK must leave the package with zero preferred activities, start a home intent and
		// finish.
		assertEquals(0, pm.getPreferredActivities(new ArrayList<IntentFilter>(),
				new ArrayList<ComponentName>(), w.world.getPackageName()));
		Intent home = shadowOf(w.world).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(w.world.isFinishing());
	}
	
	/** A layer added while the renderer waits for its size message is sized once more at the next frame, then resumed with the others. */
	@Test
	public void aLayerAddedWhileTheRendererResizesIsSizedOnceAndResumed() {
		TestWorld w = TestWorld.start();
		w.world.forceGLReset();
		// Runs tasks one by one until state 2. The bound of 100 stops the loop if the state never
		// comes.
		for (int i = 0; i < 100 && rendererState(w.world) != 2; i++) shadowOf(Looper.getMainLooper()).runOneTask();
		int[] sized = new int[1], resumed = new int[1];
		// Counts calls to onSizeChange and onResume.
		Layer layer = new Layer(w.app, "Sky", new SolidColourLayerType(w.world, w.app) {
			@Override
			public void onSizeChange(int width, int height) { sized[0]++; super.onSizeChange(width, height); }
			@Override
			public void onResume() { resumed[0]++; super.onResume(); }
		}, 1f);
		w.app.addLayer(layer, false);
		w.world.notifyNewLayer(layer);
		TestWorld.idle();
		// The size count after the first idle. The two renders that follow must not add to it.
		int sizes = sized[0];
		w.world.requestRender();
		TestWorld.idle();
		w.world.requestRender();
		TestWorld.idle();
		assertEquals(sizes, sized[0]);
		// A pause and a resume must resume the new layer exactly once.
		w.controller.pause().resume();
		assertEquals(1, resumed[0]);
	}
	
	@Test
	public void anAnimationTheThemeLacksAndAStopOfNoAnimationEndWithoutACrash() {
		TestWorld w = TestWorld.start();
		int[] ended = new int[1];
		// R.drawable.icon stands for an animation the theme does not have. The callback must still
		// run within three seconds.
		w.world.mTweenHandler.playAnimation(w.app, TweenHandler.LOCATION_TOPLEFT, false, R.drawable.icon, () -> ended[0]++);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, ended[0]);
		// Stopping a location with no animation running must still run the callback.
		w.world.mTweenHandler.stopAnimation(TweenHandler.LOCATION_BOTTOMLEFT, () -> ended[0]++);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, ended[0]);
	}
	
	@Test
	public void aSecondUserMessageShowsItsOwnText() {
		TestWorld w = TestWorld.start();
		w.world.showUserMessage(R.string.usrmsg_twitter_title, R.string.usrmsg_twitter_body);
		// Closes the first message before the second is shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		w.world.showUserMessage(R.string.error, R.string.critical_error_message);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Error", shadowOf(dialog).getTitle());
		assertEquals(w.world.getString(R.string.critical_error_message), shadowOf(dialog).getMessage());
	}
	
	@Test
	public void aNewIntentWithoutAnActionIsTaken() {
		TestWorld w = TestWorld.start();
		// A null action afterwards shows the activity took the new intent in place of its first
		// one.
		w.controller.newIntent(new Intent());
		assertNull(w.world.getIntent().getAction());
	}
}
