/*
 * Checks that contacts with a photo get a thumbnail texture in place of the shared loading
 * texture. A contact without a photo keeps that texture. After a GL reset, the shown contacts load
 * their thumbnails again. Rows go into a fake contacts provider, and the test polls the ribbon
 * items until the background loading is done.
 */
package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.TestProvider;
import com.draritix.keeworld.TestWorld;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContactsThumbnailTest {
	
	/**
	 * The new contact's id is parsed from the URI that the insert returns. addPhoto uses that id
	 * to tie a photo to the contact.
	 */
	private static long addContact(ContentResolver resolver, String name) {
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		row.put(ContactsContract.Contacts.STARRED, 0);
		row.put(ContactsContract.Contacts.TIMES_CONTACTED, 1);
		return ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, row));
	}
	
	/**
	 * Encodes a blank ARGB bitmap of the given size as PNG and stores it in contacts/photo. Its
	 * _id is the contact's id.
	 */
	private static void addPhoto(ContentResolver resolver, long id, int width, int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		photo.put("_id", id);
		photo.put(ContactsContract.Contacts.Photo.PHOTO, png.toByteArray());
		resolver.insert(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "photo"), photo);
	}
	
	/**
	 * Looks up a ribbon item by its title. A missing title throws, so a wait that uses this helper
	 * fails instead of getting null.
	 */
	private static ActionItem item(Pocketin contacts, String title) {
		for (int i = 0; i < contacts.getActionItemCount(); i++)
			if (title.equals(contacts.getActionItem(i).title)) return contacts.getActionItem(i);
		throw new AssertionError("no ribbon item " + title);
	}
	
	@Test
	public void theThumbnailerReplacesTheTextureOfTheContactWithAPhoto() throws Exception {
		// The column names are the Contacts constants that addContact and addPhoto write, so the
		// pocketin's queries find them.
		TestProvider.install("com.android.contacts")
				.table("contacts", ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED,
						ContactsContract.Contacts.TIMES_CONTACTED)
				.table("contacts/photo", ContactsContract.Contacts.Photo.PHOTO);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Ann gets a 40x20 photo and Bob gets none.
		addPhoto(resolver, addContact(resolver, "Ann"), 40, 20);
		addContact(resolver, "Bob");
		// a photo already at the thumbnail's size (64 pixels high at this density) is used as it is
		addPhoto(resolver, addContact(resolver, "Cid"), 96, 64);
		
		TestWorld w = TestWorld.start();
		w.open(ContactsPocketin.class);
		Pocketin contacts = w.layer(PocketLayerType.class).openedRibbonPocketin;
		// Bob has no photo, so his icon is the loading texture. The later checks compare against
		// it.
		Texture loading = item(contacts, "Bob").getIcon();
		// The thumbnails are made off the test thread, so the test waits until both contacts with
		// photos show a different texture.
		TestWorld.waitFor(() -> item(contacts, "Ann").getIcon() != loading && item(contacts, "Cid").getIcon() != loading);
		
		Texture thumbnail = item(contacts, "Ann").getIcon();
		assertNotSame(loading, thumbnail);
		// The expected size keeps the photo's 2:1 ratio: 64 high by 128 wide, each multiplied by
		// the density.
		assertEquals((int)(64 * OpenGLContext.density), thumbnail.getHeight());
		assertEquals((int)(128 * OpenGLContext.density), thumbnail.getWidth());
		assertSame(loading, item(contacts, "Bob").getIcon());
		assertEquals(96, item(contacts, "Cid").getIcon().getWidth());
		
		// a new GL context has lost the photos' textures, so the shown contacts load theirs again
		w.world.forceGLReset();
		// Runs the main looper so the reset's follow-up work is queued before the wait.
		TestWorld.idle();
		TestWorld.waitFor(() -> item(contacts, "Ann").getIcon() != thumbnail);
		assertNotSame(thumbnail, item(contacts, "Ann").getIcon());
	}
}
