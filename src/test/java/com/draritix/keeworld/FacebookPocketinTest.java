/*
 * Checks the Facebook pocketin against a feed read from a local JSON file named by the
 * facebook.feed system property. Its state lives in default shared preferences under
 * facebookPocketin.token, lastNotificationCheck and numOfNotifications. The tests cover three
 * checks of that state. The first open signs in and counts posts newer than the last check, and
 * the next open shows the demo message. The first check after a sign-in counts no earlier posts.
 * Clearing Facebook in the pocketins settings signs out and clears the badge. A last test counts
 * queued messages to show that a pause and resume leave one periodic check.
 */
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
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.draritix.keeworld.pocket.FacebookPocketin;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FacebookPocketinTest {
	/**
	 * Each test's feed.json is written here, and the JUnit rule removes it after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The default time zone is JVM-wide, so it is saved when the test object is built and restored
	 * after each test.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void clearFeedAndZone() {
		// The property is cleared so that no later test reads this test's feed file.
		System.clearProperty("facebook.feed");
		TimeZone.setDefault(zone);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds one status post from the given sender. The name also ends the link, and time is used
	 * as created_time unchanged.
	 */
	private static String post(String name, String time) {
		return "{\"type\":\"status\",\"from\":{\"id\":\"1\",\"name\":\"" + name + "\"},\"message\":\"hi\","
				+ "\"link\":\"http://example.com/" + name + "\",\"created_time\":\"" + time + "\"}";
	}

	@Test
	public void firstTapSignsInTheBadgeCountsNewerPostsAndTheRibbonShowsTheDemoMessage() throws Exception {
		File feed = tmp.newFile("feed.json");
		// Posts A at 10:00 and B at 13:00 on 1 March, and C at 09:30 on 2 March, all at +0000.
		// Against a last check of 12:00 on 1 March, B and C are newer and A is not, which gives
		// the count of 2 expected below.
		Files.writeString(feed.toPath(), "{\"data\":[" + post("A", "2011-03-01T10:00:00+0000") + ","
				+ post("B", "2011-03-01T13:00:00+0000") + "," + post("C", "2011-03-02T09:30:00+0000") + "]}");
		System.setProperty("facebook.feed", feed.getPath());
		prefs().edit().putString("facebookPocketin.lastNotificationCheck", "2011-03-01T12:00:00").commit();
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		FacebookPocketin fb = w.pocketin(FacebookPocketin.class);
		assertNull(prefs().getString("facebookPocketin.token", null));

		w.open(FacebookPocketin.class);
		// Waits until a positive count has been stored, which happens only after the sign-in and
		// the check.
		TestWorld.waitFor(() -> prefs().getInt("facebookPocketin.numOfNotifications", 0) > 0);

		assertNotNull(prefs().getString("facebookPocketin.token", null));
		assertEquals(2, fb.getNumOfNotifications());
		assertEquals(2, prefs().getInt("facebookPocketin.numOfNotifications", 0));

		// Opening again, now signed in, must show the demo alert with the demo_facebook text.
		w.open(FacebookPocketin.class);
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(demo.isShowing());
		assertEquals(w.world.getString(R.string.demo_facebook), shadowOf(demo).getMessage().toString());
	}

	/** With no last check stored, the first check counts posts from the sign-in, whatever the zone. */
	@Test
	public void theFirstCheckAfterSignInCountsNoEarlierPostsInAZoneBehindUtc() throws Exception {
		// New York is behind UTC, while the posts carry a +0000 offset from the UTC formatter. If
		// now is 15:00 UTC, their created_time values are 14:00+0000 and 12:00+0000, both before
		// the sign-in, so 0 is expected.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		File feed = tmp.newFile("feed.json");
		Files.writeString(feed.toPath(), "{\"data\":[" + post("A", utc.format(new Date(now - 3600000))) + ","
				+ post("B", utc.format(new Date(now - 3 * 3600000))) + "]}");
		System.setProperty("facebook.feed", feed.getPath());
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();

		w.open(FacebookPocketin.class);
		// A stored lastNotificationCheck marks that the first check has finished.
		TestWorld.waitFor(() -> prefs().contains("facebookPocketin.lastNotificationCheck"));

		assertNotNull(prefs().getString("facebookPocketin.token", null));
		assertEquals(0, w.pocketin(FacebookPocketin.class).getNumOfNotifications());
	}

	@Test
	public void clearingFacebookInThePocketinsSettingsSignsItOutAndClearsItsBadge() throws InterruptedException {
		// The world starts signed in, with a stored badge of 2.
		prefs().edit().putString("facebookPocketin.token", "saved-token").putInt("facebookPocketin.numOfNotifications", 2).commit();
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		TestWorld.waitFor(() -> prefs().contains("facebookPocketin.lastNotificationCheck"));

		PocketinsPreferenceActivity settings = Robolectric.buildActivity(PocketinsPreferenceActivity.class).setup().visible().get();
		TestWorld.idle();
		ListView list = settings.getListView();
		// Row 1 of the pocketins settings is the Facebook entry, and clicking it must remove the
		// token at once.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		assertNull(prefs().getString("facebookPocketin.token", null));

		Dialog before = ShadowDialog.getLatestDialog();
		w.open(FacebookPocketin.class);
		// After the sign-out, opening shows no new dialog yet stores a token again. Once its check
		// finishes, the badge is 0 and not the earlier 2.
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertNotNull(prefs().getString("facebookPocketin.token", null));
		TestWorld.waitFor(() -> prefs().contains("facebookPocketin.lastNotificationCheck"));
		assertEquals(0, w.pocketin(FacebookPocketin.class).getNumOfNotifications());
	}

	/** Load, resume and sign-in each start the periodic check; only one chain of it may run. */
	@Test
	public void aPauseAndResumeLeavesOnePeriodicCheckForNewPosts() {
		prefs().edit().putString("facebookPocketin.token", "saved-token").commit();
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		w.controller.pause().resume();
		TestWorld.idle();

		Runnable check = ReflectionHelpers.getField(w.pocketin(FacebookPocketin.class), "checkNotificationsRunnable");
		int pending = 0;
		// Walks the main looper's queue as a linked list through its mMessages and next fields. It
		// counts the messages whose callback is the pocketin's checkNotificationsRunnable.
		for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
			if (m.getCallback() == check) pending++;
		}
		assertEquals(1, pending);
	}
}
