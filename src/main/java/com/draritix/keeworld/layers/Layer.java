/*
 * Holds a layer's name, alpha and type, and gives it a random 64-bit id that no other entry of the
 * application's layer list carries. Setting a type, in the constructor or later, links the type
 * back to this layer. The id names the layer's own preferences file.
 */
package com.draritix.keeworld.layers;

import android.content.Context;
import android.content.SharedPreferences;

import com.draritix.keeworld.KeeworldApplication;

import java.util.ArrayList;
import java.util.Random;

public class Layer {
	private long id;
	private String name;
	private float alpha;
	private LayerType type;
	
	private KeeworldApplication mApp;
	
	public Layer(KeeworldApplication app, String name, LayerType type, float alpha){
		this.name = name;
		this.type = type;
		this.alpha = alpha;
		
		mApp = app;
		
		boolean notok = true;
		
		ArrayList<Layer> layers = app.layers;
		
		while(notok) {
			notok = false;
			
			// Draws new random ids until none of the other listed layers shares one; an empty list
			// accepts the first draw.
			id = new Random().nextLong();
			
			for(Layer l : layers) {
				if(l==this) {
					continue;
				}
				
				if(l.getId() == id) {
					notok = true;
				}
			}
		}
		
		type.setLayer(this);
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	public float getAlpha(){
		return alpha;
	}
	
	public void setType(LayerType type) {
		this.type = type;
		type.setLayer(this);
	}
	
	public LayerType getType() {
		return type;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}
	
	public SharedPreferences getPreferences() {
		// The file name follows the id, so after setId a different file is used.
		return mApp.getSharedPreferences("layer"+Long.toString(id), Context.MODE_PRIVATE);
	}
	
	public void deletePreferences() {
		getPreferences().edit().clear().commit();
	}
}
