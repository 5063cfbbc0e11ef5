/*
 * Checks the images pocketin against a fake media provider. The first test checks that the ribbon
 * holds the ten newest images plus a summary item for the rest, that a tap on an image views it,
 * and that the summary shows the demo dialog. The second test checks that thumbnails are drawn
 * again after the ribbon scrolls an item out of view and back.
 */
package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.TestProvider;
import com.draritix.keeworld.TestWorld;
import com.draritix.opengl.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImagesPocketinTest {
	
	@Test
	@Config(qualifiers = "h1000dp")
	public void ribbonShowsTheTenNewestImagesAndASummaryOfTheRest() {
		TestProvider.install("media").table("external/images/media", "title", "date_added");
		for (int i = 0; i < 12; i++) {
			ContentValues v = new ContentValues();
			// The twelfth row (i = 11) gets no title, so its ribbon key is null.
			if (i < 11) v.put("title", "Photo " + (char)('A' + i));
			// date_added runs from 1000 to 1011, so the later the insert, the newer the image.
			v.put("date_added", 1000 + i);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		TestWorld w = TestWorld.start();
		
		w.open(ImagesPocketin.class);
		
		// The ten newest rows are i = 2 to 11 (dates 1002 to 1011), listed in rising date order
		// with the untitled one last. The summary counts the 12 - 10 = 2 rows that are left out, A
		// and B.
		assertEquals(Arrays.asList("Photo C", "Photo D", "Photo E", "Photo F", "Photo G", "Photo H", "Photo I",
				"Photo J", "Photo K", null, "2 more in the full edition"), new ArrayList<String>(w.ribbon().keySet()));
		w.tapItem(null);
		Intent view = shadowOf(w.world).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The untitled image was inserted twelfth, and the test expects its URI to end in that id.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/12", view.getDataString());
		w.tapItem("2 more in the full edition");
		assertEquals("All images are in the full edition.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
	
	@Test
	public void thumbnailsComeBackAfterTheRibbonScrollsAwayAndBack() throws Exception {
		// The _data column holds the path of a real image file, so thumbnails can be decoded.
		TestProvider.install("media").table("external/images/media", "title", "date_added", "_data");
		String png = TestProvider.image("photo.png");
		for (int i = 0; i < 12; i++) {
			ContentValues v = new ContentValues();
			v.put("title", "Photo " + (char)('A' + i));
			v.put("date_added", 1000 + i);
			v.put("_data", png);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		TestWorld w = TestWorld.start();
		w.open(ImagesPocketin.class);
		// The pocketin's placeholder texture, read by reflection, so the test can tell when an
		// item still shows it.
		Texture loading = ReflectionHelpers.getField(w.pocketin(ImagesPocketin.class), "defaultTexture");
		// The map is not fetched again after the scrolls, so the checks below rely on it following
		// the ribbon.
		Map<Integer, ActionItem> shown = w.shownItems();
		
		// Scrolling by 11 moves item 0 out of view, and -11 brings it back.
		w.scrollRibbon(11);
		assertFalse(shown.containsKey(0));
		w.scrollRibbon(-11);
		assertTrue(shown.containsKey(0));
		TestWorld.waitFor(() -> shown.values().stream().noneMatch(item -> item.getIcon() == loading));
		
		// The assertion message is the item's title, so a failure names the image that kept the
		// placeholder.
		for (ActionItem item : shown.values()) assertNotSame(item.title, loading, item.getIcon());
	}
}
