/*
 * Tests the video and music pocketins against a TestProvider that stands in for the media store.
 * Rows are inserted through the ContentResolver, and the tests check which titles each ribbon
 * lists, what a tap on an item does, that a ribbon pulled to the lock bar loads, and that the
 * cursors a resume opens get closed. The app loads ribbons and thumbnails on its own threads, so
 * the tests wait for a state with TestWorld.waitFor, which sleeps and idles the main looper until
 * the condition holds or about ten seconds have passed.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.pocket.MusicPocketin;
import com.draritix.keeworld.pocket.Pocketin;
import com.draritix.keeworld.pocket.VideosPocketin;
import com.draritix.keeworldlstar.R;
import com.draritix.opengl.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPocketinsTest {
	
	/** Opens the pocket if needed, taps the pocketin and waits for its ribbon's items to take taps. */
	private static void openRibbon(TestWorld w, Pocketin pi) throws InterruptedException {
		w.open(pi.getClass());
		// Done once the layer records this pocketin as the open one and its ribbon has at least
		// one item that takes taps.
		TestWorld.waitFor(() -> w.layer(PocketLayerType.class).openedRibbonPocketin == pi && !w.ribbon().isEmpty());
	}
	
	private static List<String> expected(String name, int from, int to, int more) {
		List<String> titles = new ArrayList<String>();
		// For example, ("Video", 3, 12, 2) gives "Video 03" through "Video 12" followed by "2 more
		// in the full edition".
		for (int i = from; i <= to; i++) titles.add(String.format("%s %02d", name, i));
		titles.add(more + " more in the full edition");
		return titles;
	}
	
	/** The pressed item's title slides away on the app's own wall-clock animation thread. */
	@Test
	public void ribbonsListTheLiteShareOfTheMediaStoreAndATapPlaysAVideoOrShowsTheDemo() throws Exception {
		// Three tables hold the videos, the audio and the album art; only album art and videos can
		// name a file in _data.
		TestProvider.install("media")
				.table("external/video/media", "title", "date_added", "_data")
				.table("external/audio/media", "title", "album_id", "is_music", "date_added")
				.table("external/audio/albumart", "_data");
		String thumbnail = TestProvider.image("thumbnail.png");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Inserts 32 songs with album_id cycling 0, 1, 2 and date_added equal to i, plus videos
		// only for i from 1 to 12.
		for (int i = 1; i <= 32; i++) {
			ContentValues song = new ContentValues();
			song.put("title", String.format("Song %02d", i));
			song.put("album_id", i % 3);
			song.put("is_music", 1);
			song.put("date_added", i);
			resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
			if (i > 12) continue;
			ContentValues video = new ContentValues();
			video.put("title", String.format("Video %02d", i));
			video.put("date_added", i);
			// Only video 3 gets a thumbnail file, and it is the first item the ribbon lists, so
			// its icon can replace the loading texture.
			if (i == 3) video.put("_data", thumbnail);
			resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
		}
		// Marked as not music; the asserted music titles do not include it.
		ContentValues ringtone = new ContentValues();
		ringtone.put("title", "Ring");
		ringtone.put("is_music", 0);
		ringtone.put("date_added", 40);
		resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtone);
		
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		
		VideosPocketin videos = w.pocketin(VideosPocketin.class);
		openRibbon(w, videos);
		// The ribbon leaves out the first two of the twelve videos and counts them in the last
		// item.
		assertEquals(expected("Video", 3, 12, 2), TestWorld.titles(videos));
		// The placeholder texture is read by reflection, so the test can wait until the first
		// item's icon is something else.
		Texture loading = ReflectionHelpers.getField(videos, "defaultTexture");
		TestWorld.waitFor(() -> videos.getActionItem(0).getIcon() != loading);
		assertNotSame(loading, videos.getActionItem(0).getIcon());
		// Scrolling eleven items away and back, one item per frame, moves the first item out of
		// view and back in; its shown icon must again be the thumbnail and not the placeholder.
		w.scrollRibbon(11);
		w.scrollRibbon(-11);
		TestWorld.waitFor(() -> w.shownItems().get(0).getIcon() != loading);
		assertNotSame(loading, w.shownItems().get(0).getIcon());
		w.tapItem("Video 03");
		Intent play = shadowOf(w.world).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// Video 03 was the third insert, so SQLite gave it _id 3, which the play intent's URI ends
		// with.
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/3", play.getDataString());
		
		// Only a key-down of back is sent before the music pocketin is opened.
		w.world.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MusicPocketin music = w.pocketin(MusicPocketin.class);
		openRibbon(w, music);
		// Of 32 songs, "Song 03" through "Song 32" are listed and two are counted as more; the
		// ringtone is absent.
		assertEquals(expected("Song", 3, 32, 2), TestWorld.titles(music));
		w.tapItem("Song 03");
		// A song tap starts no activity and shows the demo_music alert instead; the test then
		// waits until the pressed item's title is gone.
		assertNull(shadowOf(w.world).getNextStartedActivity());
		assertEquals(w.world.getString(R.string.demo_music), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		w.waitForTitleToGo();
	}
	
	@Test
	public void aRibbonPulledOpenToTheLockBarListsItsItems() throws Exception {
		// This table has no _data column, and only three untitled-date videos are inserted.
		TestProvider.install("media").table("external/video/media", "title", "date_added");
		for (int i = 1; i <= 3; i++) {
			ContentValues video = new ContentValues();
			video.put("title", String.format("Video %02d", i));
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
		}
		TestWorld w = TestWorld.start();
		ShadowDialog.getLatestDialog().dismiss();
		PocketLayerType layer = w.layer(PocketLayerType.class);
		VideosPocketin videos = w.pocketin(VideosPocketin.class);
		w.tap(layer.getInputGrid(), videos.getPocket());
		// A second of looper time passes after the pocket opens, so the next touch is not read as
		// part of a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		
		float[] c = w.centre(videos);
		w.touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		// Moving two pixels past the touch slop makes the press a drag instead of a tap.
		w.touch(MotionEvent.ACTION_MOVE, c[0], c[1] + ViewConfiguration.get(w.world).getScaledTouchSlop() + 2);
		// The lock bar's handler sits on the layer's upper input grid, and its centre is where the
		// drag is released.
		float[] lock = TestWorld.centre(ReflectionHelpers.getField(layer, "upperInputGrid"), ReflectionHelpers.getField(layer, "lockInputHandler"));
		w.touch(MotionEvent.ACTION_MOVE, lock[0], lock[1]);
		w.touch(MotionEvent.ACTION_UP, lock[0], lock[1]);
		TestWorld.waitFor(() -> !videos.isRibbonLoading());
		
		assertTrue(layer.isOpenPocketinLocked());
		// All three videos are listed, with no "more" item.
		assertEquals(Arrays.asList("Video 01", "Video 02", "Video 03"), TestWorld.titles(videos));
	}
	
	/** The media provider, keeping each cursor that it hands out. */
	public static class CursorsProvider extends TestProvider {
		/**
		 * Static, so the test can read the cursors without holding the provider instance; every
		 * query appends to it.
		 */
		static final List<Cursor> cursors = new ArrayList<Cursor>();
		
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(c);
			return c;
		}
	}
	
	@Test
	public void theVideoAndMusicQueriesOfAResumeAreClosedWhileTheirRibbonsAreShut() throws Exception {
		// Installs the recording provider under the media authority, with the video and audio
		// tables only.
		Robolectric.setupContentProvider(CursorsProvider.class, "media").table("external/video/media", "title", "date_added")
				.table("external/audio/media", "title", "album_id", "is_music", "date_added");
		// Pausing and resuming the world makes it query again; the test expects exactly two
		// cursors, one for videos and one for music, with neither ribbon open.
		TestWorld.start().controller.pause().resume();
		// Polls until both cursors exist and are closed; the assertions below then report which
		// condition failed if time ran out.
		TestWorld.waitFor(() -> CursorsProvider.cursors.size() == 2 && CursorsProvider.cursors.stream().allMatch(Cursor::isClosed));
		
		assertEquals(2, CursorsProvider.cursors.size());
		assertTrue(CursorsProvider.cursors.get(0).isClosed());
		assertTrue(CursorsProvider.cursors.get(1).isClosed());
	}
}
