/*
 * Tests the pocket layer's reactions to call log data and to keys: missed-call badges, back
 * closing the ribbon and then the pocket, trackball focus, titles sliding away, and a revolving
 * ribbon wrapping round. Before each test, a TestProvider stands in for the call log, the world
 * starts, its dialog is dismissed, and the "pocket.connections" pocket and its "Call log" pocketin
 * are looked up. The fields set there are used by every test. drawnTextures draws one frame
 * through a recording GL proxy, and drawnBadges matches the bound texture names against the
 * layer's cache of badge texts.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.pocket.Pocket;
import com.draritix.keeworld.pocket.Pocketin;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.TextTexture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class PocketKeysTest {
	private TestWorld w;
	private PocketLayerType pockets;
	private Pocket connections;
	private Pocketin callLog;
	
	@Before
	public void startWithACallLog() {
		// The provider is installed before start, so the app finds the call log table from its
		// first query.
		TestProvider.install("call_log").table("calls", "number", "name", "type", "new", "date");
		w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		pockets = w.layer(PocketLayerType.class);
		// If no pocket has this name, connections stays null and the loop below throws.
		for (Pocket p : pockets.getPockets()) {
			if (p.getName().equals("pocket.connections")) connections = p;
		}
		for (Pocketin p : connections.getPocketins()) {
			if (p.getName().equals("Call log")) callLog = p;
		}
	}
	
	private void call(int date, int type, int isNew) {
		ContentValues v = new ContentValues();
		// The number is "555" followed by the date, so date 4 gives "5554", the number the
		// trackball test expects to be dialled.
		v.put("number", "555" + date);
		v.put("date", date);
		// as text: the app selects with string arguments, and the test table's columns have no type
		v.put("type", Integer.toString(type));
		v.put("new", Integer.toString(isNew));
		// The insert notifies observers of the URI, and idling lets the app react before the test
		// goes on.
		w.world.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
		TestWorld.idle();
	}
	
	private void openCallLogRibbon() {
		w.tap(pockets.getInputGrid(), connections);
		w.tapPocketin(callLog);
	}
	
	/** The textures that a frame of the pocket layer binds. */
	private List<Integer> drawnTextures() {
		final List<Integer> names = new ArrayList<Integer>();
		// Records the texture name passed as the second argument of glBindTexture. Int-returning
		// calls get 0 so they can be unboxed, and every other call gets null.
		GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("glBindTexture")) names.add((Integer)args[1]);
				return method.getReturnType() == int.class ? (Object)0 : null;
			}
		});
		// The proxy is installed as the current GL only for the length of one frame, then cleared.
		OpenGLContext.gl = gl;
		pockets.drawGL(gl);
		OpenGLContext.gl = null;
		return names;
	}
	
	private List<String> drawnBadges(List<Integer> drawn) {
		List<String> badges = new ArrayList<String>();
		Map<Integer, TextTexture> cache = ReflectionHelpers.getField(pockets, "notificationTextTextureCache");
		for (TextTexture t : cache.values()) {
			// Only cached badges whose texture was bound in that frame count, so a badge left in
			// the cache but not drawn is left out.
			if (drawn.contains(t.getTexture().getName())) badges.add(t.getText());
		}
		return badges;
	}
	
	@Test
	public void newMissedCallsShowOnTheirPocketWithTheirCount() {
		// Only calls that are both missed and new count: dates 1 and 4. The missed call marked not
		// new and the new incoming call are excluded, so the badge reads "2".
		call(1, CallLog.Calls.MISSED_TYPE, 1);
		call(2, CallLog.Calls.MISSED_TYPE, 0);
		call(3, CallLog.Calls.INCOMING_TYPE, 1);
		call(4, CallLog.Calls.MISSED_TYPE, 1);
		List<Integer> drawn = drawnTextures();
		assertTrue(drawn.contains(connections.getNotificationTexture().getName()));
		// With a badge showing, the pocket is drawn with its notification texture instead of the
		// default one.
		assertFalse(drawn.contains(connections.getDefaultTexture().getName()));
		assertEquals(Arrays.asList("2"), drawnBadges(drawn));
		
		// A third new missed call updates the badge to "3" on the next frame.
		call(5, CallLog.Calls.MISSED_TYPE, 1);
		
		assertEquals(Arrays.asList("3"), drawnBadges(drawnTextures()));
	}
	
	private void back() {
		// Both key-down and key-up are sent, a full press of back.
		w.world.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		w.world.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestWorld.idle();
	}
	
	@Test
	public void backClosesTheOpenRibbonThenThePocket() {
		// Neither call is missed, so this test has no badge in play.
		call(1, CallLog.Calls.INCOMING_TYPE, 0);
		call(2, CallLog.Calls.OUTGOING_TYPE, 0);
		openCallLogRibbon();
		assertTrue(pockets.isRibbonOpen());
		
		// The first back closes only the ribbon and leaves the pocket open; the second closes the
		// pocket without finishing the activity.
		back();
		assertFalse(pockets.isRibbonOpen());
		assertTrue(connections.isActive());
		back();
		
		assertFalse(connections.isActive());
		assertFalse(w.world.isFinishing());
	}
	
	@Test
	public void trackballMovesFocusAlongTheLockedRibbonAndScrollsItPastTheLastVisibleItem() {
		// Twelve incoming calls, dated 0 to 11, with numbers "5550" to "55511".
		for (int date = 0; date < 12; date++) call(date, CallLog.Calls.INCOMING_TYPE, 0);
		openCallLogRibbon();
		
		// Eight trackball moves of -1 in y, each followed by idling, then a trackball press; the
		// asserted intent dials the call dated 4.
		for (int i = 0; i < 8; i++) {
			w.world.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -1, 0));
			TestWorld.idle();
		}
		w.world.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		
		assertEquals("tel:5554", shadowOf(w.world).getNextStartedActivity().getDataString());
	}
	
	@Test
	public void anItemPressedWhileTheLastTitleSlidesAwayHasItsOwnTitleGoToo() throws Exception {
		call(1, CallLog.Calls.INCOMING_TYPE, 0);
		call(2, CallLog.Calls.INCOMING_TYPE, 0);
		openCallLogRibbon();
		// Ribbon titles in ribbon order; the second item is tapped while the first one's title is
		// still sliding away.
		List<String> titles = new ArrayList<String>(w.ribbon().keySet());
		
		w.tapItem(titles.get(0));
		w.tapItem(titles.get(1));
		w.waitForTitleToGo();
		
		// The flag is read by reflection; false means no title is left showing.
		assertFalse(ReflectionHelpers.<Boolean>getField(pockets, "isCurrentActionItemTitleShowing"));
	}
	
	@Test
	public void aRevolvingRibbonScrolledBackPastItsFirstItemWrapsToItsLast() {
		// An anonymous pocketin with ten items on a revolving ribbon is set as the open one, so
		// the test needs no provider data.
		pockets.openedRibbonPocketin = new Pocketin(connections, 0, 0) {
			public String getName() { return "Ring"; }
			public boolean onLoad() { return true; }
			public boolean isRibbonRevolving() { return true; }
			public int getActionItemCount() { return 10; }
		};
		ReflectionHelpers.setField(pockets, "currentActionItemIndex", 2);
		
		// Starting from index 2, the ribbon scrolls back two and a half item widths.
		pockets.scrollRibbon(-2.5f * ReflectionHelpers.<Integer>getField(pockets, "ITEM_ICON_CONTAINER_SIZE"), false);
		
		// The index wraps round to 9, the last of the ten items.
		assertEquals(9, (int)ReflectionHelpers.<Integer>getField(pockets, "currentActionItemIndex"));
	}
}
