/*
 * Checks the Twitter pocketin in the connections pocket and its entries on the pocketins settings
 * screen. A tap shows a demo dialog and opens no ribbon. The show setting removes the pocketin and
 * adds it back at the same place. Clearing the sign-in removes the three Twitter keys and resets
 * the badge, and leaves other keys alone. Settings are clicked as list rows, and idle runs their
 * effects before the checks.
 */
package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.draritix.keeworld.PocketinsPreferenceActivity;
import com.draritix.keeworld.TestWorld;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworldlstar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TwitterPocketinTest {

	/**
	 * Finds the pocket by its name and fails the test if there is none.
	 */
	private static Pocket connections(TestWorld w) {
		for (Pocket p : w.layer(PocketLayerType.class).getPockets()) {
			if ("pocket.connections".equals(p.getName())) return p;
		}
		throw new AssertionError("no connections pocket");
	}

	/**
	 * Returns null when the pocket holds no Twitter pocketin. The settings test relies on this to
	 * check removal.
	 */
	private static TwitterPocketin twitter(Pocket pocket) {
		for (Pocketin p : pocket.getPocketins()) {
			if (p instanceof TwitterPocketin) return (TwitterPocketin)p;
		}
		return null;
	}

	/** Clicks the row of a preference on the pocketins settings screen. */
	private static void click(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		// The preference's order is used as its list row, so this needs order and row to match.
		int row = settings.getPreferenceScreen().findPreference(key).getOrder();
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		TestWorld.idle();
	}

	@Test
	public void tappingTwitterInTheOpenConnectionsPocketShowsTheTwitterDemoDialogAndNoRibbon() {
		TestWorld w = TestWorld.start();
		// A dialog is showing after start. It is dismissed, so the latest dialog checked below is
		// the demo.
		ShadowDialog.getLatestDialog().dismiss();
		PocketLayerType pockets = w.layer(PocketLayerType.class);
		Pocket pocket = connections(w);

		// The pocket must be open before its pocketins take taps.
		w.tap(pockets.getInputGrid(), pocket);
		assertTrue(pocket.isActive());
		w.tapPocketin(twitter(pocket));

		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(demo.isShowing());
		assertEquals(w.world.getText(R.string.demo_twitter).toString(), shadowOf(demo).getMessage().toString());
		// The tap shows only the dialog and opens no ribbon.
		assertFalse(pockets.isRibbonOpen());
	}

	@Test
	public void twitterShowSettingRemovesAndAddsBackTheConnectionsPocketin() {
		TestWorld w = TestWorld.start();
		Pocket pocket = connections(w);
		TwitterPocketin first = twitter(pocket);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(w.world);
		PreferenceActivity settings = Robolectric.setupActivity(PocketinsPreferenceActivity.class);

		// With a default of true, the first click turns the setting off and removes the pocketin.
		click(settings, "twitterPocketin.show");
		assertNull(twitter(pocket));
		assertFalse(sp.getBoolean("twitterPocketin.show", true));

		click(settings, "twitterPocketin.show");
		TwitterPocketin back = twitter(pocket);
		assertNotNull(back);
		// The new pocketin must sit where the first one did, within half a pixel.
		assertEquals(first.getX(), back.getX(), 0.5f);
		assertEquals(first.getY(), back.getY(), 0.5f);
		assertTrue(sp.getBoolean("twitterPocketin.show", false));
	}

	@Test
	public void clearingTheTwitterSignInRemovesItsThreeKeysAndTheBadge() {
		TestWorld w = TestWorld.start();
		TwitterPocketin twitter = twitter(connections(w));
		// Sets a nonzero badge by reflection, so the reset to 0 is visible.
		ReflectionHelpers.setField(twitter, "numOfNotifications", 5);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(w.world);
		// A Facebook key is stored next to the three Twitter keys, to show that only the Twitter
		// ones are removed.
		sp.edit().putString("twitterPocketin.token", "t0k3n").putString("twitterPocketin.verifier", "s3cret")
				.putLong("twitterPocketin.lastNotificationCheck", 1234L)
				.putString("facebookPocketin.token", "fb").commit();
		PreferenceActivity settings = Robolectric.setupActivity(PocketinsPreferenceActivity.class);

		click(settings, "twitterPocketin.token");

		assertFalse(sp.contains("twitterPocketin.token"));
		assertFalse(sp.contains("twitterPocketin.verifier"));
		assertFalse(sp.contains("twitterPocketin.lastNotificationCheck"));
		assertEquals("fb", sp.getString("facebookPocketin.token", null));
		assertEquals(0, twitter.getNumOfNotifications());
	}
}
