/*
 * Dialog that edits one Layer or, when given null, creates a new one. init inflates the edit form
 * and, for an existing layer, preselects the spinner from the layer's type class and records that
 * position in previousLayerType. Spinner positions 0 to 3 stand for the solid colour, wallpaper,
 * pocket and widget types in init and in both switches of the OK handler, so all three must follow
 * the spinner entries' order. The OK, delete and cancel paths each dismiss the dialog and null the
 * view fields, and they apply changes through KeeworldApplication, whose layer list is saved
 * afterwards.
 */
package com.draritix.keeworld;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.layers.Layer;
import com.draritix.keeworld.layers.LayerType;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.layers.SolidColourLayerType;
import com.draritix.keeworld.layers.WallpaperLayerType;
import com.draritix.keeworld.layers.WidgetLayerType;
import com.draritix.opengl.OpenGLContext;

public class LayerDialog extends Dialog implements DialogInterface.OnCancelListener {

	private Context context;
	private KeeworldApplication mApp;
	private Layer layer;
	private EditText layerNameEditor;
	private Spinner layerTypeSpinner;
	private View layerTypeOptions;
	/**
	 * Spinner position of the layer's type when the dialog opened. OK compares against it to
	 * decide whether the type must be rebuilt. It is set only for an existing layer.
	 */
	private int previousLayerType;

	public LayerDialog(Context context, KeeworldApplication app, Layer layer) {
		super(context);
		this.context = context;
		this.mApp = app;
		this.layer = layer;
		init();
	}

	public LayerDialog(Context context, KeeworldApplication app, int theme, Layer layer) {
		super(context, theme);
		this.context = context;
		this.layer = layer;
		this.mApp = app;
		init();
	}

	private void init() {
		this.setCancelable(true);
		this.setOnCancelListener(this);
	    this.setTitle(R.string.edit_layer);
		LayoutInflater inflater = this.getLayoutInflater();
	    View v = inflater.inflate(R.layout.edit_layer, null);
	    v.findViewById(R.id.cancel).setOnClickListener(layerEditorOnCancelClick);
	    v.findViewById(R.id.ok).setOnClickListener(layerEditorOnOKClick);
	    
	    layerNameEditor = (EditText)v.findViewById(R.id.edit_layer_name);
	    layerTypeSpinner = (Spinner)v.findViewById(R.id.edit_layer_type);
	    layerTypeOptions = v.findViewById(R.id.edit_layer_type_options);
	    
	    // A null layer means a new layer is being created: options and delete are hidden and no
	    // item listener is attached.
	    if (layer != null) {
		    layerNameEditor.setText(layer.getName());
		    layerTypeSpinner.setOnItemSelectedListener(editLayerTypeItemSelected);
		    
		    LayerType type = layer.getType();
		    if (type instanceof SolidColourLayerType) {
		    	layerTypeSpinner.setSelection(0);
		    	previousLayerType = 0;
		    }
		    else if (type instanceof WallpaperLayerType) {
		    	layerTypeSpinner.setSelection(1);
		    	previousLayerType = 1;
		    }
		    else if (type instanceof PocketLayerType) {
		    	layerTypeSpinner.setSelection(2);
		    	previousLayerType = 2;
		    }
		    else if (type instanceof WidgetLayerType) {
		    	layerTypeSpinner.setSelection(3);
		    	previousLayerType = 3;
		    }
		    
		    // Only types with a configure intent have an options button; other types hide it.
		    if (layer.getType().getConfigureIntent() != null) {
		    	layerTypeOptions.setOnClickListener(editLayerTypeOptionsOnClick);
		    }
		    else {
		    	layerTypeOptions.setVisibility(View.GONE);
		    }
		    
		    v.findViewById(R.id.delete).setOnClickListener(editLayerDeleteOnClick);
	    }
	    else {
	    	layerTypeOptions.setVisibility(View.GONE);
	    	v.findViewById(R.id.delete).setVisibility(View.GONE);
	    }
		this.setContentView(v);
	}
	
	@Override
	public void show() {
		super.show();
		// Set after super.show, once the window is showing, to stretch the dialog to full width
		// with content height.
		this.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}
	
	private View.OnClickListener layerEditorOnCancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LayerDialog.this.dismiss();
			LayerDialog.this.layer = null;
			LayerDialog.this.layerNameEditor = null;
			LayerDialog.this.layerTypeSpinner = null;
			LayerDialog.this.layerTypeOptions = null;
		}
	};
	
	private View.OnClickListener layerEditorOnOKClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {	
			// Read before dismiss, because the spinner field is nulled a few steps later.
			int newLayerType = LayerDialog.this.layerTypeSpinner.getSelectedItemPosition();
			
			if (layer == null) {
				LayerType lt = null;
				
				switch (newLayerType) {
				case 0:
					lt = new SolidColourLayerType(mApp.getWorld(), mApp);
					break;
				case 1:
					lt = new WallpaperLayerType(mApp.getWorld(), mApp);
					break;
				case 2:
					lt = new PocketLayerType(mApp.getWorld(), mApp);
					break;
				case 3:
					lt = new WidgetLayerType(mApp.getWorld(), mApp);
					break;
				}
				
				layer = new Layer(mApp, layerNameEditor.getText().toString(), lt, 1.0f);
				
				mApp.addLayer(layer, true);
				
				LayerDialog.this.dismiss();
				layerNameEditor = null;
				layerTypeSpinner = null;
				layerTypeOptions = null;
				
				// For a new wallpaper layer, setupWallpaper with reorder true moves it from the
				// end of the list to index 0.
				if (newLayerType == 1) {
					setupWallpaper(layer, true);
				}
				
				// The solid colour type opens its configure activity with the layer id as an extra
				// and keeps the layer field. Other types are reconfigured at once and sized to the
				// current GL width and height.
				if (lt instanceof SolidColourLayerType) {
					Intent intent = lt.getConfigureIntent();
					intent.putExtra("com.draritix.keeworld.layer.id", layer.getId());
					context.startActivity(intent);
				}
				else {
					layer = null;
					lt.reconfigure();
					lt.onSizeChange(OpenGLContext.width, OpenGLContext.height);
				}
			}
			else {
				// need to check type
				layer.setName(layerNameEditor.getText().toString());
				LayerDialog.this.dismiss();
				layerNameEditor = null;
				layerTypeSpinner = null;
				layerTypeOptions = null;
	
				// On a type change, the old type is uninstalled and the layer's preferences are
				// deleted before the new type is attached. If the position is unchanged, only the
				// rename is saved.
				if (newLayerType != previousLayerType) {
					layer.getType().uninstall();
					layer.deletePreferences();
					
					LayerType lt = null;
					
					switch (newLayerType) {
					case 0:
						lt = new SolidColourLayerType(mApp.getWorld(), mApp);
						layer.setType(lt);
						break;
					case 1:
						lt = new WallpaperLayerType(mApp.getWorld(), mApp);
						layer.setType(lt);
						break;
					case 2:
						lt = new PocketLayerType(mApp.getWorld(), mApp);
						layer.setType(lt);
						break;
					case 3:
						lt = new WidgetLayerType(mApp.getWorld(), mApp);
						layer.setType(lt);
						break;
					}
					
					// Runs after deletePreferences and setType, so the wallpaper type it writes
					// lands in the cleared preferences and its reconfigure call hits the new type.
					if (newLayerType == 1) {
						setupWallpaper(layer, false);
					}
				
					mApp.saveLayers();
					
					if (lt instanceof SolidColourLayerType) {
						Intent intent = lt.getConfigureIntent();
						intent.putExtra("com.draritix.keeworld.layer.id", layer.getId());
						context.startActivity(intent);
					}
					else {
						layer = null;
						lt.reconfigure();
						lt.onSizeChange(OpenGLContext.width, OpenGLContext.height);
					}
				}
				else {
					layer = null;
					mApp.saveLayers();
				}
			}
		}
	};
	
	private View.OnClickListener editLayerTypeOptionsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View opts) {
			// Copies the intent so the id extra is not added to the type's own intent object.
			Intent intent = layer.getType().getConfigureIntent();
			if (intent != null) {
				Intent nIntent = new Intent(intent);
				nIntent.putExtra("com.draritix.keeworld.layer.id", layer.getId());
				context.startActivity(nIntent);
			}
		}
	};
	
	private View.OnClickListener editLayerDeleteOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View delete) {
			LayerDialog.this.dismiss();
			layerNameEditor = null;
			layerTypeSpinner = null;
			layerTypeOptions = null;
			
			mApp.deleteLayer(layer);
			layer = null;
			mApp.saveLayers();
		}
	};
	
	private AdapterView.OnItemSelectedListener editLayerTypeItemSelected = new AdapterView.OnItemSelectedListener() {
		 @Override
		 public void onItemSelected(AdapterView<?> aView, View view, int position, long id) {    
			//check cases from layertypelist
			if (position != previousLayerType) {
				layerTypeOptions.setVisibility(View.GONE);
			}
			else if (layer.getType().getConfigureIntent() != null) {
				layerTypeOptions.setVisibility(View.VISIBLE);
			}
		  }

		  @Override
		  public void onNothingSelected(AdapterView<?> aView) {

			layerTypeOptions.setVisibility(View.GONE);
		  }
	};
	
	private void setupWallpaper(Layer layer, boolean reorder) {
		SharedPreferences sp = layer.getPreferences();
		// Writes the theme wallpaper type and deletes the stored image file, so the wallpaper layer
		// starts again from its first setting.
		sp.edit().putInt(WallpaperLayerType.CONFIG_WALLPAPER_TYPE, WallpaperLayerType.CONFIG_WALLPAPER_TYPE_THEME).commit();
		// Writes the theme wallpaper type and removes the stored image file for this layer id,
		// then reconfigures the layer's current type from those settings.
		mApp.deleteFile("image" + layer.getId());
		layer.getType().reconfigure();
		if (reorder) {
			// Example: with four layers, from is 3, and the last layer is removed and reinserted
			// at index 0, shifting the other three up by one before saving.
			int from = mApp.layers.size()-1;
			int to = 0;
			Layer rem = mApp.layers.remove(from);
			mApp.layers.add(to, rem);
			mApp.saveLayers();
		}
	}
	
	public void setLayer(Layer layer) {
		this.layer = layer;
	}

	public Layer getLayer() {
		return layer;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.layer = null;
		layerNameEditor = null;
		layerTypeSpinner = null;
		layerTypeOptions = null;
	} 
}
