/*
 * Checks the call-log pocketin against a fake call_log provider filled with four calls. One test
 * checks the ribbon's order and the dial intent sent by a tap. The other checks the badge count,
 * which must rise when a missed call is inserted after the world has started. Each test fills the
 * provider before it starts the world.
 */
package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;

import com.draritix.keeworld.TestProvider;
import com.draritix.keeworld.TestWorld;
import com.draritix.keeworld.layers.PocketLayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallLogPocketinTest {
	
	/**
	 * Inserts one row through the application's content resolver, so the row lands in whatever
	 * provider TestProvider installed for the call log. The date is a small number that only sets
	 * the order, and isNew is 1 or 0.
	 */
	private static void call(String number, String name, int type, long date, int isNew) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.NEW, isNew);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}
	
	private static void fillCallLog() {
		// The provider must be installed before any insert. Its column names match the
		// CallLog.Calls constants that call() writes.
		TestProvider.install("call_log").table("calls", "number", "name", "type INTEGER", "date INTEGER", "new INTEGER");
		// The dates 1 to 4 make the last row the newest. Three calls are missed, and two of those
		// (Dave and the unnamed one) are still new.
		call("555-0101", "Alice", CallLog.Calls.INCOMING_TYPE, 1, 1);
		call("555-0102", "Carol", CallLog.Calls.MISSED_TYPE, 2, 0);
		call("555-0103", "Dave", CallLog.Calls.MISSED_TYPE, 3, 1);
		call("555-0104", null, CallLog.Calls.MISSED_TYPE, 4, 1);
	}
	
	@Test
	public void ribbonListsTheCallsNewestFirstAndATapDialsTheNumber() {
		fillCallLog();
		TestWorld w = TestWorld.start();
		
		w.open(CallLogPocketin.class);
		
		// Newest first by date: 4, 3, 2, 1. The call with no cached name is listed under its
		// number.
		assertEquals(Arrays.asList("555-0104", "Dave", "Carol", "Alice"), new ArrayList<String>(w.ribbon().keySet()));
		w.tapItem("Dave");
		Intent dial = shadowOf(w.world).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0103", dial.getDataString());
	}
	
	@Test
	public void badgeCountsTheNewMissedCallsAndFollowsTheCallLog() {
		fillCallLog();
		TestWorld w = TestWorld.start();
		// The call log is found by position: the first pocketin of the third pocket.
		Pocketin callLog = w.layer(PocketLayerType.class).getPockets()[2].getPocketins().get(0);
		// The count is 2 because only the missed calls that are still new count. Carol is missed
		// but not new, and Alice is new but incoming.
		assertEquals(2, callLog.getNumOfNotifications());
		
		call("555-0105", "Eve", CallLog.Calls.MISSED_TYPE, 5, 1);
		// Runs the main looper, so the pocketin can react to the change in the call log before the
		// count is read again.
		TestWorld.idle();
		
		assertEquals(3, callLog.getNumOfNotifications());
	}
}
