package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.draritix.input.InputGrid;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.pocket.FacebookPocketin;
import com.draritix.keeworld.pocket.Pocket;
import com.draritix.keeworld.pocket.Pocketin;
import com.draritix.keeworld.pocket.PocketinInputHandler;
import com.draritix.keeworldlstar.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookPocketinTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearFeed() {
		System.clearProperty("facebook.feed");
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String post(String name, String time) {
		return "{\"type\":\"status\",\"from\":{\"id\":\"1\",\"name\":\"" + name + "\"},\"message\":\"hi\","
				+ "\"link\":\"http://example.com/" + name + "\",\"created_time\":\"" + time + "\"}";
	}

	private static Pocket connections(TestWorld w) {
		for (Pocket p : w.layer(PocketLayerType.class).getPockets()) {
			if ("pocket.connections".equals(p.getName())) return p;
		}
		throw new AssertionError("no connections pocket");
	}

	private static FacebookPocketin facebook(Pocket pocket) {
		for (Pocketin p : pocket.getPocketins()) {
			if (p instanceof FacebookPocketin) return (FacebookPocketin)p;
		}
		throw new AssertionError("no Facebook pocketin");
	}

	/** Opens the connections pocket (if closed) and taps the Facebook pocketin, a second after any tap before. */
	private static void tapFacebook(TestWorld w) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Pocket pocket = connections(w);
		InputGrid grid = w.layer(PocketLayerType.class).getInputGrid();
		if (!pocket.isActive()) w.tap(grid, pocket);
		List<PocketinInputHandler> handlers = ReflectionHelpers.getField(pocket, "handlers");
		for (PocketinInputHandler h : handlers) {
			if (h.pocketin == facebook(pocket)) {
				w.tap(grid, h);
				return;
			}
		}
		throw new AssertionError("the Facebook pocketin takes no input");
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			TestWorld.idle();
		}
	}

	@Test
	public void firstTapSignsInTheBadgeCountsNewerPostsAndTheRibbonShowsTheDemoMessage() throws Exception {
		File feed = tmp.newFile("feed.json");
		Files.writeString(feed.toPath(), "{\"data\":[" + post("A", "2011-03-01T10:00:00+0000") + ","
				+ post("B", "2011-03-01T13:00:00+0000") + "," + post("C", "2011-03-02T09:30:00+0000") + "]}");
		System.setProperty("facebook.feed", feed.getPath());
		prefs().edit().putString("facebookPocketin.lastNotificationCheck", "2011-03-01T12:00:00").commit();
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		FacebookPocketin fb = facebook(connections(w));
		assertNull(prefs().getString("facebookPocketin.token", null));

		tapFacebook(w);
		waitFor(() -> prefs().getInt("facebookPocketin.numOfNotifications", 0) > 0);

		assertNotNull(prefs().getString("facebookPocketin.token", null));
		assertEquals(2, fb.getNumOfNotifications());
		assertEquals(2, prefs().getInt("facebookPocketin.numOfNotifications", 0));

		tapFacebook(w);
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(demo.isShowing());
		assertEquals(w.world.getString(R.string.demo_facebook), shadowOf(demo).getMessage().toString());
	}

	@Test
	public void clearingFacebookInThePocketinsSettingsSignsItOut() throws InterruptedException {
		prefs().edit().putString("facebookPocketin.token", "saved-token").commit();
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		waitFor(() -> prefs().contains("facebookPocketin.lastNotificationCheck"));

		PocketinsPreferenceActivity settings = Robolectric.buildActivity(PocketinsPreferenceActivity.class).setup().visible().get();
		TestWorld.idle();
		ListView list = settings.getListView();
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		assertNull(prefs().getString("facebookPocketin.token", null));

		Dialog before = ShadowDialog.getLatestDialog();
		tapFacebook(w);
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertNotNull(prefs().getString("facebookPocketin.token", null));
		waitFor(() -> prefs().contains("facebookPocketin.lastNotificationCheck"));
	}
}
