package com.draritix.keeworld;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.layers.Layer;
import com.draritix.keeworld.layers.LayerType;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.layers.SolidColourLayerType;
import com.draritix.keeworld.layers.WallpaperLayerType;
import com.draritix.keeworld.layers.WidgetLayerType;
import com.draritix.opengl.OpenGLContext;

import dalvik.system.VMRuntime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Application instance containing a list of layers for the Keeworld instance.
 *
 */
public class KeeworldApplication extends Application implements ThemeManager.OnThemeChangedListener {
	
	public static final String EXTRA_LAYERID = "com.draritix.keeworld.layer.id";

	/**
	 * Taken from the resource integer R.integer.mode in onCreate.
	 */
	public static final int MODE_DEMO = 2, MODE_FULL = 1;
	
	public ArrayList<Layer> layers;
	/**
	 * Starts at 2; loadLayers and addLayer reset it to the last index.
	 */
	public int currentLayerIndex = 2;	// current layer position
	
	private int mode;
	private ArrayList<KeeworldReceiver> mReceivers;
	private ThemeManager themeManager;
	private Runnable onLowRAMRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(Global.LOG_TAG, "Cleaning up application cache due to low RAM");
			// This runs through OpenGLContext's low-RAM handler and empties both caches, under the
			// same locks as the put, get and remove methods.
			synchronized (bitmapCache) {
				bitmapCache.clear();
			}
			synchronized (textCache) {
				textCache.clear();
			}
			System.gc();
		}
	};
	
	/** Reference to the current WorldActivity **/
	private WeakReference<WorldActivity> world = new WeakReference<WorldActivity>(null);
	
	private HashMap<ComponentName, Bitmap> bitmapCache = new HashMap<ComponentName, Bitmap>(50);
	private HashMap<ComponentName, String> textCache = new HashMap<ComponentName, String>(50);
	
	/** The single instance of the KeeWorld instance **/
	private static KeeworldApplication instance = null;
	
	@Override
	public void onCreate() {
		// Raises the minimum heap to 4 MB before anything else is set up.
		VMRuntime.getRuntime().setMinimumHeapSize(4 * 1024 * 1024);
		
		instance = this;
		
		mode = getResources().getInteger(R.integer.mode);
		mReceivers = new ArrayList<KeeworldReceiver>(2);
		OpenGLContext.addOnLowRAMHandler(onLowRAMRunnable);
		themeManager = new ThemeManager(getResources(), getPackageManager());
		themeManager.mContext = this;
		// The saved theme is applied before this object registers as a listener, so the initial
		// setTheme does not trigger a save or a GL reload here.
		String themeComponentPath = getSharedPreferences("com.draritix.keeworld",MODE_PRIVATE).getString("theme.component", null);
		if (themeComponentPath != null) {
			themeManager.setTheme(themeManager.queryTheme(ComponentName.unflattenFromString(themeComponentPath)));
		}
		themeManager.addOnThemeChangedListener(this);
		super.onCreate();
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getLayerType(Class<T> layerType) {
		for (Layer l : layers) {
			LayerType lt = l.getType();
			if (layerType.equals(lt.getClass())) {
				return (T)lt;
			}
		}
		return null;
	}
	
	public static KeeworldApplication getInstance() {
		return instance;
	}
	
	/**
	 * @return The theme manager.
	 */
	public ThemeManager getThemeManager() {
		return themeManager;
	}
	
	/**
	 * @return Either {@link #MODE_DEMO} or {@link #MODE_FULL}.
	 */
	public int getMode() {
		return mode;
	}
	
	@Override
	public void onTerminate() {
		for (KeeworldReceiver kr : mReceivers) {
			unregisterReceiver(kr);
		}		
		OpenGLContext.removeOnLowRAMHandler(onLowRAMRunnable);
		super.onTerminate();
	}	
	/**
	 * A convenience method for querying for the single layer instance matching the provided layer ID.
	 * If none could be found, then null is returned.
	 */
	public Layer getLayer(long layerID) {
		for (Layer l : layers) {
			if (l.getId() == layerID)
				return l;
		}
		return null;
	}
	
	/**
	 * Adds the layer to the top of the layer list. The layer list is saved if requested,
	 * otherwise the layer type is reconfigured.
	 * @param layer
	 * @param saveLayers
	 */
	public void addLayer(Layer layer, boolean saveLayers) {
		LayerType type = layer.getType();
		layers.add(layer);
		// The new layer becomes current. With saveLayers false its type is reconfigured instead,
		// which loadLayers relies on for each restored layer.
		currentLayerIndex = layers.size() - 1;
		if (saveLayers) {
			saveLayers();
		} else {
			type.reconfigure();
		}
	} 
	
	/**
	 * Removes the provided layer from the visible layers list.
	 * @param layer
	 */
	public void deleteLayer(Layer layer) {
		layers.remove(layer);
		layer.getType().uninstall();
		layer.deletePreferences();
		// The current index falls back to the top layer. It becomes -1 if the list empties, and
		// the removal is not saved here.
		currentLayerIndex = layers.size() - 1;
	} 
	
	/**
	 * Saves the information of each layer (id, name, type class and alpha) into an internal storage file.
	 */
	public void saveLayers() {
		// Use DataOutputStream to write the fields of each layer in order; it is closed however
		// the writing ends
		try (DataOutputStream dos = new DataOutputStream(openFileOutput("layers_loaded", MODE_PRIVATE))) {
			for (Layer layer : layers) {
				dos.writeLong(layer.getId());
				dos.writeUTF(layer.getName());			
				dos.writeUTF(layer.getType().getClass().getName());
				dos.writeFloat(layer.getAlpha());
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Closes the layer stack if not null, otherwise does nothing.
	 */
	public void closeLayers() {
		if (layers != null) {
			for (Layer l : layers) {
				l.getType().onUnload();
			}
			layers.clear();
			layers = null;
		}
	}
	
	/**
	 * Loads the layers file and converts its entries to {@link Layer} objects to be
	 * put in the list. If the file is missing or unreadable, the default layers are created.
	 */
	@SuppressWarnings("unchecked")
	public void loadLayers() {
		if (layers == null) {
			layers = new ArrayList<Layer>(4);
			// Read and put entries into a layer stack
			try {
				long layerID;
				String layerLabel, layerClassName; float layerAlpha;
				DataInputStream dis = new DataInputStream(openFileInput("layers_loaded"));			
				// Reading continues until EOF. A layer whose class is missing or cannot be
				// instantiated is skipped after its whole record has been read.
				while(true) {
					try {
						layerID = dis.readLong();
						layerLabel = dis.readUTF();
						layerClassName = dis.readUTF();
						// read the whole record first so a missing class doesn't misalign the stream
						layerAlpha = dis.readFloat();
						Class<LayerType> layerClass = (Class<LayerType>)Class.forName(layerClassName);
						LayerType type = layerClass.newInstance();
						type.setApplication(this);
						type.setWorld(world.get());
						Layer layer = new Layer(this, layerLabel, type, layerAlpha);
						layer.setId(layerID);
						addLayer(layer, false);
					} catch (EOFException e) {
						break; // finished reading normally
					} catch (IOException e) {
						// Something unexpected happened, just reset the file
						deleteFile("layers_loaded");
						layers.clear();
						// A corrupt file is deleted and then treated as missing, which falls
						// through to building the default layers.
						throw new FileNotFoundException();
					} catch (ClassNotFoundException e) {
                        Log.e(Global.LOG_TAG, "Could not find LayerType class", e);
					} catch (IllegalAccessException e) {
                        Log.e(Global.LOG_TAG, "Could not instantiate LayerType class", e);
					} catch (InstantiationException e) {
                        Log.e(Global.LOG_TAG, "Could not instantiate LayerType class", e);
					}
				}
				dis.close();
			} catch (FileNotFoundException e) {		
				
				// The default stack runs bottom to top: solid colour, wallpaper, widgets, then
				// pocket.
				SolidColourLayerType solidcl = new SolidColourLayerType(world.get(), this);
				WallpaperLayerType wl = new WallpaperLayerType(world.get(), this);
				WidgetLayerType wtl = new WidgetLayerType(world.get(), this);
				// use the defaults res array for configuring the solid colour layer type colour
				int[] defaultSolidColours = getResources().getIntArray(R.array.defaults_solidcolourlayertype_colours);
				// The defaults array must hold at least three entries, in red, green, blue order. They
				// are stored as the layer's colour, which addLayer's reconfigure reads.
				Layer solidLayer = new Layer(this, solidcl.getName(), solidcl, 1f);
				solidLayer.getPreferences().edit().putFloat("background.colour.r", defaultSolidColours[0])
				.putFloat("background.colour.g", defaultSolidColours[1])
				.putFloat("background.colour.b", defaultSolidColours[2])
				.commit();
				
				addLayer(solidLayer, false);
				addLayer(new Layer(this, wl.getName(), wl, 1f), false);
				addLayer(new Layer(this, wtl.getName(), wtl, 1f), false);
				PocketLayerType pl = new PocketLayerType(world.get(), this);
				addLayer(new Layer(this, pl.getName(), pl, 1f), false);
				saveLayers();
			} catch (IOException e) { }
			currentLayerIndex = layers.size() - 1;
		}
	}
	
	/**
	 * Register an intent listening filter and bind it to the provided intent received callback.
	 * This should be done when the object requiring the listener comes into existence (ie onCreate or onStart).
	 * @param filter	The intent filter.
	 * @param callback	The object that receive the intent.
	 */
	public void registerIntentReceiver(IntentFilter filter, IntentReceivedCallback callback) {
		KeeworldReceiver kr = new KeeworldReceiver(filter, callback);
		mReceivers.add(kr);
		registerReceiver(kr, filter);
	}
	
	/**
	 * Removes the intent listener for the provided intent filter and callback and removes
	 * the KeeworldReceiver from this instance.
	 * This should be done when the object requiring the listener finished (ie onDestroy or onStop).
	 * @param filter	The intent filter.
	 * @param callback	The object that should be receiving the intent.
	 */
	public void unregisterIntentReceiver(IntentFilter filter, IntentReceivedCallback callback) {
		for (KeeworldReceiver kr : mReceivers) {
			// Filter and callback are matched by reference, so the same objects that were
			// registered must be passed in. Only the first match is removed, and the loop breaks
			// right after the removal so the iterator is not touched again.
			if (kr.filter == filter && kr.callback == callback) {
				mReceivers.remove(kr);
				unregisterReceiver(kr);
				break;
			}
		}
		
	}
	
	/**
	 * @return	The reference to the WorldActivity instance currently active.
	 */
	public WorldActivity getWorld() {
		return world.get();
	}
	
	/**
	 * Sets the reference to the world instance and provides it to all LayerType's.
	 * @param world	The instance of WorldActivity to reference.
	 */
	public void setWorld(WorldActivity world) {
		// A weak reference is kept so the application does not hold on to a finished activity.
		this.world = new WeakReference<WorldActivity>(world);
		if (layers != null) {
			for (Layer layer : layers) {
				layer.getType().setWorld(world);
			}
		}
	}
	
	/**
	 * Caches the bitmap object provided against the provided ComponentName.
	 * @param componentName	Component name to reference.
	 * @param icon	The bitmap icon to reference.
	 */
	public void putBitmapCache(ComponentName componentName, Bitmap icon) {
		synchronized (bitmapCache) {
			bitmapCache.put(componentName, icon);
		}
	}
	
	/**
	 * Retrieves a cache bitmap icon for the provided component name.
	 * @param componentName	Component name to retrieve a bitmap for.
	 * @return The requested bitmap icon.
	 */
	public Bitmap getBitmapCache(ComponentName componentName) {
		synchronized (bitmapCache) {
			return bitmapCache.get(componentName);
		}
	}
	
	/**
	 * Removes the provided component name from the bitmap cache.
	 * @param componentName	Component name to release.
	 */
	public void removeBitmapCache(ComponentName componentName) {
		synchronized (bitmapCache) {
			bitmapCache.remove(componentName);
		}
	}
	
	/**
	 * Caches the string provided for the provided ComponentName.
	 * @param componentName	Component name to reference.
	 * @param cachedString	The string to cache against the component name.
	 */
	public void putTextCache(ComponentName componentName, String cachedString) {
		synchronized (textCache) {
			textCache.put(componentName, cachedString);
		}
	}
	
	/**
	 * Retrieves a string that has been cached for the provided component name.
	 * @param componentName	Component name to retrieve stored string for.
	 * @return The requested string.
	 */
	public String getTextCache(ComponentName componentName) {
		synchronized (textCache) {
			return textCache.get(componentName);
		}
	}
	
	public void removeTextCache(ComponentName componentName) {
		synchronized (textCache) {
			textCache.remove(componentName);
		}
	}
	
	public void onThemeChanged(ThemeManager.ThemeInfo theme) {
		WorldActivity world = getWorld();
		if (world != null) {
			world.reloadGL();
		}
		if (theme != null) {
			// The theme is stored as a flattened component name, which onCreate reads back with
			// unflattenFromString.
			ComponentName c = new ComponentName(theme.packageName, theme.name);
			getSharedPreferences("com.draritix.keeworld", MODE_PRIVATE).edit().putString("theme.component", c.flattenToString()).commit();
		} else {
			getSharedPreferences("com.draritix.keeworld", MODE_PRIVATE).edit().remove("theme.component").commit();
		}
	}
	
}
