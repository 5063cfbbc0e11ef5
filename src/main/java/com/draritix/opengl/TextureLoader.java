/*
 * Turns Bitmaps, Drawables and image resources into OpenGL textures, padding each image to
 * power-of-two dimensions and recording its real and padded sizes on a Texture. Each public load
 * or unload call takes OpenGLContext.lock. If the caller is the rendering thread and a GL context
 * exists, the work is done at once; otherwise a queue entry is added and a dirty flag set. The
 * rendering thread must then call processLoadQueue and processRemoveQueue to finish the work.
 * Every Texture that holds a GL name, clones included, is kept in mTextures, so a shared name is
 * deleted only when no other holder remains, and cleanup can free every name at once.
 */
package com.draritix.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads textures into VRAM and removes them again. Work requested from a thread
 * other than the rendering thread is queued and done by the rendering thread.
 */

public class TextureLoader {
	/**
	 * Type tags that tell processLoadQueue how to produce the bitmap for a queued load.
	 */
	private static final int TYPE_BITMAP = 1;
	private static final int TYPE_RESOURCEID = 2;
	private static final int TYPE_DRAWABLE = 3;
	
	/**
	 * One deferred load; only the fields for its type are set, and the rest stay null or zero.
	 */
	private static class LoadQueueObject {
		public Bitmap bitmap;
		public Texture texture;
		public boolean needsRecycling;
		public Context context;
		public Bitmap.Config bitmapConfig;
		public int resourceId;
		public Drawable drawable;
		public int type;
		
		/**
		 * The caller's bitmap is uploaded as given; needsRecycling says whether the loader may
		 * recycle it after the upload.
		 */
		public LoadQueueObject(Bitmap bitmap, Texture theTexture, boolean needsRecycling) {
			this.bitmap = bitmap;
			this.texture = theTexture;
			this.needsRecycling = needsRecycling;
			this.type = TYPE_BITMAP;
		}
		
		/**
		 * The bitmap is created later by processLoadQueue, so the loader owns it and always
		 * recycles it.
		 */
		public LoadQueueObject(Drawable drawable, Texture theTexture, Bitmap.Config bitmapConfig) {
			this.drawable = drawable;
			this.texture = theTexture;
			this.needsRecycling = true;
			this.type = TYPE_DRAWABLE;
			this.bitmapConfig = bitmapConfig;
		}
		
		/**
		 * As with drawables, the decoded bitmap belongs to the loader, hence needsRecycling is
		 * true.
		 */
		public LoadQueueObject(Context context, int resourceId, Texture theTexture, Bitmap.Config bitmapConfig) {
			this.context = context;
			this.resourceId = resourceId;
			this.texture = theTexture;
			this.needsRecycling = true;
			this.type = TYPE_RESOURCEID;
			this.bitmapConfig = bitmapConfig;
		}
	}
	
	private static class RemoveQueueObject {
		public Texture texture;
		
		public RemoveQueueObject(Texture texture) {
			this.texture = texture;
		}
	}
	
	/**
	 * Concurrent queues, because other threads add entries while the rendering thread polls them.
	 */
	private static ConcurrentLinkedQueue<LoadQueueObject> loadQueue = 
		new ConcurrentLinkedQueue<LoadQueueObject>();
	private static ConcurrentLinkedQueue<RemoveQueueObject> removeQueue =
		new ConcurrentLinkedQueue<RemoveQueueObject>();
	
	/**
	 * Set to 1 after each add, inside OpenGLContext.lock, and reset just before the queue is
	 * drained, so an add during the drain is polled again. This lets each frame skip polling when
	 * nothing was queued.
	 */
	private static int removeQueueDirty = 0; // To keep the main thread from querying the queue unless need be
	/**
	 * Same scheme as removeQueueDirty, for the load queue.
	 */
	private static int loadQueueDirty = 0; // To keep the main thread from querying the queue unless need be.
	
	/**
	 * Every Texture currently holding a GL name, including clones that share one; removeFromVRAM
	 * and cleanup rely on this list.
	 */
	private static ArrayList<Texture> mTextures = new ArrayList<Texture>(180);
	
	
	/**
	 * Must run on the rendering thread with a current context, since it uses
	 * OpenGLContext.getGL().
	 */
	public static void processRemoveQueue() {
		if (removeQueueDirty != 0) {
			GL10 gl = OpenGLContext.getGL();
			removeQueueDirty = 0;
			
			while (true) {
				RemoveQueueObject objRemoveQueue = removeQueue.poll();
				
				if (objRemoveQueue == null)
					break;
				
				Texture texture = objRemoveQueue.texture;
				
				removeFromVRAM(gl, texture);
			}
		}
	}
	
	/**
	 * Scans all of mTextures: index finds this exact object, and isDuplicate notes any other
	 * object with the same name. For example, if texture A and its clone B both hold name 5,
	 * unloading A keeps name 5 alive for B, and unloading B later deletes it. A loaded texture
	 * that is not in the list is left as it is.
	 */
	private static void removeFromVRAM(GL10 gl, Texture texture) {
		if (!texture.isLoaded())
			return;
		
		boolean isDuplicate = false;
		int index = -1;
		int name = texture.getName();
		int len = mTextures.size();
		for (int i = 0; i < len; i++) {
			Texture tmp = mTextures.get(i);
			if (tmp.getName() == name) {
				if (tmp == texture)
					index = i;
				else
					isDuplicate = true;
			}
		}
		if (index != -1) {
			if (!isDuplicate) {
				int[] textures = new int[1];
				textures[0] = name;
				gl.glDeleteTextures(1, textures, 0);
			}
			
			texture.setLoaded(false);
			texture.setName(0);
			
			mTextures.remove(index);
		}
		
		return;
	}

	
	/**
	 * Runs on the rendering thread. Bitmaps for drawables and resources are made here, so that
	 * memory is used at upload time, not when queued.
	 */
	public static void processLoadQueue() {
		if (loadQueueDirty != 0) {
			GL10 gl = OpenGLContext.getGL();
			// Unpack alignment 1 lets GL read pixel rows of any byte width without row padding.
			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
			loadQueueDirty = 0;
			
			while (true) {
				LoadQueueObject objLoadQueue = loadQueue.poll();
				
				if (objLoadQueue == null)
					break;
				
				Bitmap bitmap = null;
				
				switch(objLoadQueue.type)
				{
				case TYPE_BITMAP:
					// A bitmap recycled after it was queued can no longer be read, so its entry is
					// dropped and the Texture stays unloaded.
					if (!objLoadQueue.bitmap.isRecycled())
						bitmap = objLoadQueue.bitmap;
					else
						continue;
					break;
				case TYPE_DRAWABLE:
					bitmap = getBitmapFromDrawable(objLoadQueue.drawable, objLoadQueue.bitmapConfig);
					if (bitmap == null)
						continue;
					break;
				case TYPE_RESOURCEID:
					// A null Texture is passed so the sizes already set by load are not written
					// again.
					bitmap = getBitmapFromResourceId(objLoadQueue.context, objLoadQueue.resourceId, objLoadQueue.bitmapConfig, null);
					if (bitmap == null) // Avoid loading null bitmaps
						continue;
					break;
				default:
					continue;
				}
				
				loadToVRAM(gl, bitmap, objLoadQueue.needsRecycling, objLoadQueue.texture);
			}
		}
	}
	
	/**
	 * Reloading into a Texture that is already loaded frees its old name first. On any GL error
	 * the Texture is left unloaded and a name already generated is deleted, but the bitmap is
	 * still recycled if this method owns it.
	 */
	private static void loadToVRAM(GL10 gl, Bitmap bitmap, boolean needsRecycling, Texture texture) {
		
		// Removing first avoids leaking the old name and keeps mTextures from holding the same
		// object twice.
		if (texture.isLoaded())
			removeFromVRAM(gl, texture);
		
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		int error = gl.glGetError();
		if (error != 0) {
			Log.e("keeworld", "TextureLoader glGenTextures: " +
					Integer.toHexString(error) + " (" + GLU.gluErrorString(error) + ")");
			if (needsRecycling)
				bitmap.recycle();
			return;
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		error = gl.glGetError();
		if (error != 0) {
			Log.e("keeworld", "TextureLoader glBindTexture: " +
					Integer.toHexString(error) + " (" + GLU.gluErrorString(error) + ")");
			gl.glDeleteTextures(1, textures, 0);
			if (needsRecycling)
				bitmap.recycle();
			return;
		}
		
		// GLUtils.texImage2D copies the pixels into GL, so an owned bitmap can be recycled before
		// the error check; this is why the later error branch does not recycle it.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		if (needsRecycling)
			bitmap.recycle();
		error = gl.glGetError();
		if (error != 0) {
			Log.e("keeworld", "TextureLoader texImage2D: " +
					Integer.toHexString(error) + " (" + GLU.gluErrorString(error) + ")");
			gl.glDeleteTextures(1, textures, 0);
			return;
		}
		
		// Name and loaded flag are set only after all three GL steps succeed.
		texture.setName(textures[0]);
		texture.setLoaded(true);			
		
		mTextures.add(texture);
		
		return;
	}
	
	/**
	 * The copy shares the GL name and is added to mTextures. removeFromVRAM therefore sees a
	 * duplicate and keeps the name until the last holder is removed.
	 */
	public static Texture cloneTexture(Texture texture) {
		if (texture == null)
			return null;
		
		Texture tmp = new Texture();
		tmp.width = texture.width;
		tmp.height = texture.height;
		tmp.fullWidth = texture.fullWidth;
		tmp.fullHeight = texture.fullHeight;
		tmp.name = texture.name;
		tmp.loaded = texture.loaded;
		
		mTextures.add(tmp);
		
		return tmp;
	}
	
	/**
	 * Off the rendering thread this only queues the request; the name is freed at the next
	 * processRemoveQueue.
	 */
	public static void unload(Texture texture) {
		if (texture == null)
			return;
		
		synchronized(OpenGLContext.lock) {
			if (OpenGLContext.hasContext && OpenGLContext.renderingThread == Thread.currentThread()) {
				GL10 gl = OpenGLContext.getGL();
				removeFromVRAM(gl, texture);
			}
			else {
				removeQueue.add(new RemoveQueueObject(texture));
				removeQueueDirty = 1;
			}
		}
	}
	
	/**
	 * Deletes all collected names in one GL call, marks every tracked Texture unloaded and empties
	 * the list. Needs the rendering thread's GL.
	 */
	public static void cleanup() {
		int len = mTextures.size();		
		int count = 0;
		int[] names = new int[len];
		
		for (int i = 0; i < len; i++) {
			Texture texture = mTextures.get(i);
			if (texture.getName() >= 0)
				names[count++] = texture.getName();
			texture.setLoaded(false);
		}
		
		if (count > 0)
			OpenGLContext.getGL().glDeleteTextures(count, names, 0);
		
		mTextures.clear();
	}
	
	public static Texture load(Texture texture, Bitmap origBitmap) {
		// needsRecycling false: the caller keeps ownership of its bitmap.
		return load(texture, origBitmap, false);
	}
	
	public static Texture load(Texture texture, Bitmap origBitmap, boolean needsRecycling) {
		// ARGB_4444 is used only if a padded copy has to be made.
		return load(texture, origBitmap, needsRecycling, Bitmap.Config.ARGB_4444);
	}
	
	/**
	 * Sizes come from Utilities.nextPowerOfTwo(size - 1): for a 100x60 bitmap, 99 gives 128 and 59
	 * gives 64, so a 128x64 copy is made with the image at its top-left. A 256x64 bitmap already
	 * matches and is uploaded directly.
	 */
	public static Texture load(Texture texture, Bitmap origBitmap, boolean needsRecycling, Bitmap.Config bitmapConfig)
	{
		Texture theTexture = null;
		
		if (texture == null)
			theTexture = new Texture();
		else
			theTexture = texture;
			
		// With no bitmap, the Texture is returned unchanged and unloaded.
		if (origBitmap == null)
			return theTexture;
		
		Bitmap bitmap = null;
		int bitmapWidth = origBitmap.getWidth();
		int bitmapHeight = origBitmap.getHeight();
		int fullWidth = Utilities.nextPowerOfTwo(bitmapWidth - 1);
		int fullHeight = Utilities.nextPowerOfTwo(bitmapHeight - 1);
		
		if (bitmapWidth != fullWidth || bitmapHeight != fullHeight) { // Bitmap is not power of two, pad it
			try {
				bitmap = Bitmap.createBitmap(fullWidth, fullHeight, bitmapConfig);
				
			 	Canvas c = new Canvas(bitmap);
			 	c.drawBitmap(origBitmap, 0.0f, 0.0f, null);
			 	
			 	if (needsRecycling)
			 		origBitmap.recycle();
			 	
			 	// The padded copy is made here, so the loader owns it and must recycle it after
			 	// upload.
			 	needsRecycling = true;
			} catch (OutOfMemoryError e) {
				Log.e("keeworld", "Ran out of memory while trying to load texture.", e);
				// On running out of memory the Texture gets no sizes, and the caller's bitmap is
				// not recycled.
				return theTexture;
			}
		}
		else
			bitmap = origBitmap;
		
		// Sizes are set before uploading or queuing, so the caller can read them at once even when
		// the upload is deferred.
		theTexture.setWidth(bitmapWidth);
		theTexture.setHeight(bitmapHeight);
		theTexture.setFullWidth(fullWidth);
		theTexture.setFullHeight(fullHeight);
		
		synchronized(OpenGLContext.lock) {
			if (OpenGLContext.hasContext && OpenGLContext.renderingThread == Thread.currentThread()) {
				loadToVRAM(OpenGLContext.getGL(), bitmap, needsRecycling, theTexture);
			}
			else {	
				loadQueue.add(new LoadQueueObject(bitmap, theTexture, needsRecycling));
				loadQueueDirty = 1;
			}
		}
		
		return theTexture;
	}
	
	public static Texture load(Texture texture, Drawable drawable) {
		return load(texture, drawable, Bitmap.Config.ARGB_4444);
	}
	
	/**
	 * Draws the drawable at its intrinsic size into the top-left of a power-of-two bitmap; returns
	 * null when out of memory.
	 */
	private static Bitmap getBitmapFromDrawable(Drawable drawable, Bitmap.Config bitmapConfig) {
		Bitmap bitmap = null;
		
		try {
			int bitmapWidth = drawable.getIntrinsicWidth();
			int bitmapHeight = drawable.getIntrinsicHeight();
			int fullWidth = Utilities.nextPowerOfTwo(bitmapWidth - 1);
			int fullHeight = Utilities.nextPowerOfTwo(bitmapHeight - 1);
			bitmap = Bitmap.createBitmap(fullWidth, fullHeight, bitmapConfig);
			Canvas c = new Canvas(bitmap);
			drawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
			drawable.draw(c);
		}
		catch (OutOfMemoryError e) {
			Log.e("keeworld", "Failed to decode bitmap. Out of memory", e);
			// OpenGLContext is notified of the low-memory condition before null is returned.
			OpenGLContext.dispatchOnLowRAMEvent();
			return null;
		}
		
		return bitmap;
	}
	
	public static Texture load(Texture texture, Drawable drawable, Bitmap.Config bitmapConfig) {		
		Texture theTexture = null;
		
		if (texture == null)
			theTexture = new Texture();
		else
			theTexture = texture;
			
		synchronized(OpenGLContext.lock) {
			if (OpenGLContext.hasContext && OpenGLContext.renderingThread == Thread.currentThread()) {
				Bitmap bitmap = getBitmapFromDrawable(drawable, bitmapConfig);
				// Out of memory leaves no bitmap and the Texture unloaded, as in the queue.
				if (bitmap == null)
					return theTexture;
				// Width and height come from the drawable, while the full sizes come from the
				// bitmap that was actually made.
				int bitmapWidth = drawable.getIntrinsicWidth();
				int bitmapHeight = drawable.getIntrinsicHeight();
				
				theTexture.width = bitmapWidth;
				theTexture.height = bitmapHeight;
				
				theTexture.fullWidth = bitmap.getWidth();
				theTexture.fullHeight = bitmap.getHeight();
				
				loadToVRAM(OpenGLContext.getGL(), bitmap, true, theTexture);
			}
			else {
				// Same size calculation as getBitmapFromDrawable, so the Texture has its
				// dimensions before the queued render happens.
				int bitmapWidth = drawable.getIntrinsicWidth();
				int bitmapHeight = drawable.getIntrinsicHeight();
				int fullWidth = Utilities.nextPowerOfTwo(bitmapWidth - 1);
				int fullHeight = Utilities.nextPowerOfTwo(bitmapHeight - 1);
				
				theTexture.width = bitmapWidth;
				theTexture.height = bitmapHeight;
				
				theTexture.fullWidth = fullWidth;
				theTexture.fullHeight = fullHeight;
							
				loadQueue.add(new LoadQueueObject(drawable, theTexture, bitmapConfig));
				loadQueueDirty = 1;
			}
		}
		
		return theTexture;
	}
	
	public static Texture load(Texture texture, Context context, int resourceId) {
		return load(texture, context, resourceId, Bitmap.Config.ARGB_4444);
	}
	
	/**
	 * Decodes the resource and pads it to power-of-two sizes like the other paths. When t is not
	 * null, it receives the decoded sizes. Returns null if decoding fails or returns nothing.
	 */
	private static Bitmap getBitmapFromResourceId(Context context, int resourceId, Bitmap.Config bitmapConfig, Texture t) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = bitmapConfig;
		// Dithering lessens colour banding when decoding into 4 bits per channel.
		if (bitmapConfig == Bitmap.Config.ARGB_4444)
			opt.inDither = true;
		
		Bitmap origBitmap = null;
		
		try {
			origBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, opt);
		}
		catch (OutOfMemoryError e) {
			Log.e("keeworld", "Failed to decode bitmap. Out of memory", e);
			OpenGLContext.dispatchOnLowRAMEvent();
			try {
				origBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, opt);
			}
			catch (OutOfMemoryError e2) {
				Log.e("keeworld", "Failed to decode bitmap. Out of memory. Double whammy. What to do?", e);
				return null;
			}
		}
		catch (Exception e) {
			Log.e("keeworld", "Failed to decode bitmap.", e);
			return null;
		}
		
		Bitmap bitmap = null;
		if (origBitmap != null) {
			int w = origBitmap.getWidth();
			int h = origBitmap.getHeight();
			int fullWidth = Utilities.nextPowerOfTwo(w - 1);
			int fullHeight = Utilities.nextPowerOfTwo(h - 1);
			
			if (t != null) {
				t.width = w;
				t.height = h;
				t.fullWidth = fullWidth;
				t.fullHeight = fullHeight;
			}

			if (w != fullWidth || h != fullHeight) {
				bitmap = Bitmap.createBitmap(fullWidth, fullHeight, bitmapConfig);
				Canvas c = new Canvas(bitmap);
				c.drawBitmap(origBitmap, 0.0f, 0.0f, null);
				// The unpadded decode is local to this method, so it is always recycled once
				// copied.
				origBitmap.recycle();
			}
			else
				bitmap = origBitmap;
		}
		
		return bitmap;
	}
	
	public static Texture load(Texture texture, Context context, int resourceId, Bitmap.Config bitmapConfig) 
	{		
		Texture theTexture = null;
		
		if (texture == null)
			theTexture = new Texture();
		else
			theTexture = texture;
			
		synchronized(OpenGLContext.lock) {
			if (OpenGLContext.hasContext && OpenGLContext.renderingThread == Thread.currentThread()) {
				Bitmap bitmap = getBitmapFromResourceId(context, resourceId, bitmapConfig, theTexture);
				// If decoding fails, the Texture keeps the sizes set by getBitmapFromResourceId
				// only if they were reached, and stays unloaded.
				if (bitmap != null)
					loadToVRAM(OpenGLContext.getGL(), bitmap, true, theTexture);
			}
			else {	
				// inJustDecodeBounds reads only the image size, without pixels, so the Texture
				// gets its sizes now; the full decode waits for the queue.
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				opt.inPreferredConfig = bitmapConfig;
				BitmapFactory.decodeResource(context.getResources(), resourceId, opt);
				
				int bitmapWidth = opt.outWidth;
				int bitmapHeight = opt.outHeight;
				int fullWidth = Utilities.nextPowerOfTwo(bitmapWidth - 1);
				int fullHeight = Utilities.nextPowerOfTwo(bitmapHeight - 1);
				theTexture.width = bitmapWidth;
				theTexture.height = bitmapHeight;
				theTexture.fullWidth = fullWidth;
				theTexture.fullHeight = fullHeight;
				
				loadQueue.add(new LoadQueueObject(context, resourceId, theTexture, bitmapConfig));
				loadQueueDirty = 1;
				
			}
		}
		
		return theTexture;
	}
	
	/**
	 * Renders the drawable at its intrinsic size and returns a copy scaled to the given size,
	 * or null when out of memory.
	 */
	public static Bitmap createScaledBitmap(Drawable drawable, int width, int height, boolean filter) {
		Bitmap scaledBitmap = null;
		
		try {
			// The intermediate bitmap is always ARGB_8888 at intrinsic size, whatever size is
			// asked for.
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), 
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawable.draw(c);

			// On out-of-memory, scaledBitmap stays null, which is the null result.
			scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, filter);
		}
		catch (OutOfMemoryError e) {
			Log.e("keeworld", "Failed to create scaled bitmap. Out of memory", e);
			OpenGLContext.dispatchOnLowRAMEvent();
		}
		
		return scaledBitmap;
	}
}
