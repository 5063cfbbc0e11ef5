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
import android.provider.LiveFolders;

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

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LiveFolderPocketinTest {
	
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
		w.tap(w.layer(PocketLayerType.class).getInputGrid(), actions);
		Pocketin folders = actions.getPocketins().get(2);
		w.tapPocketin(folders);
		Pocketin folder = folders.getPocketins()[0];
		
		w.tapPocketin(folder);
		Intent ask = shadowOf(w.world).getNextStartedActivity();
		assertEquals(notes, ask.getComponent());
		assertEquals(LiveFolders.ACTION_CREATE_LIVE_FOLDER, ask.getAction());
		shadowOf(w.world).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(folderUri));
		w.tapPocketin(folder);
		
		assertEquals(Arrays.asList("Groceries", "Recipes", null), new ArrayList<String>(w.ribbon().keySet()));
		w.tapItem("Recipes");
		assertEquals("Live folders are in the full edition.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(w.world).getNextStartedActivity());
	}
}
