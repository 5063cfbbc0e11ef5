/*
 * Fills its layer with one colour by drawing a GL Plane whose red, green and blue come from the
 * layer's preferences. reconfigure reads the three floats into the plane. onSizeChange sizes the
 * plane and then calls reconfigure, so the colour is loaded once a size is known. The colour
 * setters and getters act on the plane only and never write preferences.
 */
package com.draritix.keeworld.layers;

import android.content.Intent;
import android.content.SharedPreferences;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.KeeworldApplication;
import com.draritix.keeworld.WorldActivity;
import com.draritix.opengl.Plane;

import javax.microedition.khronos.opengles.GL10;

public class SolidColourLayerType extends LayerType {
	
	private boolean initialized = false;
	private float width = 0;
	private float height = 0;
	private Plane plane;
	
	public SolidColourLayerType() {
		
		super();
		plane = new Plane();
	}

	public SolidColourLayerType(WorldActivity world, KeeworldApplication app) {
		
		super(world, app);
		plane = new Plane();
	}
	
	public void reconfigure() {

		// Needs setLayer to have run first; these keys match those written by
		// SolidColourLayerTypeConfigActivity, and the 1.0f defaults give white.
		SharedPreferences sp = layer.getPreferences();
		plane.setRed(sp.getFloat("background.colour.r", 1.0f));
		plane.setGreen(sp.getFloat("background.colour.g", 1.0f));
		plane.setBlue(sp.getFloat("background.colour.b", 1.0f));
		
	}
	
	public void onSizeChange(int width, int height) {
		
		if (!initialized && ((this.width != width) || (this.height != height))) {

			// Stretches the plane to the full surface, e.g. 480x800, before the colour is read
			// back in.
			plane.setDimensions(width, height);
			reconfigure();
		}
	}
	
	public void drawGL(GL10 gl) {

		plane.draw();
	}
	
	public String getDescription() {
		return world.getString(R.string.solidcolourlayertype_description);
	}

	public String getName() {
		return world.getString(R.string.solidcolourlayertype_name);
	}

	public int getRenderType() {
		return RENDERTYPE_GL;
	}

	public void setRed(float red) {
		plane.setRed(red);
	}
	
	public float getRed() {
		return plane.getRed();
	}

	public void setGreen(float green) {
		plane.setGreen(green);
	}
	
	public float getGreen() {
		return plane.getGreen();
	}

	public void setBlue(float blue) {
		plane.setBlue(blue);
	}
	
	public float getBlue() {
		return plane.getBlue();
	}

	public Intent getConfigureIntent() {
		
		// The activity finishes at once unless the intent carries the layer id extra it reads.
		return new Intent(this.world, SolidColourLayerTypeConfigActivity.class);
	}
	
	
}
