package com.draritix.keeworld;

import android.view.MotionEvent;

import com.draritix.view.GLSurfaceView;

/**
 * The world's GL view: its touches go to the world activity, which offers them to the layers.
 */
public class WorldGLSurfaceView extends GLSurfaceView {
	private WorldActivity world;
	
	public WorldGLSurfaceView(WorldActivity world) {
		super(world);
		this.world = world;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes to the world activity, and its return value decides whether the event
		// is consumed.
		return world.handleWorldTouchEvent(event);
	}
}
