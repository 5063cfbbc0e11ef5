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
	
	private static long addContact(ContentResolver resolver, String name) {
		ContentValues row = new ContentValues();
		row.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		row.put(ContactsContract.Contacts.STARRED, 0);
		row.put(ContactsContract.Contacts.TIMES_CONTACTED, 1);
		return ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, row));
	}
	
	private static ActionItem item(Pocketin contacts, String title) {
		for (int i = 0; i < contacts.getActionItemCount(); i++)
			if (title.equals(contacts.getActionItem(i).title)) return contacts.getActionItem(i);
		throw new AssertionError("no ribbon item " + title);
	}
	
	@Test
	public void theThumbnailerReplacesTheTextureOfTheContactWithAPhoto() throws Exception {
		TestProvider.install("com.android.contacts")
				.table("contacts", ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED,
						ContactsContract.Contacts.TIMES_CONTACTED)
				.table("contacts/photo", ContactsContract.Contacts.Photo.PHOTO);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long ann = addContact(resolver, "Ann");
		addContact(resolver, "Bob");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		photo.put("_id", ann);
		photo.put(ContactsContract.Contacts.Photo.PHOTO, png.toByteArray());
		resolver.insert(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "photo"), photo);
		
		TestWorld w = TestWorld.start();
		w.open(ContactsPocketin.class);
		Pocketin contacts = w.layer(PocketLayerType.class).openedRibbonPocketin;
		Texture loading = item(contacts, "Bob").getIcon();
		for (int i = 0; i < 500 && item(contacts, "Ann").getIcon() == loading; i++) {
			Thread.sleep(10);
			TestWorld.idle();
		}
		
		Texture thumbnail = item(contacts, "Ann").getIcon();
		assertNotSame(loading, thumbnail);
		assertEquals((int)(64 * OpenGLContext.density), thumbnail.getHeight());
		assertEquals((int)(128 * OpenGLContext.density), thumbnail.getWidth());
		assertSame(loading, item(contacts, "Bob").getIcon());
	}
}
