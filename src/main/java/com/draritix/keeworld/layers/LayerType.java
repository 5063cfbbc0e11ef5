/*
 * Abstract base for what a layer shows. Each subclass gives a name, a description and one of three
 * render types, and overrides only the drawing, input and lifecycle hooks it needs. Every hook
 * here does nothing, and every event handler returns false. The shared fields link the type to its
 * Layer, the WorldActivity and the application, and are all null after the no-argument constructor
 * until the setters run.
 */
package com.draritix.keeworld.layers;

import android.content.Intent;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.draritix.keeworld.KeeworldApplication;
import com.draritix.keeworld.ThemeManager;
import com.draritix.keeworld.WorldActivity;

import javax.microedition.khronos.opengles.GL10;

public abstract class LayerType {
	
	/**
	 * Values for getRenderType; their names match the drawCanvas, drawGL and drawSurface hooks.
	 */
	public static final int RENDERTYPE_CANVAS = 1;
	public static final int RENDERTYPE_GL = 2;
	public static final int RENDERTYPE_SURFACE = 3;
	
	protected Layer layer;
	protected WorldActivity world;
	protected KeeworldApplication mApp;
	protected ThemeManager themeManager;
	
	public LayerType() {
		
	}
	
	/**
	 * app must be non-null, since the theme manager is read from it at once.
	 */
	public LayerType(WorldActivity world, KeeworldApplication app) {
		
		this.world = world;
		this.mApp = app;
		this.themeManager = app.getThemeManager();
	}
	
	public abstract String getName();
	
	public abstract String getDescription();

	public abstract int getRenderType();
	
	/**
	 * Null means the type offers no configuration screen; types with settings return an Intent for
	 * their config activity.
	 */
	public Intent getConfigureIntent() {
		
		return null;
	}
	
	/**
	 * False by default; WallpaperLayerType returns true so it can be dragged.
	 */
	public boolean captureEvents() {
	
		return false;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		
		return false;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return false;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return false;
	}
	
	public boolean onKeyMultiple (int keyCode, int repeatCount, KeyEvent event) {
	
		return false;
	}
	
	public boolean onTrackballEvent(MotionEvent event) {
		
		return false;
	}
	
	public void drawCanvas(Canvas canvas) {
		// do nothing
	}
	
	public void drawGL(GL10 gl) {
		// do nothing
	}

	public void drawSurface(SurfaceHolder surface) {
		// do nothing
	}

	public void reconfigure() {
		// do nothing
	}
	
	public void onSizeChange(int width, int height) {
		// do nothing
	}
	
	public void reloadGL() {
		// do nothing
	}
	
	public void uninstall() {
		// do nothing
	}
	
	public void onResume() {
		
	}
	
	public void onPause() {
		
	}
	
	public void onUnload() {
		
	}
	
	/**
	 * Refreshes themeManager with mApp so both come from the same application; app must be
	 * non-null.
	 */
	public void setApplication(KeeworldApplication app) {
		this.mApp = app;
		this.themeManager = app.getThemeManager();
	}
	
	public KeeworldApplication getApplication () {
		return this.mApp;
	}
	
	public void setWorld(WorldActivity world) {
		this.world = world;
	}
	
	public WorldActivity getWorld() {
		return this.world;
	}
	
	public void setLayer(Layer layer) {
		this.layer = layer;
	}
	
	public Layer getLayer() {
		return this.layer;
	}
	
	public void nextFocus() {
		
		// Passes a null direction to the Boolean overload, which does nothing unless overridden.
		this.nextFocus(null);
	}
	
	public void nextFocus(Boolean horizontal) {
		
	}
	
}
