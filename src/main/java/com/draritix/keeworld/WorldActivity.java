/*
 * Hosts an OpenGL scene of stacked layers and routes the device's input and lifecycle events to
 * them. Rendering runs on the surface view's thread through the renderer. That renderer publishes
 * the GL handle in the static OpenGLContext only while a callback runs, and drains the
 * TextureLoader queues around each step. Size changes and GL resets are handed back to the main
 * thread through handler, and rendererState (OFF, RESIZING, ON or DEAD) decides whether frames are
 * drawn. Touch, key and trackball events go to the layers from the current index downward, and a
 * double tap followed by a vertical drag switches the current layer.
 */
package com.draritix.keeworld;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLU;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draritix.keeworldlstar.R;
import com.draritix.CompatUtilsCurrent;
import com.draritix.keeworld.layers.Layer;
import com.draritix.keeworld.layers.LayerType;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.TextureLoader;
import com.draritix.view.GLException;
import com.draritix.view.GLSurfaceView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The layer list and the current index live in KeeworldApplication. This activity registers itself
 * there in onCreate and reads mApp.layers and mApp.currentLayerIndex throughout.
 */
public class WorldActivity extends Activity {

	// dialogs
	private static final int DIALOG_ABOUT = 1;
	private static final int DIALOG_DEMO = 2;
	private static final int DIALOG_CRITICAL_ERROR = 3;
	private static final int DIALOG_USR_MSG = 5;

	// menus
	private static final int MENU_ABOUT = 0;
	private static final int MENU_HELP = 1;
	private static final int MENU_KEEWORLDSETTINGS = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_NOTIFICATIONS = 4;
	private static final int MENU_SETTINGS = 5;

	// internal render mode
	private static final short RENDER_STATE_OFF = 1;
	private static final short RENDER_STATE_RESIZING = 2;
	private static final short RENDER_STATE_ON = 3;
	private static final short RENDER_STATE_DEAD = 4;

	// internal vars
	private Context context;

	private KeeworldApplication mApp;

	/** how much longer in pix do we wait until we switch layers */
	private static final int LAYER_CHANGE_DISTANCE = 100;
	/** our gl surface view */
	private WorldGLSurfaceView surfaceView;
	/** true if we're in layer move mode */
	private boolean inLayerMoveMode = false;
	/** last time of single tap */
	private long lastTapTime = 0;
	/** last x of single tap */
	private float lastTapX = 0;
	/** last y of single tap */
	private float lastTapY = 0;
	/** last y for layer change calculations */
	private float lastLayerChangeY = 0;
	/** output between -1 and 1 for our layer change */
	private float layerChangePercentage = 0;
	/** our X position of the eye */
	private float eyeX = 0;
	/**
	 * Eye coordinates are set in onSurfaceChanged to half the width and half the height. For a
	 * 480x800 surface that puts the eye at (240, 400, 400).
	 */
	private float eyeY = 0;
	private float eyeZ = 0;

	/**
	 * While true, onPause and onResume leave the surface view running. onActivityResult sets it
	 * back to false.
	 */
	public boolean waitingForShortResult = false;

	/**
	 * Filled by showDemoMessage and applied to the demo dialog in onPrepareDialog, because that
	 * dialog is built once with an empty message.
	 */
	private CharSequence currentDemoDialogText;
	/**
	 * Layer types added while the renderer was not ON, which still wait for their first
	 * onSizeChange call.
	 */
	private ArrayList<LayerType> newLayerTypes = new ArrayList<LayerType>(0);
	
	/**
	 * Read from the "showwallpaper" preference in onCreate, and used again by resetGL to rebuild
	 * the view the same way.
	 */
	public boolean isWallpaperEnabled;
	/**
	 * Only set on SDK levels from ECLAIR_MR1 upward. It makes handleWorldTouchEvent forward taps
	 * to the wallpaper.
	 */
	public boolean isLiveWallpaperEnabled = false;

	// message handlers
	private static final int MESSAGE_RESETGL = 1;
	private static final int MESSAGE_SIZECHANGE = 2;
	private static final int MESSAGE_CRITICAL_ERROR = 3;

	private static final String MESSAGE_HANDLER_ID_KEY = "com.draritix.keeworld.WorldActivity.handlerId";

	/**
	 * Set by forceGLReset before the reset message is posted, and cleared after resetGL runs.
	 * While it is true, all three renderer callbacks do nothing.
	 */
	private boolean resettingGL = false;
	/**
	 * This handler is created with the activity, so its messages and posted runnables run on the
	 * main thread and not on the GL thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_CRITICAL_ERROR:
					// Replacing the content with an empty view detaches the GL surface. Nulling
					// surfaceView then stops requestRender and the other calls from reaching it.
					setContentView(new View(context));
					surfaceView = null;
					showDialog(DIALOG_CRITICAL_ERROR);
					break;
				case MESSAGE_RESETGL:
					// Setting OFF before rebuilding means requestRender ignores calls until the
					// new surface reports its size.
					rendererState = RENDER_STATE_OFF;
					resetGL();
					resettingGL = false;
					break;
				case MESSAGE_SIZECHANGE:
					// Width and height come as a two-element Integer array built in
					// onSurfaceChanged.
					Integer[] size = (Integer[])msg.obj;
					int w = size[0];
					int h = size[1];
					for (Layer l : mApp.layers) {
						l.getType().onSizeChange(w,h);
					}
					// The state turns ON only after every layer has its size. Frames requested
					// before that are skipped by onDrawFrame.
					rendererState = RENDER_STATE_ON;
					requestRender();
					break;
			}
		}
	};
	/**
	 * Written on both the GL thread and the main thread. onDrawFrame draws only when it is ON.
	 */
	private short rendererState = RENDER_STATE_OFF;
	private GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer() {
		// Last surface size from onSurfaceChanged, passed to drawWorld for the projection aspect
		// and look-at centre.
		private float width,height;
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			Log.d("keeworld","onSurfaceCreated");
			rendererState = RENDER_STATE_OFF;
			if (!resettingGL) {


				// The GL handle is exposed only for the length of the callback, and cleared again
				// at its end.
				OpenGLContext.renderingThread = Thread.currentThread();
				OpenGLContext.hasContext = true;
				OpenGLContext.gl = gl;


				try {
					// This call acts as a probe. If it throws GLException, the context is marked
					// DEAD, and the other callbacks skip all work from then on.
					gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
				}
				catch (GLException e) {
					// oops, our gl died
					Log.e("keeworld","Dead OpenGL.");
					OpenGLContext.hasContext = false;
					OpenGLContext.gl = null;
					rendererState = RENDER_STATE_DEAD;
					return;
				}
				rendererState = RENDER_STATE_OFF;


				TextureLoader.processRemoveQueue();
				TextureLoader.processLoadQueue();

				// surfaceRecreate is false only for the first surface after onCreate, so that
				// surface just sets the flag. Every later creation, including the ones after
				// resetGL, reloads the GL resources of all layers.
				if (surfaceRecreate) {
					reloadGL();
				}
				else {
					surfaceRecreate=true;
				}

				TextureLoader.processRemoveQueue();
				TextureLoader.processLoadQueue();


				// release reference to egl context
				OpenGLContext.hasContext = false;
				OpenGLContext.gl = null;
			}
		}
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.d("keeworld","onSurfaceChanged");
			if (!resettingGL && rendererState != RENDER_STATE_DEAD) {
				// RESIZING lets requestRender go through, but onDrawFrame still draws nothing
				// until the main thread has processed the size message.
				rendererState = RENDER_STATE_RESIZING;
				OpenGLContext.hasContext = true;
				OpenGLContext.gl = gl;

				OpenGLContext.width = width;
				OpenGLContext.height = height;
				// The queue can be emptied here because the size message that follows calls
				// onSizeChange on every layer in mApp.layers.
				newLayerTypes.clear();
				// Set our gl state and viewport
				gl.glDisable(GL10.GL_LIGHTING);
				gl.glEnable(GL10.GL_DITHER);
				gl.glDisable(GL10.GL_CULL_FACE);
				gl.glDisable(GL10.GL_DEPTH_TEST);
				gl.glShadeModel(GL10.GL_SMOOTH);
				gl.glEnable(GL10.GL_ALPHA_TEST);
				gl.glEnable(GL10.GL_BLEND);
				// This blend function expects premultiplied alpha, since source colour is added
				// unscaled and the destination is scaled by one minus source alpha.
				gl.glBlendFunc (GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				gl.glViewport(0, 0, width, height);
				this.width=width;
				this.height=height;
				eyeX = width/2f;
				// With the 90 degree field of view used in drawWorld, an eye at distance height/2
				// sees exactly height units of the z=0 plane vertically. For 800 pixels,
				// tan(45°)·400 = 400 is half the span, so the plane maps one unit to one pixel.
				eyeZ = eyeY = height/2f;



				TextureLoader.processRemoveQueue();
				TextureLoader.processLoadQueue();
				Message msg = new Message();
				msg.what = MESSAGE_SIZECHANGE;
				msg.obj = new Integer[] { width,height };
				handler.sendMessage(msg);
				TextureLoader.processRemoveQueue();
				TextureLoader.processLoadQueue();


				OpenGLContext.hasContext = false;
				OpenGLContext.gl = null;
			}
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (!resettingGL && rendererState != RENDER_STATE_DEAD) {
				OpenGLContext.hasContext = true;
				OpenGLContext.gl = gl;

				TextureLoader.processRemoveQueue();
				TextureLoader.processLoadQueue();


				// update the size
				if (rendererState == RENDER_STATE_ON) {
					// These are layers added through notifyNewLayer while the renderer was not ON.
					// They receive the current size once, just before the first frame that
					// includes them.
					for (LayerType t : newLayerTypes) {
						t.onSizeChange(OpenGLContext.width, OpenGLContext.height);
						TextureLoader.processRemoveQueue();
						TextureLoader.processLoadQueue();
					}
					newLayerTypes.clear();


					drawWorld(gl, width, height);

					TextureLoader.processRemoveQueue();
					TextureLoader.processLoadQueue();
				}
				// free our gl
				OpenGLContext.hasContext = false;
				OpenGLContext.gl = null;
				// onConfigurationChanged switches to continuous mode, and the first frame drawn
				// afterwards switches back to rendering only on request.
				if (surfaceView != null && 
						surfaceView.getRenderMode() == 
							android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
					surfaceView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				}

			}
		}

		@Override
		public void onError(int errorCode) {
			switch(errorCode) {
				// Code 1 ends in the critical error dialog and code 2 in a full GL reset. Any
				// other code is ignored.
				case 1:
					// tell our main activity we're having a critical error!
					handler.sendEmptyMessage(MESSAGE_CRITICAL_ERROR);
					break;
				case 2:
					forceGLReset();
					break;
			}
		}
	};

	/**
	 * False only between onCreate and the first onSurfaceCreated. It tells the renderer whether a
	 * new surface must reload layer GL resources.
	 */
	private boolean surfaceRecreate;
	/**
	 * Touch-down position used to decide whether the following ACTION_UP counts as a wallpaper
	 * tap.
	 */
	float downX;
	float downY;
	/**
	 * Runs on the main thread from MESSAGE_RESETGL. It destroys the old view, builds a new one
	 * with the same wallpaper choices and GL settings as onCreate, and installs it.
	 * surfaceRecreate is set to true so the new surface reloads layer resources.
	 */
	private void resetGL() {
		if (surfaceView != null) surfaceView.destroy();
		surfaceRecreate=true;
		if (isWallpaperEnabled) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) 
				surfaceView = new WorldGLSurfaceView(this);
			else {
				isLiveWallpaperEnabled = true;
				CompatUtilsCurrent.setWallpaperBackground(getWindow());
				surfaceView = new WorldGLSurfaceView(this);
				surfaceView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		else {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_0_1) 
				CompatUtilsCurrent.removeWallpaperBackground(getWindow());
			surfaceView = new WorldGLSurfaceView(this);
		}
		surfaceView.setEGLConfigChooser(
				8,
				8,
				8,
				8,
				16,
				0);
		surfaceView.setDebugFlags(android.opengl.GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		surfaceView.setRenderer(renderer);
		surfaceView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		initContentView();
	}
	/**
	 * Inflates the main layout and adds the GL view to its frame at full size. It also builds a
	 * new TweenHandler over the tween layout each time, so the old one is replaced after a reset.
	 */
	private void initContentView() {
		setContentView(R.layout.keemain);
		FrameLayout l = (FrameLayout)findViewById(R.id.surface_layout);
		l.addView(surfaceView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, 
				FrameLayout.LayoutParams.FILL_PARENT));
		mTweenHandler = new TweenHandler((RelativeLayout)findViewById(R.id.tween_layout));
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		this.context=this;
		// The application object holds the layer list, which outlives this activity. Registering
		// here lets the application reach the current instance.
		mApp = (KeeworldApplication)this.getApplication();
		mApp.setWorld(this);

		SharedPreferences sp= PreferenceManager
				.getDefaultSharedPreferences(this);
		// The stored preference is applied as the settings screen applies it: portrait and
		// landscape are forced whatever the screen's orientation now; any other value leaves
		// it to the sensor.
		String orientation = sp.getString("global.orientation", "portrait");
		if (orientation.equals("portrait")) {
			this.setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (orientation.equals("landscape")) {
			this.setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			this.setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		isWallpaperEnabled = sp.getBoolean(
				"showwallpaper", false);
		if (isWallpaperEnabled) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) 
				surfaceView = new WorldGLSurfaceView(this);
			else {
				isLiveWallpaperEnabled = true;
				CompatUtilsCurrent.setWallpaperBackground(getWindow());
				surfaceView = new WorldGLSurfaceView(this);
				surfaceView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		else {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_0_1) 
				CompatUtilsCurrent.removeWallpaperBackground(getWindow());
			surfaceView = new WorldGLSurfaceView(this);
		}
		// Marks the coming first surface as fresh, so onSurfaceCreated skips reloadGL for it.
		surfaceRecreate=false;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		OpenGLContext.densityDpi=dm.densityDpi;
		OpenGLContext.density=dm.density;
		// restore
		mApp.closeLayers();
		mApp.loadLayers();
		surfaceView.setEGLConfigChooser(
				8,
				8,
				8,
				8,
				16,
				0);

		surfaceView.setBackgroundDrawable(null);

		surfaceView.setDebugFlags(android.opengl.GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		surfaceView.setRenderer(renderer);
		surfaceView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		
		initContentView();


		// The about dialog opens once per install. The flag is stored before the dialog is shown.
		boolean ranOnce = sp.getBoolean(
				"ranonce", false);
		if (!ranOnce) {
			sp.edit().putBoolean("ranonce",true).commit();
			showDialog(DIALOG_ABOUT);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Continuous mode makes frames render right after the rotation, until onDrawFrame resets
		// it.
		if (surfaceView != null) 
			surfaceView.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY);		
	}
	
	@Override 
	protected void onDestroy() { 
		// remove any textures
		 TextureLoader.cleanup(); 
		super.onDestroy();
	}

	private void destroyGL()
	{

		// remove any textures
		TextureLoader.cleanup();


	}


	/**
	 * When the renderer is ON, the layer gets the current OpenGLContext size at once. Otherwise it
	 * is queued and sized in the first ON frame. Called on the main thread, the immediate call
	 * runs outside the GL callback.
	 */
	public void notifyNewLayer(Layer layer) {
		if (rendererState != RENDER_STATE_ON) {
			newLayerTypes.add(layer.getType());
		}
		else {
			layer.getType().onSizeChange(
					OpenGLContext.width,
					OpenGLContext.height);

		}
	}

	/**
	 * The actual rebuild happens later on the main thread. Until then, resettingGL makes the
	 * renderer callbacks do nothing.
	 */
	public void forceGLReset() {
		resettingGL=true;
		handler.sendEmptyMessage(MESSAGE_RESETGL);
	}
	/**
	 * Clears all textures first and then lets each layer type reload its own GL resources. It runs
	 * inside onSurfaceCreated while the GL handle is published.
	 */
	public void reloadGL() {
		destroyGL();
		if (mApp.layers != null) {
			for (Layer l : mApp.layers) {
				l.getType().reloadGL();
			}
		}

	}

	private void drawWorld(GL10 gl,
			float width,
			float height) {
		ArrayList<Layer> mLayers = mApp.layers;
		// set our frustrum to what we're about to view
		// projection


		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// 90 degree vertical field of view with a near plane of 1 and a far plane of 2000. Layers
		// between those depths from the eye are visible.
		GLU.gluPerspective(gl,
				90,
				width/height, 
				1, 
				2000);

		// make sure we're in model mode
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glClearColor( 0,0,0,0 );
		gl.glClear( GL10.GL_COLOR_BUFFER_BIT );



		// Looks straight down the z axis at the centre of the z=0 plane, with y pointing up.
		GLU.gluLookAt(gl,
				eyeX,
				eyeY,
				eyeZ,
				0.5f*width,
				0.5f*height,
				0f,
				0f,
				1f,
				0f);

		// draw layers
		boolean isInLayerMove = inLayerMoveMode;
		// In layer move mode with a zero or negative percentage (a drag upward), the next layer is
		// also drawn so it can slide in. Only that layer then gets the extra translation.
		int currentLayerIndex = mApp.currentLayerIndex;
		if (isInLayerMove &&
				layerChangePercentage <= 0) currentLayerIndex++;

		final int layersSize;
		final int lastIndex;
		synchronized(mApp.layers) {
			layersSize=mLayers.size();
			// Layers above the current index are not drawn. For example, with 5 layers and index
			// 2, layers 0 to 2 are drawn in order, back to front, and an index past the end is
			// clamped to the last layer.
			lastIndex=currentLayerIndex<=layersSize-1?currentLayerIndex:layersSize-1;
			for (int i=0; i <= lastIndex;i++) { 
				Layer layer = mLayers.get(i);
				LayerType type = layer.getType();

				if (isInLayerMove &&
						i == currentLayerIndex) {
					// push the draw depth only for the current layer
					gl.glPushMatrix();
					// With percentage p > 0 the layer moves p·eyeZ toward the eye. With p ≤ 0 it
					// moves (1+p)·eyeZ. For eyeZ 400 and p = -0.3, the next layer sits 280 units
					// forward and reaches its place as p goes down to -1.
					gl.glTranslatef(0,0,
							eyeZ*(layerChangePercentage > 0 ? layerChangePercentage : 
								1 + layerChangePercentage));
				}
				// let the layer render itself in it's own matrix
				gl.glPushMatrix();
				type.drawGL(gl);
				gl.glPopMatrix();

				if (isInLayerMove &&
						i == currentLayerIndex) {
					// pop back to what it was before we pushed it
					gl.glPopMatrix();
				}
			}
		}// lock layers
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			// Only launches with ACTION_MAIN set the flag. onResume clears it again, so it is true
			// only between this call and the end of the next onResume.
			mIsNewIntent=true;
		}
	}
	public boolean mIsNewIntent=false;
	private boolean isPaused = false;
	@Override 
	protected void onResume() {
		super.onResume();
		if (isPaused) {
			for (Layer l : mApp.layers) {
				LayerType t = l.getType();
				// Types still waiting in newLayerTypes are not resumed here. Their first call
				// comes as onSizeChange in a later frame.
				if (!newLayerTypes.contains(t)) {
					t.onResume();
				}
			}
			isPaused = false;
		}
		if (!waitingForShortResult) {
			if (surfaceView != null) {
				surfaceView.onResume();
				surfaceView.requestRender();
			}
		}
		mIsNewIntent=false;
	}
	@Override 
	protected void onPause() {
		if (!waitingForShortResult) {
			if (surfaceView != null) 
				surfaceView.onPause();
		}
		// Layers are paused even when waitingForShortResult keeps the surface view running.
		if (mApp.layers != null) for (Layer l : mApp.layers) l.getType().onPause();
		super.onPause();
		isPaused = true;
	}
	/**
	 * Rebuilt by initContentView each time the content view is installed, so references held
	 * elsewhere can go stale after a GL reset.
	 */
	public TweenHandler mTweenHandler;
	/**
	 * Handles the only button of the critical error dialog. It clears this package's
	 * preferred-activity choices, closes the layers, opens the home screen and finishes the
	 * activity.
	 */
	private DialogInterface.OnClickListener onCriticalErrorClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// clear us as the default launcher activity
			getPackageManager().clearPackagePreferredActivities(
					getApplicationInfo().packageName);
			// close all layers
			mApp.closeLayers();
			// launch home screen
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			// kill ourself
			finish();
		}


	};
	// captures touch events.. return true if we should, otherwise we'll pass up
	// the stack
	boolean handleWorldTouchEvent(MotionEvent event) {
		// The double tap area scales with screen density. At density 1.5, a second touch-down
		// within 60 pixels of the first, on each axis, counts.
		float density = context.getResources().getDisplayMetrics().density;
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		long eventTime = event.getEventTime();
		float doubleTapWidth = 40f*density;
		if (isLiveWallpaperEnabled && surfaceView != null) {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					downX=x;
					downY=y;
					break;
				case MotionEvent.ACTION_UP: 
					// A release within the system touch slop of the touch-down is treated as a tap
					// and sent to the wallpaper. Processing then goes on below, so layers still
					// see the event.
					int slop = ViewConfiguration.get(this).getScaledTouchSlop();
					if (x >= downX-slop &&
							x <= downX+slop &&
							y >= downY-slop &&
							y <= downY+slop) {
						CompatUtilsCurrent.WallpaperManager.sendWallpaperCommand(
								this,
								surfaceView.getWindowToken(), 
								"android.wallpaper.tap", (int)x, (int)y, 0, null);
					}
					break;
			}
		}
		if (action == MotionEvent.ACTION_DOWN) {
			// A touch-down soon enough after the previous one, and close enough to it, starts
			// layer move mode. The drag is measured from this y position.
			if (eventTime-lastTapTime <= ViewConfiguration.getDoubleTapTimeout() &&
					x >= (lastTapX-doubleTapWidth) && 
					x <= (lastTapX+doubleTapWidth) && 
					y >= (lastTapY-doubleTapWidth) && 
					y <= (lastTapY+doubleTapWidth)) {

				inLayerMoveMode=true;
				layerChangePercentage=0;
				lastLayerChangeY=y;		

			}
		}
		if (inLayerMoveMode &&
				(action == MotionEvent.ACTION_UP ||
				action == MotionEvent.ACTION_CANCEL)) {
			inLayerMoveMode=false;
			// we let go, decide if we're switching layers
			if (layerChangePercentage >= .5) {
				if (mApp.currentLayerIndex-1 >= 0) 
					mApp.currentLayerIndex--;
			}
			else if (layerChangePercentage <= -.5) {
				if (mApp.currentLayerIndex+1 < mApp.layers.size())
					mApp.currentLayerIndex++;
			}
			layerChangePercentage=0;
			WorldActivity.this.requestRender();
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			// this is a new first tap.. start our double tap delay timer
			lastTapTime=eventTime;
			// save off our last tap position
			lastTapX=x;
			lastTapY=y;
		}

		if (!inLayerMoveMode) {
			ArrayList<Layer> mLayers = mApp.layers;
			// The loop decrements before use, so it visits currentLayerIndex down to 0, topmost
			// first. With 3 layers and index 1 it asks layer 1, then layer 0. With no layers the
			// start is clamped to -1 and nothing is asked.
			int currentLayerIndex = mApp.currentLayerIndex+1;
			final int layersSize=mLayers.size();
			if (currentLayerIndex > layersSize) 
				currentLayerIndex = layersSize-1;
			for (/* empty */; currentLayerIndex > 0; ) {
				currentLayerIndex -= 1;
				Layer layer= mLayers.get(currentLayerIndex);
				LayerType type = layer.getType();
				if (type.captureEvents() && type.onTouchEvent(event)) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						try {
							// Handled and unhandled move events both sleep 2 milliseconds before
							// the method returns.
							Thread.sleep(2);
						}
						catch (InterruptedException e) {}
					}
					return true;
				}
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				try { Thread.sleep(2); } catch (InterruptedException e) {}
			}
			return false;
		}

		if (action== MotionEvent.ACTION_MOVE) {
			// we're in the switch layers state.. we calculate how close we
			// are to switching
			float distance = y-lastLayerChangeY;
			if ((distance > 0 && 
					mApp.currentLayerIndex-1 >= 0) ||
					(distance < 0 && 
							mApp.currentLayerIndex+1 < mApp.layers.size())) {
				// The percentage is the drag as a fraction of LAYER_CHANGE_DISTANCE. A 40 pixel
				// drag gives 0.4, and at a full 100 pixels the index changes at once and the base
				// moves to the current y.
				layerChangePercentage =  distance/LAYER_CHANGE_DISTANCE;
				if (distance >= LAYER_CHANGE_DISTANCE) {
					lastLayerChangeY=y;
					layerChangePercentage = 0;
					mApp.currentLayerIndex --;
				}
				else if (distance <= -LAYER_CHANGE_DISTANCE) {
					lastLayerChangeY=y;
					layerChangePercentage = 0;
					mApp.currentLayerIndex ++;
				}
				requestRender();
			}
		}
		// While in layer move mode every event is consumed, so layers receive none of it.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys go to the layers in the same top-down order as touch events. The first capturing
		// layer that handles the key stops the search and keeps it from the activity.
		boolean callParent = true;

		ArrayList<Layer> mLayers = mApp.layers;
		int currentLayerIndex = mApp.currentLayerIndex+1;
		final int layersSize=mLayers.size();
		if (currentLayerIndex > layersSize) 
			currentLayerIndex = layersSize-1;
		for (/* empty */; currentLayerIndex > 0; ) {
			currentLayerIndex -= 1;
			Layer layer = mLayers.get(currentLayerIndex);
			LayerType type = layer.getType();
			if (type.captureEvents() && type.onKeyDown(keyCode, event)) {
				callParent = false;
				break;
			}
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// the back key is always consumed here
				callParent = false;
				break;
		}

		// When a layer or the back-key rule has taken the key, true is returned without calling
		// the activity's default handling.
		return callParent ? super.onKeyDown(keyCode,event) : true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean callParent = true;
		ArrayList<Layer> mLayers = mApp.layers;
		int currentLayerIndex = mApp.currentLayerIndex+1;
		final int layersSize=mLayers.size();
		if (currentLayerIndex > layersSize) 
			currentLayerIndex = layersSize-1;
		for (/* empty */; currentLayerIndex > 0; ) {
			currentLayerIndex -= 1;
			Layer layer= mLayers.get(currentLayerIndex);
			LayerType type = layer.getType();
			if (type.captureEvents() && type.onKeyUp(keyCode, event)) {
				callParent = false;
				break;
			}
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// the back key is always consumed here
				callParent = false;
				break;
		}
		// Same rule as onKeyDown. The back key never reaches the default handling, so it never
		// finishes this activity.
		return callParent ? super.onKeyUp(keyCode,event) : true;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Trackball events follow the same top-down layer order, with no special keys.
		boolean callParent = true;
		ArrayList<Layer> mLayers = mApp.layers;
		int currentLayerIndex = mApp.currentLayerIndex+1;
		final int layersSize=mLayers.size();
		if (currentLayerIndex > layersSize) 
			currentLayerIndex = layersSize-1;
		for (/* empty */; currentLayerIndex > 0; ) {
			currentLayerIndex -= 1;
			Layer layer=mLayers.get(currentLayerIndex);
			LayerType type = layer.getType();
			if (type.captureEvents() && type.onTrackballEvent(event)) {
				callParent = false;
				break;
			}
		}

		return callParent ? super.onTrackballEvent(event) : true;
	}
	public void requestRender() {
		// Requests are dropped while the renderer is OFF or DEAD. RESIZING is let through so the
		// frame after the size change can be drawn.
		if  (rendererState == RENDER_STATE_ON ||
				rendererState == RENDER_STATE_RESIZING) {
			if (surfaceView != null) surfaceView.requestRender();
		}
	}
	/**
	 * Pads the view's current text with txt on both sides. For example, "OK" with " " becomes " OK
	 * ".
	 */
	private static void embedTextInto(TextView tv, String txt) {
		String content = tv.getText().toString();
		tv.setText(txt+content+txt);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case DIALOG_ABOUT:
				final Dialog dialog = new Dialog(this);
				dialog.setTitle(R.string.about);

				dialog.setContentView(R.layout.about);
				Button btnAbout = (Button)dialog.findViewById(R.id.about_ok);
				embedTextInto(btnAbout," ");
				btnAbout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dlg = dialog;
				break;
			case DIALOG_DEMO:

				// The empty message here is replaced on each showing by onPrepareDialog with
				// currentDemoDialogText.
				dlg = new AlertDialog.Builder(
						this)
						.setTitle(R.string.dialog_demo_title)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();

								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id=com.draritix.keeworld.star"));
								// If nothing can handle the view intent, the press just closes the
								// dialog.
								safeStartActivity(intent);
							}
						})
						.setNegativeButton(
								R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}
								)
								.setMessage("")
								.create();
				break;
			case DIALOG_CRITICAL_ERROR:
				dlg = new AlertDialog.Builder(
						this)
						.setTitle(R.string.error)
						.setMessage(R.string.critical_error_message)
						.setPositiveButton(R.string.ok, onCriticalErrorClick)
						.setCancelable(false).create();
				break;
			case DIALOG_USR_MSG:
				dlg = new AlertDialog.Builder(
						this)
						.setTitle(currentUserMsgTitle)
						.setMessage(currentUserMsgBody)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
						.setCancelable(false).create();
				// The title and body have already been passed to the builder, so clearing them
				// here lets showUserMessage accept the next message.
				resetUserMessage();
				break;
			default: 
				dlg=super.onCreateDialog(id);
				break;
		}

		return dlg;
	}
	public void showDemoMessage(int resourceId)
	{
		currentDemoDialogText = getText(resourceId);
		showDialog(DIALOG_DEMO);
	}
	private void resetUserMessage() {
		currentUserMsgTitle=null;
		currentUserMsgBody=null;
	}
	public void showUserMessage(int resourceTitle, int resourceBody) {
		String title = getString(resourceTitle);
		String body = getString(resourceBody);

		// Only one user message is pending at a time. Later calls are dropped until onCreateDialog
		// has consumed the current one. The dialog made for an earlier message is dropped, so
		// onCreateDialog builds it again with this one.
		if (currentUserMsgBody == null) {
			currentUserMsgTitle = title;
			currentUserMsgBody = body;
			removeDialog(DIALOG_USR_MSG);
			showDialog(DIALOG_USR_MSG);
		}

	}
	private String currentUserMsgTitle=null, currentUserMsgBody=null;
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Demo dialogs are cached by showDialog, so the message has to be applied on each showing
		// and not only at creation.
		if (id==DIALOG_DEMO)
			((AlertDialog) dialog).setMessage(currentDemoDialogText);

		super.onPrepareDialog(id, dialog);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		menu.add(1,MENU_ABOUT,0,R.string.about).setIcon(
				android.R.drawable.ic_menu_info_details);
		// The help entry appears only when the help_enabled integer resource equals 1.
		if (getResources().getInteger(R.integer.help_enabled) == 1)
		{
			menu.add(1,MENU_HELP,0,R.string.help).setIcon(
			android.R.drawable.ic_menu_help);		
		}
		menu.add(1,MENU_KEEWORLDSETTINGS,1,R.string.keeworld_settings).setIcon(
				R.drawable.setting_icon);
		menu.add(Menu.NONE,MENU_SEARCH,3,R.string.search).setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(Menu.NONE,MENU_SETTINGS,5,R.string.system_settings).setIcon(
				android.R.drawable.ic_menu_preferences);
	
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Returns false for ids this menu does not know, which leaves them to other handlers.
		switch (item.getItemId()) {
			case MENU_ABOUT:
				showDialog(DIALOG_ABOUT);
				handled = true;
				break;
			case MENU_SEARCH:
				startSearch(null, false, null, true);
				handled = true;
				break;
			case MENU_KEEWORLDSETTINGS:
				Intent intent = new Intent(this,KeeworldPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			case MENU_HELP:
				Intent intentHelp = new Intent(this,KeeworldHelp.class);
				startActivity(intentHelp);
				handled = true;
				break;
			case MENU_NOTIFICATIONS:
				showNotifications();
				handled = true;
				break;
			case MENU_SETTINGS:
				
				safeStartActivity(new Intent("android.settings.SETTINGS"));
				handled = true;
				break;

		}
		return handled;
	}
	private void showNotifications() {
		  try {
		        // Looks up the "statusbar" service and calls its expand method through reflection.
		        // Any failure, including a missing method, is ignored.
		        Object sbservice = getSystemService("statusbar");
		        if ( sbservice == null ) return;
		        
		        Method showNotifications = sbservice.getClass().getMethod("expand");
		        showNotifications.invoke(sbservice);
		    } catch (Exception ex) {
		    }

	}
	/**
	 * Receivers get only the results whose request code matches their own. Several receivers may
	 * share a code.
	 */
	private final ArrayList<ActivityResultReceiver> activityResultReceivers = new ArrayList<ActivityResultReceiver>();
	public void addActivityResultReceiver(ActivityResultReceiver arr) {
		activityResultReceivers.add(arr);
	}
	public void removeActivityResultReceiver(ActivityResultReceiver arr) {
		activityResultReceivers.remove(arr);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result ends the short-result wait, even one that no receiver claims.
		waitingForShortResult = false;
		for (ActivityResultReceiver arr : activityResultReceivers) {
			if (requestCode == arr.getRequestCode()) {
				arr.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Returns false instead of throwing when no activity can handle the intent.
	 */
	public boolean safeStartActivity (Intent intent)
	{
		boolean handled = false;
		try
		{
			startActivity(intent);
			handled=true;
		} catch (ActivityNotFoundException anf) {}
		return handled;

	}
	/**
	 * Handlers are looked up by the string id that sendMessage stores in each message's data
	 * bundle.
	 */
	private HashMap<String,MessageHandler> messageHandlers = new HashMap<String,MessageHandler>();
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages run on the main thread. A message whose id matches no registered handler is
			// dropped.
			String id = msg.getData().getString(MESSAGE_HANDLER_ID_KEY);
			for (String k : messageHandlers.keySet()) {
				if (k.equals(id)) messageHandlers.get(k).handleMessage(msg);
			}
		}
	};
	public void sendMessage(String id, Message msg) {
		Bundle b = msg.getData();
		if (b == null) b = new Bundle();
		// The id goes under MESSAGE_HANDLER_ID_KEY, which the dispatcher reads back to pick the
		// target handler.
		b.putString(MESSAGE_HANDLER_ID_KEY, id);
		messageHandler.sendMessage(msg);
	}
	public void addMessageHandler(String id, MessageHandler handler) {
		messageHandlers.put(id,handler);
	}
	public void removeMessageHandler(String id) {
		messageHandlers.remove(id);
	}
	/**
	 * Runs the runnable on the main thread through the same handler as the GL control messages,
	 * after the given delay in milliseconds.
	 */
	public void postDelayedRunnable(Runnable runnable, long delay) {
		handler.postDelayed(runnable,delay);
	}
	public void postRunnable(Runnable runnable) {
		handler.post(runnable);
	}
}
