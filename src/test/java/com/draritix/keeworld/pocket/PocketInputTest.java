/*
 * Drives the pocket layer's input the way a user would: taps on the input grid and on pocketins,
 * raw touch events for drags, and package broadcasts. It checks which pocketin becomes active or
 * has its ribbon open, and whether that ribbon is locked. Most tests first call
 * startAndOpenActions, which fills the shared fields w, layer and actions. It also opens the
 * Actions pocket, so later taps reach its pocketins. Fake launcher apps are registered before
 * start, so the applications pocketin can list them.
 */
package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.draritix.keeworld.TestWorld;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.opengl.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PocketInputTest {
	/**
	 * Set by TestWorld.start in each test. layer and actions are filled only by
	 * startAndOpenActions.
	 */
	private TestWorld w;
	private PocketLayerType layer;
	private Pocket actions;
	
	/**
	 * Registers a package with one activity, pkg + ".Main", that has a MAIN/LAUNCHER filter. The
	 * label becomes the ribbon title, and the icon is a blank 48x48 bitmap.
	 */
	private static void installLauncherApp(String pkg, String label) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName comp = new ComponentName(pkg, pkg + ".Main");
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(pm).installPackage(info);
		shadowOf(pm).addActivityIfNotPresent(comp).nonLocalizedLabel = label;
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(comp, launcher);
		shadowOf(pm).setUnbadgedApplicationIcon(pkg, new BitmapDrawable(
				RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
	}
	
	private void startAndOpenActions() {
		w = TestWorld.start();
		layer = w.layer(PocketLayerType.class);
		// The Actions pocket is found by name, not by position. If no pocket matches, actions
		// stays null.
		for (Pocket p : layer.getPockets()) if (PocketContent.POCKET_NAME_ACT.equals(p.getName())) actions = p;
		w.tap(layer.getInputGrid(), actions);
		assertTrue(actions.isActive());
	}
	
	/** Lets the double-tap timeout pass, so the world does not take the next press for a layer move. */
	private static void pastDoubleTap() {
		// Idles one millisecond past the timeout, so the next press comes strictly after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1));
	}
	
	@Test
	public void tapOnApplicationsOpensItsRibbonListingTheAppsAndATapOnAnItemLaunchesIt() throws Exception {
		installLauncherApp("org.example.alpha", "Alpha");
		installLauncherApp("org.example.beta", "Beta");
		startAndOpenActions();
		ApplicationsPocketin apps = w.pocketin(ApplicationsPocketin.class);
		int launchers = 3; // Alpha, Beta and Keeworld itself
		// The item count may still rise after start. The loop sleeps and runs the main looper up
		// to 500 times, about 5 seconds in all, until all three launchers are counted.
		for (int i = 0; i < 500 && apps.getActionItemCount() < launchers; i++) {
			Thread.sleep(10);
			TestWorld.idle();
		}
		
		w.tapPocketin(apps);
		
		assertSame(apps, layer.openedRibbonPocketin);
		// A tap opens the ribbon locked. A drag opens it unlocked, as the next test shows.
		assertTrue(layer.isOpenPocketinLocked());
		Map<String, Object> items = w.ribbon();
		assertTrue(items.keySet().toString(), items.keySet().containsAll(Arrays.asList("Alpha", "Beta")));
		w.tapItem("Beta");
		// The expected component comes from the package manager's own launch intent for Beta.
		Intent launch = w.world.getPackageManager().getLaunchIntentForPackage("org.example.beta");
		assertEquals(launch.getComponent(), shadowOf(w.world).getNextStartedActivity().getComponent());
	}
	
	@Test
	public void dragFromApplicationsPastTheTouchSlopPullsItsRibbonOpenUnlocked() {
		startAndOpenActions();
		ApplicationsPocketin apps = w.pocketin(ApplicationsPocketin.class);
		float[] c = w.centre(apps);
		int slop = ViewConfiguration.get(w.world).getScaledTouchSlop();
		
		// Without this, the press would come too soon after the tap in startAndOpenActions.
		pastDoubleTap();
		w.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		// A move of exactly the touch slop must not open the ribbon. Two pixels further must.
		w.touch(MotionEvent.ACTION_MOVE, c[0], c[1] + slop);
		assertFalse(layer.isRibbonOpen());
		w.touch(MotionEvent.ACTION_MOVE, c[0], c[1] + slop + 2);
		
		assertSame(apps, layer.openedRibbonPocketin);
		assertFalse(layer.isOpenPocketinLocked());
	}
	
	/** Apps never shown in the ribbon still show the shared loading icon, which others share too. */
	@Test
	public void removingOrReplacingAnAppNotYetShownKeepsTheSharedLoadingIconLoaded() throws Exception {
		installLauncherApp("org.example.alpha", "Alpha");
		installLauncherApp("org.example.beta", "Beta");
		w = TestWorld.start();
		ApplicationsPocketin apps = w.pocketin(ApplicationsPocketin.class);
		// Waits until the pocketin's package-info flag, read by reflection, is true.
		TestWorld.waitFor(() -> ReflectionHelpers.<Boolean>getField(apps, "gotPackageInfo"));
		Texture loading = ReflectionHelpers.getField(apps, "defaultIcon");
		assertTrue(loading.isLoaded());
		
		w.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.alpha")));
		// The existing comment covers this call. idle then runs that frame and the broadcast
		// receivers.
		w.layer(PocketLayerType.class).requestRender(); // the frame that frees unloaded textures
		TestWorld.idle();
		// The count is 2: Beta and Keeworld itself, now that Alpha is gone from the three.
		assertEquals(2, apps.getActionItemCount());
		assertTrue(loading.isLoaded());
		w.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.example.beta")));
		w.layer(PocketLayerType.class).requestRender();
		TestWorld.idle();
		assertTrue(loading.isLoaded());
	}
	
	@Test
	public void tapOnFoldersTogglesItActive() {
		startAndOpenActions();
		FoldersPocketin folders = w.pocketin(FoldersPocketin.class);
		
		w.tapPocketin(folders);
		assertTrue(folders.isActive());
		assertSame(folders, layer.getActivePocketin());
		w.tapPocketin(folders);
		
		assertFalse(folders.isActive());
	}
	
	@Test
	public void aPocketinWithoutChildrenKeepsItsTapAreaWhileActive() {
		startAndOpenActions();
		ApplicationsPocketin apps = w.pocketin(ApplicationsPocketin.class);
		
		// Sets the pocketin active directly, without a tap, and then renders a frame.
		apps.setActive(true);
		layer.requestRender();
		TestWorld.idle();
		
		assertSame(apps, layer.getActivePocketin());
		// The cast truncates POCKETIN_SIZE before it is halved: a size of 60.7 gives 60 / 2 = 30.
		// The tolerance is 1 pixel.
		assertEquals(apps.getX() + (int)PocketLayerType.POCKETIN_SIZE / 2f, w.centre(apps)[0], 1);
	}
	
	@Test
	public void aPocketinAddedWithRepositioningToTheOpenPocketMovesTheTapAreas() {
		startAndOpenActions();
		ApplicationsPocketin apps = w.pocketin(ApplicationsPocketin.class);
		float x = apps.getX();
		
		// The new pocketin goes to the Actions pocket with repositioning on, which should shift
		// the pocketins already there.
		actions.addPocketin(new CustomizerPocketin(actions, 0, 0), true);
		
		// The x must change by more than 1 pixel, and the tap area must follow it.
		assertNotEquals(x, apps.getX(), 1);
		assertEquals(apps.getX() + (int)PocketLayerType.POCKETIN_SIZE / 2f, w.centre(apps)[0], 1);
	}
}
