/*
 * Checks the contacts pocketin against a contacts provider that the test installs and fills. The
 * first test expects the ribbon to list contacts sorted by display name, whatever order they were
 * inserted in. Tapping one starts QuickContact with that contact's lookup URI. Reopening the
 * ribbon while the test holds the item list's lock must still start a fresh query. The second test
 * builds the wheel over eight contacts whose names all begin with one letter. For that list the
 * wheel must draw nothing and claim no touch.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;

import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.layers.Wheel;
import com.draritix.keeworld.pocket.ContactsPocketin;
import com.draritix.keeworld.pocket.Pocketin;
import com.draritix.opengl.OpenGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsPocketinTest {
	
	/**
	 * The contacts table gets the columns the inserts fill, and contacts/photo gets a data15
	 * column.
	 */
	private static TestWorld startWithContacts(String... names) {
		TestProvider.install("com.android.contacts")
				.table("contacts", "display_name", "starred", "times_contacted", "lookup")
				.table("contacts/photo", "data15");
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		for (String name : names) {
			ContentValues v = new ContentValues();
			v.put("display_name", name);
			v.put("starred", 0);
			v.put("times_contacted", 1);
			// Each lookup key is built from the first letter only, so the eight "Ann" contacts of
			// the second test all share key-A.
			v.put("lookup", "key-" + name.charAt(0));
			w.world.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
		}
		return w;
	}
	
	@Test
	public void listsTheContactsByNameAndATapOpensTheTappedContact() throws Exception {
		TestWorld w = startWithContacts("Zoe Quinn", "Adam Smith", "Mia Lee");
		Pocketin contacts = w.pocketin(ContactsPocketin.class);
		
		w.open(ContactsPocketin.class);
		// Polls every 10 ms, for at most 500 rounds (about five seconds), until the ribbon stops
		// loading.
		for (int i = 0; i < 500 && contacts.isRibbonLoading(); i++) {
			Thread.sleep(10);
			TestWorld.idle();
		}
		assertEquals(3, contacts.getActionItemCount());
		assertEquals("Adam Smith", contacts.getActionItem(0).getTitle());
		assertEquals("Mia Lee", contacts.getActionItem(1).getTitle());
		assertEquals("Zoe Quinn", contacts.getActionItem(2).getTitle());
		
		w.tapItem("Mia Lee");
		
		Intent quickContact = shadowOf(w.world).getNextStartedActivity();
		assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, quickContact.getAction());
		// Mia Lee was inserted third, and the expected URI pairs id 3 with her lookup key key-M.
		assertEquals(ContactsContract.Contacts.getLookupUri(3, "key-M"), quickContact.getData());
		
		// closed and opened again at once, the items held locked so that no other thread clears them
		// meanwhile: a new query lists them
		PocketLayerType layer = w.layer(PocketLayerType.class);
		ActionItem adam = contacts.getActionItem(0);
		// The lock is the pocketin's own actionItems object. The check is by identity: once the
		// ribbon reopens, item 0 must be a new object and not the Adam Smith item of the first
		// query.
		synchronized (ReflectionHelpers.<Object>getField(contacts, "actionItems")) {
			layer.openRibbon(contacts);
			assertNotSame(adam, contacts.getActionItem(0));
		}
		TestWorld.waitFor(() -> !contacts.isRibbonLoading());
		// When the second query finishes, it lists the same three names in the same order.
		assertEquals(Arrays.asList("Adam Smith", "Mia Lee", "Zoe Quinn"), TestWorld.titles(contacts));
		layer.closeRibbon();
	}
	
	@Test
	public void aWheelOverContactsOfOneLetterDrawsNothingTakesNoTouchAndCloses() throws Exception {
		TestWorld w = startWithContacts("Ann 1", "Ann 2", "Ann 3", "Ann 4", "Ann 5", "Ann 6", "Ann 7", "Ann 8");
		Pocketin contacts = w.pocketin(ContactsPocketin.class);
		w.open(ContactsPocketin.class);
		TestWorld.waitFor(() -> !contacts.isRibbonLoading());
		assertEquals(8, contacts.getActionItemCount());
		// The wheel is read from the layer's mWheel field and fed these contacts through its
		// update method, both by reflection.
		Wheel wheel = ReflectionHelpers.getField(w.layer(PocketLayerType.class), "mWheel");
		ReflectionHelpers.callInstanceMethod(wheel, "update", ClassParameter.from(Pocketin.class, contacts));
		
		// With nothing to draw, draw is given null and must return without using it.
		wheel.draw(null);
		// The point sits on the screen's right edge at mid-height, and the wheel must not claim
		// it.
		assertFalse(wheel.contains(OpenGLContext.width - 1, OpenGLContext.height / 2));
		ReflectionHelpers.callInstanceMethod(wheel, "close");
	}
}
