package com.draritix.keeworld.pocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import com.draritix.keeworld.TestProvider;
import com.draritix.keeworld.TestWorld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImagesPocketinTest {
	
	@Test
	@Config(qualifiers = "h1000dp")
	public void ribbonShowsTheTenNewestImagesAndASummaryOfTheRest() {
		TestProvider.install("media").table("external/images/media", "title", "date_added");
		for (int i = 0; i < 12; i++) {
			ContentValues v = new ContentValues();
			if (i < 11) v.put("title", "Photo " + (char)('A' + i));
			v.put("date_added", 1000 + i);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		TestWorld w = TestWorld.start();
		
		w.open(ImagesPocketin.class);
		
		assertEquals(Arrays.asList("Photo C", "Photo D", "Photo E", "Photo F", "Photo G", "Photo H", "Photo I",
				"Photo J", "Photo K", null, "2 more in the full edition"), new ArrayList<String>(w.ribbon().keySet()));
		w.tapItem(null);
		Intent view = shadowOf(w.world).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/12", view.getDataString());
		w.tapItem("2 more in the full edition");
		assertEquals("All images are in the full edition.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
