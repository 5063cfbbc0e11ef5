/*
 * Draws a wallpaper as a textured GL Plane that the user can drag within the screen. An int
 * preference chooses the image source: the theme, the system wallpaper or a per-layer file.
 * loadWallpaper replaces the texture and sizes the plane to it. The first onSizeChange stores the
 * size, loads the image and registers for wallpaper-change broadcasts; later size changes only
 * reset the drag. reconfigure, reloadGL and receiveIntent reload the texture, receiveIntent only
 * for the system source, and onUnload unregisters and frees it.
 */
package com.draritix.keeworld.layers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.draritix.keeworldlstar.R;
import com.draritix.CompatUtils6;
import com.draritix.CompatUtilsCurrent;
import com.draritix.keeworld.IntentReceivedCallback;
import com.draritix.keeworld.KeeworldApplication;
import com.draritix.keeworld.WorldActivity;
import com.draritix.opengl.Plane;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class WallpaperLayerType extends LayerType implements IntentReceivedCallback {
	
	/*
	 * Generic Configuration
	 */
	
	public static final String CONFIG_WALLPAPER_TYPE = "com.draritix.keeworld.WallpaperLayerType";
	/**
	 * Values stored under CONFIG_WALLPAPER_TYPE in the layer's preferences.
	 */
	public static final int CONFIG_WALLPAPER_TYPE_THEME = 1;
	public static final int CONFIG_WALLPAPER_TYPE_SYSTEM = 2;
	public static final int CONFIG_WALLPAPER_TYPE_IMAGE = 3;
	
	/**
	 * Set by the first onSizeChange; until then reconfigure only records the type and leaves
	 * loading to onSizeChange.
	 */
	private boolean initialized = false;
	private int wallpaperType = CONFIG_WALLPAPER_TYPE_THEME;
	/**
	 * Registered in the first onSizeChange and unregistered in onUnload with this same instance.
	 */
	IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
	
	private float height;
	private float width;
	private Plane plane;
	private Texture texture = null;
	
	/*
	 * Input Variables
	 */
	
	private float prevX = 0;
	/**
	 * Drag state: prevX/prevY hold the last touch point, x/y the summed finger movement, and
	 * offsetX/offsetY the grab point inside the plane.
	 */
	private float prevY = 0;
	private float offsetX = 0;
	private float offsetY = 0;
	private float y = 0;
	private float x = 0;

	public WallpaperLayerType() {
		
		super();
		plane = new Plane();
	}

	public WallpaperLayerType(WorldActivity world, KeeworldApplication app) {
		
		super(world, app);
		plane = new Plane();
	}
	
	public void reconfigure() {

		// Defaults to the theme wallpaper when nothing is stored.
		wallpaperType = layer.getPreferences().getInt(CONFIG_WALLPAPER_TYPE, CONFIG_WALLPAPER_TYPE_THEME);
		
		// do this only if not inital call
		if (initialized)
			loadWallpaper();
		
	}
	
	public void onSizeChange(int width, int height) {
		float fWidth = (float)width;
		float fHeight = (float)height;
		
		if (initialized) {

			// A real resize clears all drag state and puts the plane back at 0,0.
			if ((this.width != fWidth) || (this.height != fHeight)) {
				this.height = fHeight;
				this.width = fWidth;
				y = 0;
				x = 0;
				prevX = 0;
				prevY = 0;
				offsetX = 0;
				offsetY = 0;
				plane.setPosition(0, 0, 0);
			}
		} else {
			
			this.height = fHeight;
			this.width = fWidth;
			
			// Loads before registering, so the first broadcast finds a stored type.
			loadWallpaper();
			mApp.registerIntentReceiver(filter, this);
			
			initialized = true;
		}
		
	}
	
	private void loadWallpaper() {
		
		// Frees the old texture before any source is tried.
		TextureLoader.unload(texture);
		
		switch (wallpaperType) {
		case CONFIG_WALLPAPER_TYPE_THEME:

			try {
				// On out of memory it logs and returns, so the plane's size and texture are left
				// unchanged.
				texture = TextureLoader.load(texture, this.themeManager.getDrawable("wallpaper", R.drawable.wallpaper), Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError e) {
				Log.e("keeworld", "Ran out of memory while loading image layer theme image.", e);
				return;
			}
			break;
		case CONFIG_WALLPAPER_TYPE_SYSTEM:
		  // Picks the helper by API level; below ECLAIR_MR1 it uses CompatUtils6.
		  Drawable systemWallpaper = Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1 ? 
		      CompatUtils6.WallpaperManager.getDrawable(this.world) :
		      CompatUtilsCurrent.WallpaperManager.getDrawable(this.world);
		  // A system wallpaper that cannot be read loads nothing, as a missing image file does.
		  if (systemWallpaper == null) {
		    return;
		  }
		  texture = TextureLoader.load(texture, systemWallpaper, Bitmap.Config.ARGB_4444);
			break;
		case CONFIG_WALLPAPER_TYPE_IMAGE:
			
			InputStream is = null;
			
			// The file name is per layer, e.g. layer 7 reads "image7"; uninstall deletes the same
			// name.
			try {
				
				is = mApp.openFileInput("image" + layer.getId());
				
				texture = TextureLoader.load(texture, BitmapFactory.decodeStream(is), true, Bitmap.Config.RGB_565);
				
			} catch (FileNotFoundException e) {
				Log.e("keeworld", "Could not find image file for layer.", e);
				return;
			} catch (OutOfMemoryError e) {
				Log.e("keeworld", "Ran out of memory while loading image layer image.", e);
				TextureLoader.unload(texture);
				return;
			} finally {
				try {
					is.close();
				} catch (Exception e) {
					// ignore
				}
			}
			
			break;
		default:
			break;
		}

		// Throws if texture is null.
		plane.setDimensions(texture.getWidth(), texture.getHeight());
		plane.setTexture(texture);
	}
	
	/**
	 * Draws nothing until a texture has loaded.
	 */
	public void drawGL(GL10 gl) {

		if (texture != null)
			plane.draw();
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			// Stores where in the plane the finger landed; screen y is flipped with height - y to
			// match the plane's y-up axis.
			offsetX = event.getX() - plane.getX();
			offsetY = height - event.getY() - plane.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float ex = event.getX();
			float ey = event.getY();
			// Adds the movement since the previous MOVE to x and y.
			x += ex - prevX;
			y += ey - prevY;
			
			prevX = ex;
			prevY = ey;
			
			// Target position is the summed movement minus the grab offset, with y flipped.
			float newX = x - offsetX;
			float newY = height - y - offsetY;
			
			float planeWidth = plane.getWidth();
			float planeHeight = plane.getHeight();
			
			// A plane wider than the screen must cover both edges: width 480 and plane 800 keep
			// newX in -320..0. A narrower plane stays fully on screen: plane 300 keeps newX in
			// 0..180.
			if (planeWidth > width) {
				if (newX > 0)
					newX = 0;
				else if (newX + planeWidth < width)
					newX = width - planeWidth;
			} else {
				if (newX < 0)
					newX = 0;
				else if (newX + planeWidth > width)
					newX = width - planeWidth;
			}

			// Same clamping on the vertical axis.
			if (planeHeight > height) {
				if (newY > 0)
					newY = 0;
				else if (newY + planeHeight < height)
					newY = height - planeHeight;
			} else {
				if (newY < 0)
					newY = 0;
				else if (newY + planeHeight > height)
					newY = height - planeHeight;
			}

			plane.setPosition(newX, newY, 0);
			this.world.requestRender();
			break;
		}
		
		// Returns false even after it has moved the plane.
		return false;
	}
	
	public boolean captureEvents() {

		return true;
	}
	
	public String getDescription() {
		
		return world.getString(R.string.wallpaperlayertype_description);
	}

	public String getName() {
		
		return world.getString(R.string.wallpaperlayertype_name);
	}

	public int getRenderType() {
		return RENDERTYPE_GL;
	}

	/**
	 * Only changes the summed drag y; the plane moves on the next MOVE.
	 */
	public void setY(float y) {
		this.y = y;
	}
	
	public float getY() {
		return y;
	}
	
	/**
	 * Rebuilds the texture by running the full load again.
	 */
	public void reloadGL() {

		loadWallpaper();
	}
	
	public Intent getConfigureIntent() {
		
		return new Intent(world, WallpaperLayerTypeConfigActivity.class);
	}
	
	/**
	 * Pairs with the registration made in the first onSizeChange.
	 */
	public void onUnload() {
		
		mApp.unregisterIntentReceiver(filter, this);
		TextureLoader.unload(texture);
	}

	public void receiveIntent(Context context, Intent intent, IntentFilter filter) {
		
		// Only the system source follows the broadcast; theme and file images ignore it.
		if (wallpaperType == CONFIG_WALLPAPER_TYPE_SYSTEM) {

			loadWallpaper();
			world.requestRender();
		}
	}
	
	public void uninstall() {
		
		// Deletes the per-layer file read by the image source.
		mApp.deleteFile("image" + layer.getId());
	}
}
