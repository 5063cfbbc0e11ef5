/*
 * Checks the pocket layer's dock through its five items and two dock settings. Item centres are
 * derived from each item's plane and the dock's region on the layer's input grid. Each tap reports
 * the next started activity, or null when none started. Items 0 and 2 start nothing and show a
 * demo dialog instead. Turning the settings row at position 1 clears every label but keeps the
 * items tappable. Turning the row at position 0 removes the dock, after which a tap at the old
 * phone spot starts nothing.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworldlstar.R;
import com.draritix.opengl.Plane;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DockTest {
	
	private static Object dock(TestWorld w) {
		return ReflectionHelpers.getField(w.layer(PocketLayerType.class), "mDock");
	}
	
	private static float[] itemCentre(TestWorld w, Object dock, int i) {
		// x is the centre of item i's plane. y is the vertical centre of the dock's own region,
		// taken as the row for every item.
		Plane item = ReflectionHelpers.<Plane[]>getField(dock, "plnItems")[i];
		float y = TestWorld.centre(w.layer(PocketLayerType.class).getInputGrid(), dock)[1];
		return new float[] { item.x + item.width / 2, y };
	}
	
	/** Taps there, then waits out the double-tap time. */
	private static Intent tap(TestWorld w, float[] at) {
		w.tap(at[0], at[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(w.world).getNextStartedActivity();
	}
	
	private static Intent tapItem(TestWorld w, Object dock, int i) {
		return tap(w, itemCentre(w, dock, i));
	}
	
	private static String demoText(TestWorld w) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives the latest alert dialog's message only while the latest dialog is showing, and
		// null otherwise. The dialog is dismissed in both cases.
		String text = d.isShowing() ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString() : null;
		d.dismiss();
		// Robolectric prepares a managed dialog only when it first builds it.
		w.world.removeDialog(2);
		return text;
	}
	
	private static void clickSetting(TestWorld w, int position) {
		// The world is paused while the dock settings screen is built, clicked and destroyed, then
		// resumed and idled so the change has been applied.
		w.controller.pause();
		ActivityController<DockPreferenceActivity> settings = Robolectric.buildActivity(DockPreferenceActivity.class).setup().visible();
		shadowOf(settings.get().getListView()).performItemClick(position);
		settings.pause().stop().destroy();
		w.controller.resume();
		TestWorld.idle();
	}
	
	@Test
	public void itemsStartTheirAppsOrTheDemoDialogAndTheSettingsHideLabelsAndDock() {
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		Object dock = dock(w);
		
		assertNull(tapItem(w, dock, 0));
		assertEquals(w.world.getString(R.string.demo_dock_gmail), demoText(w));
		assertEquals(Intent.ACTION_DIAL, tapItem(w, dock, 1).getAction());
		assertNull(tapItem(w, dock, 2));
		assertEquals(w.world.getString(R.string.demo_dock_browser), demoText(w));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, tapItem(w, dock, 3).getAction());
		assertEquals("com.android.vending", tapItem(w, dock, 4).getComponent().getPackageName());
		assertNotNull(ReflectionHelpers.<Object[]>getField(dock, "texTextItems")[1]);
		
		clickSetting(w, 1);
		// The dock is read again after the setting, because the checks that follow are on the dock
		// the layer now holds.
		dock = dock(w);
		for (Object label : ReflectionHelpers.<Object[]>getField(dock, "texTextItems")) assertNull(label);
		// The phone's centre is kept so that, once the dock is removed, the same spot can be
		// tapped again.
		float[] phone = itemCentre(w, dock, 1);
		assertEquals(Intent.ACTION_DIAL, tap(w, phone).getAction());
		
		clickSetting(w, 0);
		assertNull(dock(w));
		assertNull(tap(w, phone));
	}
}
