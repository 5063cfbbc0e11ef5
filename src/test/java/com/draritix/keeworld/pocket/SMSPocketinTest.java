package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.draritix.input.InputGrid;
import com.draritix.keeworld.TestProvider;
import com.draritix.keeworld.TestWorld;
import com.draritix.keeworld.layers.PocketLayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMSPocketinTest {
	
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
	
	private static final Uri INBOX = Uri.parse("content://sms/inbox");
	
	private static void fillInbox() {
		TestProvider.install("sms").table("inbox", "address", "body", "date INTEGER", "read INTEGER", "thread_id INTEGER");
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
		v.put("thread_id", 7);
		RuntimeEnvironment.getApplication().getContentResolver().insert(INBOX, v);
	}
	
	@Test
	public void ribbonListsTheInboxNewestFirstAndATapShowsTheDemo() {
		fillInbox();
		TestWorld w = TestWorld.start();
		
		open(w, SMSPocketin.class);
		
		assertEquals(Arrays.asList("Balance low", "Bob\nSee you", "+15550101\nHi there"), new ArrayList<String>(ribbon(w).keySet()));
		tapItem(w, "Bob\nSee you");
		assertEquals("Messages are in the full edition.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(w.world).getNextStartedActivity());
	}
	
	@Test
	public void badgeCountsTheUnreadMessagesAndFollowsTheInbox() {
		fillInbox();
		TestWorld w = TestWorld.start();
		Pocketin sms = w.layer(PocketLayerType.class).getPockets()[2].getPocketins().get(2);
		assertEquals(2, sms.getNumOfNotifications());
		
		ContentValues read = new ContentValues();
		read.put("read", 1);
		RuntimeEnvironment.getApplication().getContentResolver().update(Uri.withAppendedPath(INBOX, "3"), read, null, null);
		TestWorld.idle();
		
		assertEquals(1, sms.getNumOfNotifications());
	}
}
