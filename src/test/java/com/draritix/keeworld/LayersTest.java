/*
 * Tests the layer stack: adding, renaming, retyping and deleting layers through the dialog of
 * LayersPreferenceActivity, and the stack surviving a restart through "layers_loaded". They also
 * check the default solid colour, a corrupt layers file falling back to the default stack, and a
 * looping tween layer removed by a touch. The helpers stack and ids print the application's layers
 * in order, so a whole stack can be compared in one assertion. The helpers fill, add and open act
 * on whichever dialog opened last. destroy installs a GL proxy before it tears down the world.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.draritix.keeworld.layers.Layer;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.layers.SolidColourLayerType;
import com.draritix.keeworld.layers.SolidColourLayerTypeConfigActivity;
import com.draritix.keeworld.layers.TweenLayerType;
import com.draritix.keeworld.pocket.Pocket;
import com.draritix.keeworldlstar.R;
import com.draritix.opengl.OpenGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class LayersTest {
	/**
	 * The four layers of a first start, top to bottom, in the "name:TypeSimpleName" form that
	 * stack produces.
	 */
	private static final String DEFAULT_STACK =
			"Solid colour:SolidColourLayerType Wallpaper:WallpaperLayerType Widgets:WidgetLayerType Pockets:PocketLayerType";
	
	private static String stack(KeeworldApplication app) {
		StringBuilder s = new StringBuilder();
		// Each layer becomes "name:SimpleClassName" followed by a space, and trim drops the last
		// space.
		for (Layer l : app.layers) s.append(l.getName()).append(":").append(l.getType().getClass().getSimpleName()).append(" ");
		return s.toString().trim();
	}
	
	private static String ids(KeeworldApplication app) {
		StringBuilder s = new StringBuilder();
		// The trailing space is kept, which does no harm because this string is only compared with
		// another string built the same way.
		for (Layer l : app.layers) s.append(l.getId()).append(" ");
		return s.toString();
	}
	
	/** Fills in the open layer dialog and presses one of its buttons. */
	private static void fill(String name, int type, int button) {
		// Acts on the most recently shown dialog, so a dialog must be open when this is called.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText)d.findViewById(R.id.edit_layer_name)).setText(name);
		((Spinner)d.findViewById(R.id.edit_layer_type)).setSelection(type);
		// Idles before the click so that the spinner's selection takes effect before the button
		// reads it.
		TestWorld.idle();
		d.findViewById(button).performClick();
		TestWorld.idle();
	}
	
	private static void add(LayersPreferenceActivity screen, String name, int type) {
		// The add button opens an empty layer dialog; idling lets it show before fill looks it up.
		screen.findViewById(R.id.layer_add).performClick();
		TestWorld.idle();
		fill(name, type, R.id.ok);
	}
	
	private static void open(LayersPreferenceActivity screen, int row) {
		ListView list = screen.findViewById(R.id.layer_list);
		// populateItems makes the list build its rows, which performItemClick needs before it can
		// click a row by position.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		TestWorld.idle();
	}
	
	/**
	 * Destroys the world, which frees its textures on the UI thread: on a device that thread has
	 * no EGL context and gets a GL that does nothing; this host has no EGL, so the test hands it one.
	 */
	private static void destroy(TestWorld w) {
		// Every GL call on the proxy does nothing and returns null; the world's teardown frees
		// textures through OpenGLContext.gl, as the javadoc above explains.
		OpenGLContext.gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, m, args) -> null);
		w.controller.pause().stop().destroy();
	}
	
	@Test
	public void layersAreAddedRenamedRetypedAndDeletedAndTheStackSurvivesARestart() {
		TestWorld w = TestWorld.start();
		// The settings screen has its own controller so that it can be destroyed before the world
		// restarts.
		ActivityController<LayersPreferenceActivity> controller = Robolectric.buildActivity(LayersPreferenceActivity.class).setup();
		LayersPreferenceActivity screen = controller.get();
		
		// Spinner index 0 gives a solid-colour layer, which starts its config activity with the
		// new layer's id; that layer sits at index 4, below the four defaults.
		add(screen, "Sky", 0);
		Intent configure = shadowOf(screen).getNextStartedActivity();
		assertEquals(SolidColourLayerTypeConfigActivity.class.getName(), configure.getComponent().getClassName());
		assertEquals(w.app.layers.get(4).getId(), configure.getLongExtra(KeeworldApplication.EXTRA_LAYERID, 0));
		// Going by the asserted stack, indices 1, 2 and 3 give wallpaper, pocket and widget
		// layers. Only the wallpaper layer "Photo" lands on top; the others go to the bottom.
		add(screen, "Photo", 1);
		add(screen, "More pockets", 2);
		add(screen, "Gadgets", 3);
		assertEquals("Photo:WallpaperLayerType " + DEFAULT_STACK + " Sky:SolidColourLayerType"
				+ " More pockets:PocketLayerType Gadgets:WidgetLayerType", stack(w.app));
		
		// With the rows Photo, the four defaults, Sky, More pockets and Gadgets, row 5 is Sky,
		// which is renamed Dusk and keeps type 0. Row 7, Gadgets, is retyped to wallpaper, and row
		// 6, More pockets, is deleted.
		open(screen, 5);
		fill("Dusk", 0, R.id.ok);
		open(screen, 7);
		fill("Gadgets", 1, R.id.ok);
		open(screen, 6);
		fill("More pockets", 2, R.id.delete);
		// Kept so that after Photo is deleted the test can check its preferences were cleared.
		Layer photo = w.app.layers.get(0);
		open(screen, 0);
		fill("Photo", 1, R.id.delete);
		assertTrue(photo.getPreferences().getAll().isEmpty());
		// Gadgets stays at the bottom after it is retyped to wallpaper, so retyping does not move
		// a layer the way adding a wallpaper layer does.
		String stack = DEFAULT_STACK + " Dusk:SolidColourLayerType Gadgets:WallpaperLayerType";
		assertEquals(stack, stack(w.app));
		
		String ids = ids(w.app);
		// The settings screen is torn down first, then the world, and only then does a new world
		// start from the saved file.
		controller.pause().stop().destroy();
		destroy(w);
		w = TestWorld.start();
		assertEquals(stack, stack(w.app));
		assertEquals(ids, ids(w.app));
	}
	
	private static void assertDefaultSolidColour(TestWorld w) {
		// The first three entries of the default colour array must equal the red, green and blue
		// of the solid colour layer, with a delta of 0.
		int[] rgb = w.app.getResources().getIntArray(R.array.defaults_solidcolourlayertype_colours);
		SolidColourLayerType solid = w.layer(SolidColourLayerType.class);
		assertEquals(rgb[0], solid.getRed(), 0);
		assertEquals(rgb[1], solid.getGreen(), 0);
		assertEquals(rgb[2], solid.getBlue(), 0);
	}
	
	@Test
	public void theDefaultSolidColourIsDrawnFromTheFirstStartAndKeptAfterARestart() {
		TestWorld w = TestWorld.start();
		assertDefaultSolidColour(w);
		// Destroying the world and starting a new one checks that the saved colour reads back the
		// same.
		destroy(w);
		assertDefaultSolidColour(TestWorld.start());
	}
	
	@Test
	public void aCorruptLayersFileFallsBackToTheDefaultStack() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Writes one complete record (id 7, "Sky", a class name, 1f), then a second id followed by
		// four raw bytes where its strings should be, so reading the second record fails.
		DataOutputStream out = new DataOutputStream(app.openFileOutput("layers_loaded", Context.MODE_PRIVATE));
		out.writeLong(7);
		out.writeUTF("Sky");
		out.writeUTF("com.draritix.keeworld.layers.SolidColourLayerType");
		out.writeFloat(1f);
		out.writeLong(8);
		out.write(new byte[] { 0, 2, (byte)0xC0, 0x20 });
		out.close();
		
		TestWorld w = TestWorld.start();
		
		// The whole file is dropped, including the valid first record, and the default stack is
		// used.
		assertEquals(DEFAULT_STACK, stack(w.app));
	}
	
	@Test
	public void aTouchEndsALoopingTweenAndRemovesItsLayer() throws Exception {
		TestWorld w = TestWorld.start();
		Pocket pocket = w.layer(PocketLayerType.class).getPockets()[0];
		ThemeManager themes = w.app.getThemeManager();
		// Gives the theme manager resources and registers an OPEN action with a single frame under
		// the pocket's item name, so the tween finds an animation to run.
		ReflectionHelpers.setField(themes, "mResources", w.app.getResources());
		ThemeManager.ThemeAction open = new ThemeManager.ThemeAction(null, "open", pocket.getItemName());
		open.addFrame(R.drawable.wheel);
		ReflectionHelpers.<Map<Object, Object>>getField(themes, "mThemeActions").put(
				new ThemeManager.ThemeAction.Key(pocket.getItemName(), ThemeManager.ThemeAction.Action.OPEN), open);
		TweenLayerType tween = new TweenLayerType(w.world, w.app, pocket, pocket, ThemeManager.ThemeAction.Action.OPEN);
		// The tween loops, so it only ends when the touch interrupts it.
		tween.isLoop = true;
		w.app.addLayer(new Layer(w.app, "tween", tween, 1f), false);
		// The interrupt flag is static, so it is cleared again at the end of the test to keep it
		// from reaching other tests.
		ThemeManager.ThemeAction.interruptAnim = true;
		
		tween.runAnimation();
		tween.onTouchEvent(null);
		// the drawing thread removes the layer and ends by asking for a frame, which runs here
		TestWorld.waitFor(() -> TestWorld.thread("TweenLayerType$") == null);
		TestWorld.idle();
		ThemeManager.ThemeAction.interruptAnim = false;
		
		assertFalse(w.app.layers.contains(tween.getLayer()));
	}
}
