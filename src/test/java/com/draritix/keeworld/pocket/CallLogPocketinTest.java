package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;

import com.draritix.input.InputGrid;
import com.draritix.keeworld.TestProvider;
import com.draritix.keeworld.TestWorld;
import com.draritix.keeworld.layers.PocketLayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogPocketinTest {
	
	private static List<Object> handlers(InputGrid grid) {
		List<Object> list = new ArrayList<Object>();
		for (InputGrid.HandlerObject h : ReflectionHelpers.<List<InputGrid.HandlerObject>>getField(grid, "handlerList")) list.add(h.handler);
		return list;
	}
	
	/** Taps as a user does, not so soon after the last tap that the world takes a double tap. */
	private static void tap(TestWorld w, InputGrid grid, Object handler) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		w.tap(grid, handler);
	}
	
	/** Taps the pocket that holds a pocketin of this type, then the pocketin. */
	private static void open(TestWorld w, Class<? extends Pocketin> type) {
		InputGrid grid = w.layer(PocketLayerType.class).getInputGrid();
		for (Pocket p : w.layer(PocketLayerType.class).getPockets()) for (Pocketin pin : p.getPocketins()) if (type.isInstance(pin)) {
			tap(w, grid, p);
			for (Object h : handlers(grid)) if (h instanceof PocketinInputHandler && ((PocketinInputHandler)h).pocketin == pin) {
				tap(w, grid, h);
				return;
			}
		}
		throw new AssertionError("no " + type);
	}
	
	/** The open ribbon's items that take taps, by title, in ribbon order. */
	private static LinkedHashMap<String, Object> ribbon(TestWorld w) {
		PocketLayerType layer = w.layer(PocketLayerType.class);
		LinkedHashMap<String, Object> items = new LinkedHashMap<String, Object>();
		for (Object h : handlers(ReflectionHelpers.<InputGrid>getField(layer, "actionItemInputGrid")))
			items.put(layer.openedRibbonPocketin.getActionItem(ReflectionHelpers.<Integer>getField(h, "actionItemPosition")).title, h);
		return items;
	}
	
	private static void tapItem(TestWorld w, String title) {
		tap(w, ReflectionHelpers.<InputGrid>getField(w.layer(PocketLayerType.class), "actionItemInputGrid"), ribbon(w).get(title));
	}
	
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
		TestProvider.install("call_log").table("calls", "number", "name", "type INTEGER", "date INTEGER", "new INTEGER");
		call("555-0101", "Alice", CallLog.Calls.INCOMING_TYPE, 1, 1);
		call("555-0102", "Carol", CallLog.Calls.MISSED_TYPE, 2, 0);
		call("555-0103", "Dave", CallLog.Calls.MISSED_TYPE, 3, 1);
		call("555-0104", null, CallLog.Calls.MISSED_TYPE, 4, 1);
	}
	
	@Test
	public void ribbonListsTheCallsNewestFirstAndATapDialsTheNumber() {
		fillCallLog();
		TestWorld w = TestWorld.start();
		
		open(w, CallLogPocketin.class);
		
		assertEquals(Arrays.asList("555-0104", "Dave", "Carol", "Alice"), new ArrayList<String>(ribbon(w).keySet()));
		tapItem(w, "Dave");
		Intent dial = shadowOf(w.world).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0103", dial.getDataString());
	}
	
	@Test
	public void badgeCountsTheNewMissedCallsAndFollowsTheCallLog() {
		fillCallLog();
		TestWorld w = TestWorld.start();
		Pocketin callLog = w.layer(PocketLayerType.class).getPockets()[2].getPocketins().get(0);
		assertEquals(2, callLog.getNumOfNotifications());
		
		call("555-0105", "Eve", CallLog.Calls.MISSED_TYPE, 5, 1);
		TestWorld.idle();
		
		assertEquals(3, callLog.getNumOfNotifications());
	}
}
