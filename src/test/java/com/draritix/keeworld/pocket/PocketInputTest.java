package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.draritix.input.InputGrid;
import com.draritix.keeworld.TestWorld;
import com.draritix.keeworld.layers.PocketLayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PocketInputTest {
	private TestWorld w;
	private PocketLayerType layer;
	private InputGrid grid;
	private Pocket actions;
	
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
		grid = layer.getInputGrid();
		for (Pocket p : layer.getPockets()) if (PocketContent.POCKET_NAME_ACT.equals(p.getName())) actions = p;
		w.tap(grid, actions);
		assertTrue(actions.isActive());
	}
	
	/** Lets the double-tap timeout pass, so the world does not take the next press for a layer move. */
	private static void pastDoubleTap() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1));
	}
	
	private void tap(InputGrid on, Object handler) {
		pastDoubleTap();
		w.tap(on, handler);
	}
	
	private PocketinInputHandler handler(Class<? extends Pocketin> type) {
		for (InputGrid.HandlerObject h : ReflectionHelpers.<List<InputGrid.HandlerObject>>getField(grid, "handlerList"))
			if (h.handler instanceof PocketinInputHandler && type.isInstance(((PocketinInputHandler)h.handler).pocketin))
				return (PocketinInputHandler)h.handler;
		throw new AssertionError("no input area for " + type.getSimpleName());
	}
	
	/** The ribbon's items that take taps on the given grid, by title. */
	private Map<String, Object> ribbonItems(InputGrid ribbon) {
		Map<String, Object> items = new HashMap<String, Object>();
		for (InputGrid.HandlerObject h : ReflectionHelpers.<List<InputGrid.HandlerObject>>getField(ribbon, "handlerList")) {
			int position = ReflectionHelpers.getField(h.handler, "actionItemPosition");
			items.put(layer.openedRibbonPocketin.getActionItem(position).title, h.handler);
		}
		return items;
	}
	
	@Test
	public void tapOnApplicationsOpensItsRibbonListingTheAppsAndATapOnAnItemLaunchesIt() throws Exception {
		installLauncherApp("org.example.alpha", "Alpha");
		installLauncherApp("org.example.beta", "Beta");
		startAndOpenActions();
		PocketinInputHandler apps = handler(ApplicationsPocketin.class);
		int launchers = 3; // Alpha, Beta and Keeworld itself
		for (int i = 0; i < 500 && apps.pocketin.getActionItemCount() < launchers; i++) {
			Thread.sleep(10);
			TestWorld.idle();
		}
		
		tap(grid, apps);
		
		assertSame(apps.pocketin, layer.openedRibbonPocketin);
		assertTrue(layer.isOpenPocketinLocked());
		InputGrid ribbon = ReflectionHelpers.getField(layer, "actionItemInputGrid");
		Map<String, Object> items = ribbonItems(ribbon);
		assertTrue(items.keySet().toString(), items.keySet().containsAll(Arrays.asList("Alpha", "Beta")));
		tap(ribbon, items.get("Beta"));
		Intent launch = w.world.getPackageManager().getLaunchIntentForPackage("org.example.beta");
		assertEquals(launch.getComponent(), shadowOf(w.world).getNextStartedActivity().getComponent());
	}
	
	@Test
	public void dragFromApplicationsPastTheTouchSlopPullsItsRibbonOpenUnlocked() {
		startAndOpenActions();
		PocketinInputHandler apps = handler(ApplicationsPocketin.class);
		float[] c = TestWorld.centre(grid, apps);
		int slop = ViewConfiguration.get(w.world).getScaledTouchSlop();
		
		pastDoubleTap();
		w.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		w.touch(MotionEvent.ACTION_MOVE, c[0], c[1] + slop);
		assertFalse(layer.isRibbonOpen());
		w.touch(MotionEvent.ACTION_MOVE, c[0], c[1] + slop + 2);
		
		assertSame(apps.pocketin, layer.openedRibbonPocketin);
		assertFalse(layer.isOpenPocketinLocked());
	}
	
	@Test
	public void tapOnFoldersTogglesItActive() {
		startAndOpenActions();
		PocketinInputHandler folders = handler(FoldersPocketin.class);
		
		tap(grid, folders);
		assertTrue(folders.pocketin.isActive());
		assertSame(folders.pocketin, layer.getActivePocketin());
		tap(grid, folders);
		
		assertFalse(folders.pocketin.isActive());
	}
}
