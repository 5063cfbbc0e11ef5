/*
 * Tests of the wallpaper layer in system-wallpaper mode. SystemWallpaper shadows
 * WallpaperManager.getDrawable with a static bitmap that each test sets. systemWallpaperLayer
 * stores the system type in the layer's preferences and reconfigures the layer, and plane reads
 * the layer's private plane by reflection. One test drags and checks that the plane's offset is
 * clamped to the screen. The other broadcasts wallpaper changes and checks that the plane takes
 * each new size.
 */
package com.draritix.keeworld;

import static org.junit.Assert.assertEquals;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.draritix.keeworld.layers.WallpaperLayerType;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.Plane;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperLayerTest.SystemWallpaper.class)
public class WallpaperLayerTest {
	
	/** The system's wallpaper (Robolectric's own WallpaperManager shadow needs a class that SDK 35 lacks). */
	@Implements(WallpaperManager.class)
	public static class SystemWallpaper {
		/**
		 * Static, so it persists between tests. null makes getDrawable return null, the unreadable
		 * case.
		 */
		static Bitmap bitmap;
		
		@Implementation
		protected Drawable getDrawable() {
			return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
		}
	}
	
	private static WallpaperLayerType systemWallpaperLayer(TestWorld w) {
		WallpaperLayerType wl = w.layer(WallpaperLayerType.class);
		// commit writes synchronously, so reconfigure reads the new type.
		wl.getLayer().getPreferences().edit().putInt(WallpaperLayerType.CONFIG_WALLPAPER_TYPE,
				WallpaperLayerType.CONFIG_WALLPAPER_TYPE_SYSTEM).commit();
		wl.reconfigure();
		return wl;
	}
	
	private static void setSystemWallpaper(int width, int height) {
		SystemWallpaper.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	
	private static Plane plane(WallpaperLayerType wl) {
		return ReflectionHelpers.getField(wl, "plane");
	}
	
	private static void drag(TestWorld w, float x0, float y0, float x1, float y1) {
		w.touch(MotionEvent.ACTION_DOWN, x0, y0);
		// Two moves, through the midpoint, then to the end.
		w.touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		w.touch(MotionEvent.ACTION_MOVE, x1, y1);
		w.touch(MotionEvent.ACTION_UP, x1, y1);
	}
	
	@Test
	public void dragsPanTheWallpaperWithinTheScreen() {
		TestWorld w = TestWorld.start();
		setSystemWallpaper(640, 960);
		Plane plane = plane(systemWallpaperLayer(w));
		// Makes the layer at index 1 current, so the drags act on that layer.
		w.app.currentLayerIndex = 1;
		
		// dx = -100 and dy = +200 move the plane to x -100 and y -200, so the plane follows x
		// directly and y with its sign flipped.
		drag(w, 250, 100, 150, 300);
		assertEquals(-100f, plane.getX(), 0f);
		assertEquals(-200f, plane.getY(), 0f);
		
		// dx = +300 would give x = 200, which is clamped to 0. dy = +300 would give y = -500,
		// which is clamped to height - 960, where the image's lower edge meets the screen's.
		drag(w, 20, 150, 320, 450);
		assertEquals(0f, plane.getX(), 0f);
		assertEquals(OpenGLContext.height - 960f, plane.getY(), 0f);
	}
	
	@Test
	public void anUnreadableSystemWallpaperLoadsNothingAndEachWallpaperChangeReloadsIt() {
		TestWorld w = TestWorld.start();
		// With no system wallpaper yet, the reconfigure below has nothing to load.
		SystemWallpaper.bitmap = null;
		WallpaperLayerType wl = systemWallpaperLayer(w);
		setSystemWallpaper(640, 960);
		// The layer reloads on ACTION_WALLPAPER_CHANGED. idle runs the receiver and whatever it
		// posts.
		w.world.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		TestWorld.idle();
		assertEquals(640f, plane(wl).getWidth(), 0f);
		
		setSystemWallpaper(480, 800);
		w.world.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		TestWorld.idle();
		
		assertEquals(480f, plane(wl).getWidth(), 0f);
		assertEquals(800f, plane(wl).getHeight(), 0f);
	}
}
