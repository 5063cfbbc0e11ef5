/*
 * Tests the wallpaper layer's options flow. options opens the layers settings, clicks the layer's
 * row, presses the dialog's options button and returns the intent that the button started. choose
 * launches WallpaperLayerTypeConfigActivity with that intent and clicks an item of its alert
 * dialog. pick chooses item 2 and answers the resulting GET_CONTENT chooser with a content URI.
 * Picked serves that URI from the cache directory, where the picked helper writes either a PNG or
 * raw bytes. The tests then check the stored type, the copied image file and the size of the
 * layer's texture.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ListView;

import com.draritix.keeworld.layers.Layer;
import com.draritix.keeworld.layers.WallpaperLayerType;
import com.draritix.keeworld.layers.WallpaperLayerTypeConfigActivity;
import com.draritix.keeworldlstar.R;
import com.draritix.opengl.Texture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperOptionsTest.SystemWallpaper.class)
public class WallpaperOptionsTest {
	/**
	 * The preference key for the wallpaper type. In these tests, item 1 stores 2 and a picked
	 * image stores 3.
	 */
	private static final String TYPE = "com.draritix.keeworld.WallpaperLayerType";
	/**
	 * A system property read by Robolectric. It is set before each test and cleared after, so
	 * other test classes keep the default.
	 */
	private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	/**
	 * The system's wallpaper, a 40x30 image. Robolectric's own WallpaperManager shadow needs a
	 * class that SDK 35 lacks.
	 */
	@Implements(WallpaperManager.class)
	public static class SystemWallpaper {
		@Implementation
		protected Drawable getDrawable() {
			return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
					Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		}
	}

	/**
	 * As on a device: a spinner reports its selection after layout, not inside setSelection, and
	 * bytes that are no image decode to null.
	 */
	@Before
	public void likeADevice() {
		System.setProperty(REAL_SPINNER, "true");
		// With invalid data disallowed, decoding "not an image" yields null. The broken.png case
		// relies on this.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	@After
	public void restoreSpinnerSelection() {
		System.clearProperty(REAL_SPINNER);
	}

	/** Serves the files of the cache directory as content://picked/<name>, as a gallery would. */
	public static class Picked extends ContentProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The URI's last segment names a file in the cache directory. For a missing file, open
			// throws FileNotFoundException, which the missing.png case relies on.
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}
		/**
		 * The flow only opens files, so the other operations return null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Writes a PNG when png is non-null, and the raw bytes otherwise. PNG is lossless, so the
	 * quality argument has no effect.
	 */
	private static Uri picked(TestWorld w, String name, Bitmap png, byte[] bytes) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(w.world.getCacheDir(), name))) {
			if (png != null) png.compress(Bitmap.CompressFormat.PNG, 100, out);
			else out.write(bytes);
		}
		// The authority must match the one Picked is registered under.
		return Uri.parse("content://picked/" + name);
	}

	/** Opens the layer's dialog from the layers settings and presses its options button. */
	private static Intent options(TestWorld w, Layer layer) {
		LayersPreferenceActivity layers = Robolectric.setupActivity(LayersPreferenceActivity.class);
		ListView list = layers.findViewById(R.id.layer_list);
		// Assumes the list shows the layers in the same order as app.layers.
		int row = w.app.layers.indexOf(layer);
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		TestWorld.idle();
		View button = ShadowDialog.getLatestDialog().findViewById(R.id.edit_layer_type_options);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// getNextStartedActivity also removes the intent from the shadow's queue.
		return shadowOf(layers).getNextStartedActivity();
	}

	private static WallpaperLayerTypeConfigActivity choose(Intent options, int which) {
		// Each call builds a fresh config activity from the same intent, so every choice addresses
		// the same layer id.
		WallpaperLayerTypeConfigActivity config = Robolectric.buildActivity(WallpaperLayerTypeConfigActivity.class, options).setup().get();
		// In this dialog, item 1 selects the system wallpaper and item 2 starts an image pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		TestWorld.idle();
		return config;
	}

	private static void pick(Intent options, Uri image) {
		WallpaperLayerTypeConfigActivity config = choose(options, 2);
		Intent chooser = shadowOf(config).getNextStartedActivityForResult().intent;
		// The chooser carries the real GET_CONTENT request in EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
		shadowOf(config).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
		TestWorld.idle();
		// The config activity finishes whether or not the image is usable. The second test calls
		// pick for all three cases.
		assertTrue(config.isFinishing());
	}

	private static Texture texture(WallpaperLayerType type) {
		return ReflectionHelpers.getField(type, "texture");
	}

	@Test
	public void optionsOfTheWallpaperLayerChooseTheSystemWallpaperThenAPickedImage() throws IOException {
		Robolectric.setupContentProvider(Picked.class, "picked");
		TestWorld w = TestWorld.start();
		WallpaperLayerType wallpaper = w.layer(WallpaperLayerType.class);
		Layer layer = wallpaper.getLayer();

		Intent options = options(w, layer);
		assertEquals(WallpaperLayerTypeConfigActivity.class.getName(), options.getComponent().getClassName());
		assertEquals(layer.getId(), options.getLongExtra("com.draritix.keeworld.layer.id", -1));

		choose(options, 1);
		assertEquals(2, layer.getPreferences().getInt(TYPE, 0));
		// 40x30 is the bitmap the SystemWallpaper shadow returns.
		assertEquals(40, texture(wallpaper).getWidth());
		assertEquals(30, texture(wallpaper).getHeight());

		pick(options, picked(w, "small.png", Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888), null));
		assertEquals(3, layer.getPreferences().getInt(TYPE, 0));
		// The picked image is copied to the app file "image" plus the layer id.
		assertTrue(w.app.getFileStreamPath("image" + layer.getId()).exists());
		assertEquals(6, texture(wallpaper).getWidth());
		assertEquals(4, texture(wallpaper).getHeight());
	}

	@Test
	public void anUnreadableOrMissingImageLeavesTheStoredTypeAndImage() throws IOException {
		Robolectric.setupContentProvider(Picked.class, "picked");
		TestWorld w = TestWorld.start();
		Layer layer = w.layer(WallpaperLayerType.class).getLayer();
		Intent options = options(w, layer);
		pick(options, picked(w, "small.png", Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888), null));
		// The size of the stored copy after a good pick, used to show that later bad picks leave
		// it unchanged.
		long image = w.app.getFileStreamPath("image" + layer.getId()).length();

		// These bytes decode to null, so type 3 and the stored image must stay as they were.
		pick(options, picked(w, "broken.png", null, "not an image".getBytes()));
		assertEquals(3, layer.getPreferences().getInt(TYPE, 0));
		assertEquals(image, w.app.getFileStreamPath("image" + layer.getId()).length());
		// No such file in the cache directory, so opening it fails.
		pick(options, Uri.parse("content://picked/missing.png"));
		assertEquals(3, layer.getPreferences().getInt(TYPE, 0));
	}
}
