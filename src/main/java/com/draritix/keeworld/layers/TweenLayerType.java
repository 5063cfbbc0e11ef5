package com.draritix.keeworld.layers;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;

import com.draritix.keeworld.KeeworldApplication;
import com.draritix.keeworld.ThemeManager;
import com.draritix.keeworld.WorldActivity;
import com.draritix.keeworld.pocket.Pocket;
import com.draritix.keeworld.pocket.PocketItem;
import com.draritix.opengl.Plane;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import javax.microedition.khronos.opengles.GL10;

public class TweenLayerType extends LayerType {
	/*****************************
	 ** LayerType Section
	 *****************************/
	public static final String NAME = "TweenLayerType:";
	public static final String DESC = "Shows tween animation.";

	private Plane plane;

	private Texture texTemp = null;

	private int displayWidth;
	private int displayHeight;

	/*
	 * this refs' to pocket layer type main data
	 */
	public Pocket pocket;
	public PocketLayerType plt;
	public PocketItem pocketItem;

	/*
	 * this refs' to keeffect info from XML theme
	 */
	private ThemeManager.ThemeAction.Action action;
	private ThemeManager.ThemeAction themeAction;

	// this controls whether the layer can be interrupted
	// on touch event
	public boolean interruptionEnabled = true;
	
	public boolean areEventsCaptured = true;
	
	public boolean isLoop = false;
	
	// flag whether plane dimension and position are already set
	private boolean isTextureDimAndPosSet = false;
	
	// flags to interrupt animation; set on the UI thread and read by the drawing thread
	volatile boolean interrupt = false;

	public TweenLayerType(WorldActivity world, KeeworldApplication app,
			Pocket p, PocketItem pocketItem, ThemeManager.ThemeAction.Action action) {
		super(world, app);

		// themeManager must be set here, before getThemeAction, as the frame list and sound come
		// from it.
		this.themeManager = app.getThemeManager();

		this.plane = new Plane();

		this.pocket = p;
		
		if (p != null)
			this.plt = this.pocket.getLayer();

		this.pocketItem = pocketItem;
		this.action = action;
		this.themeAction = themeManager
				.getThemeAction(this.pocketItem.getItemName(), action, null);

		Display display = world.getWindowManager().getDefaultDisplay();
		this.displayHeight = display.getHeight();
		this.displayWidth = display.getWidth();

		// Shows the first frame immediately so the layer has a texture before the animation
		// starts.
		if (this.hasFrames()) {
			loadTexture(this.themeAction.frames.get(0));
		}
	}

	/**
	 * More than one frame counts as an animation; a single frame is only a still.
	 */
	private boolean hasAnimation() {
		return this.themeAction.frames != null
				&& this.themeAction.frames.size() > 1;
	}

	private boolean hasFrames() {
		return (this.themeAction.frames != null && this.themeAction.frames
				.size() > 0);
	}

	/**
	 * The new texture is attached before the previous one is unloaded, so the plane never points
	 * at a released texture.
	 */
	public void loadTexture(int frameId) {
		Texture t = TextureLoader.load(null, mApp.getThemeManager()
				.tryGetDrawable(frameId), Bitmap.Config.ARGB_8888);

		this.plane.setTexture(t);

		this.setPlaneDimAndPos(t);

		// release previous texture
		if (this.texTemp != null) {
			TextureLoader.unload(this.texTemp);
		}

		this.texTemp = t;
	}

	/**
	 * Set plane dimension and position according to location preference
	 * 
	 * @param texture
	 */
	private void setPlaneDimAndPos(Texture texture) {
		// Size and position are fixed from the first non-null texture only; later frames keep that
		// placement even if their size differs.
		if (texture != null && (!this.isTextureDimAndPosSet)) {

			float posX = 0.0f;
			float posY = 0.0f;
			int tHeight = texture.getHeight();
			int tWidth = texture.getWidth();

			int location = -1;

			if (this.pocket != null) { // pocket layer
				location = this.pocket.getLocation();
			}

			// The top-left pocket places the texture at the top-left, the top-right pocket at the
			// top-right, anything else including no pocket at the origin.
			switch (location) {
			case Pocket.LOCATION_TOPLEFT:
				posY = this.displayHeight - tHeight;
				break;
			case Pocket.LOCATION_TOPRIGHT:
				posX = this.displayWidth - tWidth;
				posY = this.displayHeight - tHeight;
				break;
			default:
				break;
			}
			this.plane.setDimensions(tWidth, tHeight);
			this.plane.setPosition(posX, posY, 0);

			this.isTextureDimAndPosSet = true;
		}
	}

	/* **** LayerType Section ***** */

	@Override
	public String getName() {
		return NAME + this.pocketItem.getItemName();
	}

	@Override
	public String getDescription() {

		return DESC;
	}

	@Override
	public int getRenderType() {

		return LayerType.RENDERTYPE_GL;
	}

	@Override
	public void drawGL(GL10 gl) {
		this.drawFrame();
	}

	private void drawFrame() {
		this.plane.draw();
	}

	public void playSoundEffect() {
		Thread t = new Thread(){
			@Override
			public void run() {
				// Plays the sound only when a positive sound id is set and a keeffect manager
				// exists.
				if (TweenLayerType.this.themeAction.resSoundId > 0) {
					if (TweenLayerType.this.themeManager.getKeeffectManager() != null)
						TweenLayerType.this.themeManager.getKeeffectManager().play(
								TweenLayerType.this.themeAction.resSoundId, false);
				}
			}
		};

		this.world.postRunnable(t);
	}

	public void runAnimation() {
		playSoundEffect();

		// With no frames there is nothing to show, so the layer removes itself straight away.
		if (!this.hasFrames()) {
			removeLayer();
		} else {
		  this.loadTexture(themeAction.frames.get(0));
			
			Thread t = new Thread(doDraw);
			t.start();
  	}
	}

  /**
   * Runs off the UI thread, loading one frame per frameTime wait and removing the layer once the
   * frames end or an interrupt breaks the loop.
   */
  private Runnable doDraw = new Runnable() {
  	public void run() {

      do {
        for (Integer frameId : themeAction.frames) {
      		// stop when the animation was interrupted
      		if (interrupt) {
      			// Leaves the current pass, and the loop test below ends a looping animation too.
      			break;
      		}
  
      		loadTexture(frameId);
      	  
      		try {
  				mApp.getWorld().requestRender();
  				
  				try {
  					synchronized(this) {
  			    		wait(themeAction.frameTime);
  			    	}
  		    	} catch (InterruptedException e) {
  		    		// ignore exception
  		    	}	
  			} catch (Exception ex) {
  				Log.e("test", "ERR: " + ex.getMessage());
  			}
  		}
      } while (isLoop && !interrupt);

  		removeLayer();
    }
  };

	private void removeLayer() {

		// Holds the layer list lock so deletion, pocket update and texture unload happen together
		// against other users of mApp.layers.
		synchronized (mApp.layers) {
			mApp.deleteLayer(this.layer);

			this.pocketItem.updatePocketItem();

			TextureLoader.unload(this.texTemp);
		}

		this.world.requestRender();
	}

	@Override
	public boolean captureEvents() {

		return this.areEventsCaptured;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// tell the thread it should quit
		if (this.interruptionEnabled && ThemeManager.ThemeAction.interruptAnim) {
			// Only sets a flag; the drawing thread checks it before each frame.
			this.interrupt = true;
		}

		// Always consumes the touch, even when no interrupt was set.
		return true;
	}
}
