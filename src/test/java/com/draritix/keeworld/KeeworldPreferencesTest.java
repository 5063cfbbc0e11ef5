/*
 * Drives the KeeworldPreferences screen the way a finger would, by clicking rows of its list found
 * by identity or by title prefix. The first test expects several results. The orientation choices
 * set the world's requested orientation. Each wallpaper toggle replaces the world's surface and
 * flips FLAG_SHOW_WALLPAPER. The switch home row starts a chooser for a HOME intent. The wheel
 * side preference is disabled with a pro-only summary, and a version row exists. The second test
 * expects the clear defaults row to be enabled only while WorldActivity is the preferred home.
 * Clicking it must leave this package with no preferred activities.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.draritix.keeworldlstar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class KeeworldPreferencesTest {
	
	/** Clicks the row of a preference on the settings screen, as a finger would. */
	private static void click(KeeworldPreferences settings, Preference preference) {
		ListView list = settings.getListView();
		// populateItems has the list build its rows before the adapter is searched. Rows are
		// matched by identity with the given Preference.
		shadowOf(list).populateItems();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				shadowOf(list).performItemClick(i);
				TestWorld.idle();
				return;
			}
		}
		throw new AssertionError("not on screen: " + preference.getTitle());
	}
	
	/**
	 * Returns the first row whose title starts with title, skipping rows with no title. A row that
	 * is missing fails the test.
	 */
	private static Preference titled(KeeworldPreferences settings, String title) {
		ListAdapter adapter = settings.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference p = (Preference)adapter.getItem(i);
			if (p.getTitle() != null && p.getTitle().toString().startsWith(title)) return p;
		}
		throw new AssertionError("no row " + title);
	}
	
	private static void chooseOrientation(KeeworldPreferences settings, int item) {
		click(settings, settings.findPreference("global.orientation"));
		// item is the position in the orientation dialog's list. The test expects 1 to give
		// landscape and 2 to give sensor.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestWorld.idle();
	}
	
	private static boolean showsWallpaper(WorldActivity world) {
		return (world.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0;
	}
	
	@Test
	public void settingsTurnTheWorldAndShowTheHomeChooserTheLockedWheelSideAndTheVersion() {
		TestWorld w = TestWorld.start();
		KeeworldPreferences settings = Robolectric.buildActivity(KeeworldPreferences.class).setup().get();
		
		chooseOrientation(settings, 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, w.world.getRequestedOrientation());
		chooseOrientation(settings, 2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, w.world.getRequestedOrientation());
		
		// The view is kept before each wallpaper click, and a different view afterwards shows the
		// surface was replaced.
		View view = w.surface();
		click(settings, settings.findPreference("showwallpaper"));
		assertNotSame(view, w.surface());
		assertTrue(showsWallpaper(w.world));
		view = w.surface();
		click(settings, settings.findPreference("showwallpaper"));
		assertNotSame(view, w.surface());
		assertFalse(showsWallpaper(w.world));
		
		click(settings, titled(settings, "Switch home"));
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).hasCategory(Intent.CATEGORY_HOME));
		
		Preference wheel = settings.findPreference(KeeworldPreferences.PREFERENCE_KEY_WHEEL_ON_RIGHT_SIDE);
		assertFalse(wheel.isEnabled());
		assertEquals(settings.getText(R.string.preference_ui_wheel_pro_only), wheel.getSummary());
		// titled throws when no row starts with "Version: 1.0", so this lookup is itself the
		// check.
		titled(settings, "Version: 1.0");
	}
	
	@Test
	public void clearDefaultsIsEnabledOnlyWhileThisAppIsTheDefaultHome() {
		ActivityController<KeeworldPreferences> controller = Robolectric.buildActivity(KeeworldPreferences.class).setup();
		KeeworldPreferences settings = controller.get();
		Preference clear = settings.findPreference("cleardefaults");
		PackageManager pm = settings.getPackageManager();
		IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		ComponentName other = new ComponentName("com.example.home", "com.example.home.Home");
		// Another app registers a MAIN/HOME activity, so there is a second home to be preferred.
		shadowOf(pm).addActivityIfNotPresent(other);
		shadowOf(pm).addIntentFilterForActivity(other, home);
		
		pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, other);
		// Pause and resume make the screen read the preferred home again. With the other app
		// preferred, clear defaults must be disabled.
		controller.pause().resume();
		assertFalse(clear.isEnabled());
		// The other app's preference is dropped and WorldActivity made the preferred home, which
		// must enable the row after the next resume.
		pm.clearPackagePreferredActivities(other.getPackageName());
		pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName(settings, WorldActivity.class));
		controller.pause().resume();
		assertTrue(clear.isEnabled());
		click(settings, clear);
		assertFalse(clear.isEnabled());
		// A count of 0 means the click removed every preferred activity of this package, and the
		// row is disabled again.
		assertEquals(0, pm.getPreferredActivities(new ArrayList<IntentFilter>(), new ArrayList<ComponentName>(), settings.getPackageName()));
	}
}
