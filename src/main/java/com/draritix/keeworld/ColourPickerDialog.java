package com.draritix.keeworld;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.draritix.keeworldlstar.R;

import org.openintents.widget.ColorCircle;
import org.openintents.widget.ColorSlider;
import org.openintents.widget.OnColorChangedListener;

/**
 * The colour picking dialog, used when selecting custom colours.
 */
public class ColourPickerDialog extends Dialog implements OnColorChangedListener {

	private ColorCircle layerColourCircle;
	private ColorSlider layerColourSaturation;
	private ColorSlider layerColourValue;
	private OnColourPickedListener listener;
	private TextView messageView;
	private int defaultColour;
	
	public ColourPickerDialog(Context context, int defaultColour) {
		super(context);
		this.defaultColour = defaultColour;
		init();
	}
	
	public ColourPickerDialog(Context context, int theme, int defaultColour) {
		super(context, theme);
		this.defaultColour = defaultColour;
		init();
	}
	
	private void init() {
		// Retrieve the layout reference that defines this Dialog
		View v = getLayoutInflater().inflate(R.layout.colorpicker, null);
		
		// Get colour slider reference for saturation level
		layerColourSaturation = (ColorSlider)v.findViewById(R.id.saturation);
		// The saturation slider runs from the chosen colour down to black.
		layerColourSaturation.setColors(defaultColour, Color.BLACK);
		layerColourSaturation.setOnColorChangedListener(this);
		
		// Get colour slider reference for brightness level
		layerColourValue = (ColorSlider)v.findViewById(R.id.value);
		// The value slider runs from white up to the chosen colour.
		layerColourValue.setColors(Color.WHITE, defaultColour);
		layerColourValue.setOnColorChangedListener(this);

		// Get colour circle to select base colour
		layerColourCircle = (ColorCircle)v.findViewById(R.id.colorcircle);
		layerColourCircle.setColor(defaultColour);
		layerColourCircle.setOnColorChangedListener(this);

		// Ok button for selecting colour
		v.findViewById(R.id.ok).setOnClickListener(okListener);
		messageView = (TextView)v.findViewById(R.id.message);		
		setTitle(R.string.colourpickertitle);
		// Set the view
		setContentView(v);
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}
	
	public void setMessage(int id) {
		messageView.setText(id);		
	}
	
	private View.OnClickListener okListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Picking goes through the circle, which is expected to call back into onColorPicked
			// with the current colour.
			layerColourCircle.pickCurrentColor();
		}
	};

	/**
	 * Keeps the three controls in step: a new base colour resets both slider gradients, and a
	 * slider change moves the circle to match.
	 */
	public void onColorChanged(View view, int newColor) {
		if (view == layerColourCircle) {
			layerColourValue.setColors(Color.WHITE, newColor);
			layerColourSaturation.setColors(newColor, Color.BLACK);
		} else if (view == layerColourSaturation) {
			layerColourCircle.setColor(newColor);
			layerColourValue.setColors(Color.WHITE, newColor);
		} else if (view == layerColourValue) {
			// The value slider does not touch the saturation gradient, so only the circle follows
			// it.
			layerColourCircle.setColor(newColor);
		}
	}

	/**
	 * Picks a colour and hides the dialog.
	 */
	public void onColorPicked(View view, int newColor) {
		// The dialog is dismissed before the listener runs, and it closes even when no listener is
		// set.
		dismiss();
		if (listener != null) {
			listener.onColourPicked(newColor);
		}
	}
	
	/**
	 * Set the listening class that desires input for what colour was selected.
	 * @param l	The implementation of OnColourPickedListener.
	 */
	public void setOnColourPickedListener(OnColourPickedListener l) {
		listener = l;
	}
	
	/**
	 * Overridden method of Dialog so that the dialog expands horizontally to fill the screen.
	 */
	@Override
	public void show() {
		super.show();
		// The layout is set after super.show(), once the window is showing, so the dialog fills
		// the screen width.
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Simple callback to notify that a colour has been picked.
	 *
	 */
	public interface OnColourPickedListener {
		/**
		 * Provides the selected colour.
		 * @param colour	The colour that was picked.
		 */
		public void onColourPicked(int colour);
	}
}
