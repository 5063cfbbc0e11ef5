package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.draritix.input.InputGrid;
import com.draritix.keeworld.TestProvider;
import com.draritix.keeworld.TestWorld;
import com.draritix.keeworld.layers.PocketLayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagesPocketinTest {
	
	private static List<Object> handlers(InputGrid grid) {
		List<Object> list = new ArrayList<Object>();
		for (InputGrid.HandlerObject h : ReflectionHelpers.<List<InputGrid.HandlerObject>>getField(grid, "handlerList")) list.add(h.handler);
		return list;
	}
	
	/** Taps as a user does, not so soon after the last tap that the world takes a double tap. */
	private static void tap(TestWorld w, InputGrid grid, Object handler) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		w.tap(grid, handler);
	}
	
	/** Taps the pocket that holds a pocketin of this type, then the pocketin. */
	private static void open(TestWorld w, Class<? extends Pocketin> type) {
		InputGrid grid = w.layer(PocketLayerType.class).getInputGrid();
		for (Pocket p : w.layer(PocketLayerType.class).getPockets()) for (Pocketin pin : p.getPocketins()) if (type.isInstance(pin)) {
			tap(w, grid, p);
			for (Object h : handlers(grid)) if (h instanceof PocketinInputHandler && ((PocketinInputHandler)h).pocketin == pin) {
				tap(w, grid, h);
				return;
			}
		}
		throw new AssertionError("no " + type);
	}
	
	/** The open ribbon's items that take taps, by title, in ribbon order. */
	private static LinkedHashMap<String, Object> ribbon(TestWorld w) {
		PocketLayerType layer = w.layer(PocketLayerType.class);
		LinkedHashMap<String, Object> items = new LinkedHashMap<String, Object>();
		for (Object h : handlers(ReflectionHelpers.<InputGrid>getField(layer, "actionItemInputGrid")))
			items.put(layer.openedRibbonPocketin.getActionItem(ReflectionHelpers.<Integer>getField(h, "actionItemPosition")).title, h);
		return items;
	}
	
	private static void tapItem(TestWorld w, String title) {
		tap(w, ReflectionHelpers.<InputGrid>getField(w.layer(PocketLayerType.class), "actionItemInputGrid"), ribbon(w).get(title));
	}
	
	@Test
	@Config(qualifiers = "h1000dp")
	public void ribbonShowsTheTenNewestImagesAndASummaryOfTheRest() {
		TestProvider.install("media").table("external/images/media", "title", "date_added");
		for (int i = 0; i < 12; i++) {
			ContentValues v = new ContentValues();
			if (i < 11) v.put("title", "Photo " + (char)('A' + i));
			v.put("date_added", 1000 + i);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		TestWorld w = TestWorld.start();
		
		open(w, ImagesPocketin.class);
		
		assertEquals(Arrays.asList("Photo C", "Photo D", "Photo E", "Photo F", "Photo G", "Photo H", "Photo I",
				"Photo J", "Photo K", null, "2 more in the full edition"), new ArrayList<String>(ribbon(w).keySet()));
		tapItem(w, null);
		Intent view = shadowOf(w.world).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/12", view.getDataString());
		tapItem(w, "2 more in the full edition");
		assertEquals("All images are in the full edition.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
