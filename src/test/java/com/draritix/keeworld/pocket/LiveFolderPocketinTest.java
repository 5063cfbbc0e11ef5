package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.LiveFolders;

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
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveFolderPocketinTest {
	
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
	
	private static void tapPocketin(TestWorld w, Pocketin pin) {
		InputGrid grid = w.layer(PocketLayerType.class).getInputGrid();
		for (Object h : handlers(grid)) if (h instanceof PocketinInputHandler && ((PocketinInputHandler)h).pocketin == pin) {
			tap(w, grid, h);
			return;
		}
		throw new AssertionError("no input for " + pin);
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
	@Config(qualifiers = "w480dp") // on a 320dp screen the top-right pocket covers the live folder
	public void folderIsMadeByItsProviderActivityThenListsTheProvidersRows() throws Exception {
		ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.NotesFolder");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(notes);
		pm.addIntentFilterForActivity(notes, new IntentFilter(LiveFolders.ACTION_CREATE_LIVE_FOLDER));
		Uri folderUri = Uri.parse("content://com.example.notes/live");
		TestProvider.install("com.example.notes").table("live", LiveFolders.NAME, LiveFolders.INTENT);
		for (String name : new String[] { "Recipes", "Groceries", null }) {
			ContentValues v = new ContentValues();
			v.put(LiveFolders.NAME, name);
			if (name != null) v.put(LiveFolders.INTENT, "content://com.example.notes/note/" + name);
			RuntimeEnvironment.getApplication().getContentResolver().insert(folderUri, v);
		}
		TestWorld w = TestWorld.start();
		Pocket actions = w.layer(PocketLayerType.class).getPockets()[0];
		tap(w, w.layer(PocketLayerType.class).getInputGrid(), actions);
		Pocketin folders = actions.getPocketins().get(2);
		tapPocketin(w, folders);
		Pocketin folder = folders.getPocketins()[0];
		
		tapPocketin(w, folder);
		Intent ask = shadowOf(w.world).getNextStartedActivity();
		assertEquals(notes, ask.getComponent());
		assertEquals(LiveFolders.ACTION_CREATE_LIVE_FOLDER, ask.getAction());
		shadowOf(w.world).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(folderUri));
		tapPocketin(w, folder);
		
		assertEquals(Arrays.asList("Groceries", "Recipes", null), new ArrayList<String>(ribbon(w).keySet()));
		tapItem(w, "Recipes");
		assertEquals("Live folders are in the full edition.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(w.world).getNextStartedActivity());
	}
}
