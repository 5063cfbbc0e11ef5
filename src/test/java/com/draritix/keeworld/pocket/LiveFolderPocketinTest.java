/*
 * Checks the live-folder pocketins inside the Folders pocketin of the Actions pocket. Fake apps
 * are registered whose activity answers ACTION_CREATE_LIVE_FOLDER. The first tap on a folder asks
 * that activity for a folder URI. Once the result arrives, the next tap lists the provider's rows.
 * A package-added broadcast adds a folder for the new app. The last test holds the folder lock
 * while an app is installed, and it checks that the icon loader thread ends without an uncaught
 * exception.
 */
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveFolderPocketinTest {
	
	/** Installs an app whose activity makes live folders. */
	private static ComponentName provider(String pkg) throws Exception {
		// The activity is named after the package plus ".Folder". addActivityIfNotPresent keeps a
		// second call for the same package from adding it twice.
		ComponentName provider = new ComponentName(pkg, pkg + ".Folder");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(provider);
		pm.addIntentFilterForActivity(provider, new IntentFilter(LiveFolders.ACTION_CREATE_LIVE_FOLDER));
		return provider;
	}
	
	/** Opens the Actions pocket and taps Folders open. */
	private static Pocketin openFolders(TestWorld w) {
		// The Actions pocket is the first pocket, and Folders is its third pocketin. Both are
		// found by position.
		Pocket actions = w.layer(PocketLayerType.class).getPockets()[0];
		w.tap(w.layer(PocketLayerType.class).getInputGrid(), actions);
		Pocketin folders = actions.getPocketins().get(2);
		w.tapPocketin(folders);
		return folders;
	}
	
	@Test
	@Config(qualifiers = "w480dp") // on a 320dp screen the top-right pocket covers the live folder
	public void folderIsMadeByItsProviderActivityThenListsTheProvidersRows() throws Exception {
		ComponentName notes = provider("com.example.notes");
		Uri folderUri = Uri.parse("content://com.example.notes/live");
		// The table path and authority match folderUri, so the rows inserted below are what the
		// folder lists.
		TestProvider.install("com.example.notes").table("live", LiveFolders.NAME, LiveFolders.INTENT);
		// The third row has a null name and no intent.
		for (String name : new String[] { "Recipes", "Groceries", null }) {
			ContentValues v = new ContentValues();
			v.put(LiveFolders.NAME, name);
			if (name != null) v.put(LiveFolders.INTENT, "content://com.example.notes/note/" + name);
			RuntimeEnvironment.getApplication().getContentResolver().insert(folderUri, v);
		}
		TestWorld w = TestWorld.start();
		// The notes app is the only one registered, so it owns the first folder.
		Pocketin folder = openFolders(w).getPocketins()[0];
		
		w.tapPocketin(folder);
		Intent ask = shadowOf(w.world).getNextStartedActivity();
		assertEquals(notes, ask.getComponent());
		assertEquals(LiveFolders.ACTION_CREATE_LIVE_FOLDER, ask.getAction());
		// Sends back an OK result whose data is the folder URI, as the provider activity would.
		shadowOf(w.world).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(folderUri));
		// With the URI set, the second tap opens the ribbon instead of asking again.
		w.tapPocketin(folder);
		
		// The order differs from the order of insertion (Recipes, Groceries, null). The nameless
		// row comes last.
		assertEquals(Arrays.asList("Groceries", "Recipes", null), new ArrayList<String>(w.ribbon().keySet()));
		w.tapItem("Recipes");
		assertEquals("Live folders are in the full edition.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The tap on an item shows only the demo dialog and starts no activity.
		assertNull(shadowOf(w.world).getNextStartedActivity());
	}
	
	@Test
	@Config(qualifiers = "w480dp")
	public void anAppInstalledWhileFoldersIsOpenAddsItsFolderWhichATapAsksFor() throws Exception {
		provider("com.example.notes");
		TestWorld w = TestWorld.start();
		Pocketin folders = openFolders(w);
		
		ComponentName todo = provider("com.example.todo");
		// The package URI carries the new app's name. idle lets the receiver run on the main
		// looper.
		w.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", todo.getPackageName(), null)));
		TestWorld.idle();
		
		Pocketin[] shown = folders.getPocketins();
		assertEquals(2, shown.length);
		w.tapPocketin(shown[1]);
		assertEquals(todo, shadowOf(w.world).getNextStartedActivity().getComponent());
	}
	
	@Test
	public void anAppInstalledBeforeTheFolderIconLoaderRunsStopsIt() throws Exception {
		provider("com.example.notes");
		TestWorld w = TestWorld.start();
		FoldersPocketin folders = w.pocketin(FoldersPocketin.class);
		List<Throwable> errors = new ArrayList<Throwable>();
		Thread loader = null;
		// the folder list is locked until the app is installed, so its icon loader waits
		synchronized (ReflectionHelpers.<Object>getField(folders, "folderLock")) {
			assertEquals(1, folders.getPocketins().length);
			// Looks up the loader thread by that name, up to 1000 times, since it may not have
			// started yet.
			for (int i = 0; i < 1000 && loader == null; i++) loader = TestWorld.thread("FoldersPocketin$");
			// An exception on another thread does not fail a JUnit test, so the thread's uncaught
			// exceptions are collected here.
			loader.setUncaughtExceptionHandler((thread, e) -> errors.add(e));
			w.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "com.example.todo", null)));
			TestWorld.idle();
		}
		// The lock is released once the block ends, so the loader can go on and finish.
		loader.join();
		// Comparing with an empty list shows any collected errors in the failure message.
		assertEquals(new ArrayList<Throwable>(), errors);
	}
}
