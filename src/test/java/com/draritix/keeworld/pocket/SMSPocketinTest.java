/*
 * Checks the SMS pocketin against a fake sms provider with three inbox messages. The first test
 * checks the ribbon's order and labels, and that a tap shows only the demo dialog. The second test
 * checks that the badge counts unread messages and drops when a message is marked read after
 * start.
 */
package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;

import com.draritix.keeworld.TestProvider;
import com.draritix.keeworld.TestWorld;
import com.draritix.keeworld.layers.PocketLayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SMSPocketinTest {
	
	/**
	 * The provider is installed under the sms authority with an inbox table, so this URI reaches
	 * it.
	 */
	private static final Uri INBOX = Uri.parse("content://sms/inbox");
	
	private static void fillInbox() {
		TestProvider.install("sms").table("inbox", "address", "body", "date INTEGER", "read INTEGER", "thread_id INTEGER");
		// The dates 1 to 3 make the last message the newest. Two messages are unread (read = 0).
		message("+15550101", "Hi there", 1, 1);
		message("Bob", "See you", 2, 0);
		message(null, "Balance low", 3, 0);
	}
	
	private static void message(String address, String body, long date, int read) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("read", read);
		// All three messages share one thread id.
		v.put("thread_id", 7);
		RuntimeEnvironment.getApplication().getContentResolver().insert(INBOX, v);
	}
	
	@Test
	public void ribbonListsTheInboxNewestFirstAndATapShowsTheDemo() {
		fillInbox();
		TestWorld w = TestWorld.start();
		
		w.open(SMSPocketin.class);
		
		// Newest first. Each label is the address and the body on two lines. The message with a
		// null address shows only its body.
		assertEquals(Arrays.asList("Balance low", "Bob\nSee you", "+15550101\nHi there"), new ArrayList<String>(w.ribbon().keySet()));
		w.tapItem("Bob\nSee you");
		assertEquals("Messages are in the full edition.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(w.world).getNextStartedActivity());
	}
	
	@Test
	public void badgeCountsTheUnreadMessagesAndFollowsTheInbox() {
		fillInbox();
		TestWorld w = TestWorld.start();
		// The SMS pocketin is found by position: the third pocketin of the third pocket.
		Pocketin sms = w.layer(PocketLayerType.class).getPockets()[2].getPocketins().get(2);
		// The count is 2 because Bob's message and the one with no address are unread.
		assertEquals(2, sms.getNumOfNotifications());
		
		ContentValues read = new ContentValues();
		read.put("read", 1);
		// Row 3 is the third message inserted, "Balance low". Marking it read leaves one unread
		// message.
		RuntimeEnvironment.getApplication().getContentResolver().update(Uri.withAppendedPath(INBOX, "3"), read, null, null);
		TestWorld.idle();
		
		assertEquals(1, sms.getNumOfNotifications());
	}
}
