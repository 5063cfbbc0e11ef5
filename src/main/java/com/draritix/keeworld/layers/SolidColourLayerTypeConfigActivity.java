/*
 * Lets the user pick a layer's solid colour. onCreate looks the layer up from the id extra,
 * finishes if it is missing, and shows a ColourPickerDialog seeded with the current colour. A
 * picked colour is split into 0..1 floats, saved to the layer's preferences and applied through
 * reconfigure; cancelling only closes.
 */
package com.draritix.keeworld.layers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.ColourPickerDialog;
import com.draritix.keeworld.KeeworldApplication;

public class SolidColourLayerTypeConfigActivity extends Activity implements DialogInterface.OnCancelListener, ColourPickerDialog.OnColourPickedListener {

	private SolidColourLayerType lt;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		KeeworldApplication mApp = (KeeworldApplication)getApplication();
		
		Layer layer = mApp.getLayer(getIntent().getLongExtra("com.draritix.keeworld.layer.id", -1l));
		if (layer == null) {
			this.finish();
			return;
		}
		
		// Throws ClassCastException if the layer holds another type.
		lt = (SolidColourLayerType)layer.getType();
		
		// Scales 0..1 floats to 0..255 by truncation, e.g. 0.5f gives 127.
		ColourPickerDialog dialog = new ColourPickerDialog(this, Color.rgb((int)(lt.getRed() * 255), (int)(lt.getGreen() * 255), (int)(lt.getBlue() * 255)));
		dialog.setMessage(R.string.solidcolourlayertype_choosecolour);
		dialog.setOnColourPickedListener(this);
		dialog.setOnCancelListener(this);
		dialog.show();
	}
	
	public void onColourPicked(int colour) {

		SharedPreferences sp = lt.getLayer().getPreferences();
		// Takes bits 16-23, 8-15 and 0-7 of the packed int and drops alpha; e.g. 0xFF3366CC gives
		// r 0.2, g 0.4 and b 0.8.
		sp.edit().putFloat("background.colour.r", ((colour >> 16) & 255) / 255.0f)
		.putFloat("background.colour.g", ((colour >> 8) & 255) / 255.0f)
		.putFloat("background.colour.b", ((colour) & 255) / 255.0f)
		.commit();
		
		// Runs after commit so reconfigure reads the new values.
		lt.reconfigure();
		this.finish();
	}
	
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		this.finish();
	}
	
}
