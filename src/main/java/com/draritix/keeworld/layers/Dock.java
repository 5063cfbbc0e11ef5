/*
 * Renders a bottom dock of up to five launcher shortcuts on an OpenGL layer and turns taps on it
 * into item clicks or activity launches. setDefaultItems or setItems fill mItems. draw then, under
 * lock, calls reloadTextures, which rebuilds the background plane, refreshes the browser slot's
 * intent through reloadBrowser and findPreferredBrowser, and lets initItemData build an icon plane
 * and an optional title plane per item, placed by getItemX and getGap. handleInput tests touch-up
 * coordinates through getRectPos and itemContains against the cached rectangle from getRect. The
 * icon, title and plane arrays are indexed in step with mItems.
 */
package com.draritix.keeworld.layers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.draritix.keeworldlstar.R;
import com.draritix.input.InputGrid;
import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.KeeworldApplication;
import com.draritix.keeworld.ThemeManager;
import com.draritix.keeworld.WorldActivity;
import com.draritix.opengl.Plane;
import com.draritix.opengl.TextTexture;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Dock implements InputGrid.InputHandler {
	/**
	 * Size of every per-slot array. initItemData indexes these arrays by mItems position, so
	 * mItems must not hold more entries than this.
	 */
	private static final int MAX_NO_ITEMS = 5;
	/**
	 * Titles longer than this are cut to seven characters plus "..", so a ten-character title
	 * becomes nine characters.
	 */
	private static final int MAX_CHAR_TITLE = 8;
	private static final Uri BROWSER_DATA = Uri.parse("http://www.google.com");
	/**
	 * When true, initItemData picks each slot's icon by position through loadDefaultItemTexture;
	 * when false, it uses the item's own icon. It also decides in reloadTextures whether every
	 * icon texture is unloaded or only those of DockActionItem entries.
	 */
	public static boolean useFixIcons = true;
	/**
	 * When true, loadDefaultItemTexture first tries the launched activity's icon before the
	 * theme's per-slot image.
	 */
	public static boolean useActionIcons = true;
	
	private enum Gap { BOTTOM, BOTTOM_TEXT, INNER, OUTER };
	private PocketLayerType mLayer;
	private KeeworldApplication mApp;
	private TextPaint textPaint = null;
	private Plane plnDock; 
	private Plane plnItems[] = new Plane[MAX_NO_ITEMS];
	private Plane plnTextItems[] = new Plane[MAX_NO_ITEMS];
	private Texture texDock = null;
	private Texture texItems[] = new Texture[MAX_NO_ITEMS];
	private TextTexture texTextItems[] = new TextTexture[MAX_NO_ITEMS];
	/**
	 * Guards the rebuild-and-draw pass in draw and the rectangle computation in getRect.
	 */
	private Object lock = new Object();
	public ArrayList<ActionItem> mItems = new ArrayList<ActionItem>();
	private ThemeManager themeManager;
	/**
	 * Component of the preferred browser last put into the browser slot, or null when that slot
	 * uses the generic view intent.
	 */
	private ComponentName mBrowser = null;
	/**
	 * Position of the browser entry in mItems. setDefaultItems sets it to 2; it is -1 before that.
	 */
	private int mIndexBrowser = -1; 
	/**
	 * draw and setDefaultItems do nothing until this is true.
	 */
	public boolean isAppDataReady = false;
	
	/**
	 * Cached result of getRect, cleared only by destroy.
	 */
	private RectF mDockRect = null;
	
	/**
	 * OUTER and INNER need texItems[0] loaded, since both split the width left over by five icons
	 * of that width. With a 480 wide layer and 70 wide icons, 130 remains: OUTER is 130/4 = 32.5
	 * and INNER is 130/8 = 16.25, so two outer margins and four inner gaps add up to exactly 130.
	 * BOTTOM and BOTTOM_TEXT are fixed offsets scaled by screen density.
	 */
	private float getGap(Gap type, Context context) {
		float gap = 0.0f;
		
		float density = context.getResources().getDisplayMetrics().density;

		switch (type) {
			case OUTER:
				gap = (mLayer.width-(texItems[0].width*MAX_NO_ITEMS))/(float)(MAX_NO_ITEMS-1);
				break;
				
			case INNER:
				gap = (mLayer.width-(texItems[0].width*MAX_NO_ITEMS))/(float)(MAX_NO_ITEMS+3);
				break;
				
			case BOTTOM:
				gap = 18.0f*density;
				break;
				
			case BOTTOM_TEXT:
				gap = 5.0f*density;
				break;
		}
		
		return gap;
	}
	
	public static boolean isDockEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("dock.show", true);
	}
	
	public static boolean showAppNames(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("dock.app.names.show", true);
	}
	
	public static class DockActionItem extends ActionItem {

		public DockActionItem(String title, Texture icon, Intent intent) {
			super(title, icon, intent);
		}
	}
	
	/**
	 * Side length of the square that app icons are scaled to: 47 density-independent pixels.
	 */
	private static float getItemSide(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return 47.0f*density;
	}
	
	/**
	 * Loads the themed dock background right away. reloadTextures replaces the arrays again before
	 * any item is built.
	 */
	Dock(PocketLayerType layer, KeeworldApplication app) {
		mLayer = layer;
		mApp = app;
		
		themeManager = app.getThemeManager();
		
		texDock = TextureLoader.load(texDock, themeManager.getDrawable("dock_bg", R.drawable.dock_bg), Config.ARGB_8888);
	    
		plnItems = new Plane[MAX_NO_ITEMS];
		texItems = new Texture[MAX_NO_ITEMS];
		texTextItems = new TextTexture[MAX_NO_ITEMS];
	}
	
	/**
	 * Height of the dock band, taken from the cached rectangle.
	 */
	Float getHeight() {
		RectF rect = getRect();
		return rect.height();
	}

	/**
	 * Releases all icon and title textures and the background, drops the planes, and clears the
	 * cached rectangle so a later getRect recomputes it from the current layer height.
	 */
	public void destroy() {
		unloadItemTextures();
		
		boolean withText = showAppNames(mApp);
		
		for(int i=0; i<plnItems.length; i++) {
			if(plnItems[i] != null) {
				plnItems[i] = null;
			}
			
			if(withText && plnTextItems[i] != null) {
				plnTextItems[i] = null;
			}
		}
		
		if(texDock != null) {
			TextureLoader.unload(texDock);
			texDock = null;
		}
		
		mDockRect = null;
	}
	
	/**
	 * With force, every non-null icon texture is released; otherwise only slots whose item is a
	 * DockActionItem are released. A slot beyond the end of mItems makes get throw, which is
	 * swallowed and counted as not a DockActionItem.
	 */
	private void unloadTextures(boolean force) {
		int l = texItems.length;
		for(int i=0; i<l; i++) {
			boolean isDockActionItem = false;
			try	{
				isDockActionItem = mItems.get(i) instanceof DockActionItem;
			} catch(Exception ex) {
				
			}
			
			if((force || isDockActionItem) && texItems[i] != null) {
				TextureLoader.unload(texItems[i]);
				texItems[i] = null;
			}
		}
	}
	
	private void unloadTextTextures() {
		// Also run when titles are hidden, so text textures built before they were turned off
		// are released.
		int l = texTextItems.length;
		for(int i=0; i<l; i++) {
			if(texTextItems[i] != null) {
				TextureLoader.unload(texTextItems[i].getTexture());
				texTextItems[i] = null;
			}
		}
	}
	
	void unloadItemTextures() {
		unloadTextures(true);
		unloadTextTextures();
	}
	
	/**
	 * Keeps the browser slot in line with the system's preferred browser. A new or changed
	 * preferred component gets a launcher intent for that component, and losing a preference
	 * reverts the slot to a generic view intent. If the found and stored components are both null,
	 * or are equal, nothing changes.
	 */
	private void reloadBrowser() {
		ComponentName cn = findPreferredBrowser();
		
		boolean doReload = false;
		
		if(cn != null && mBrowser != null) { 
			if(mBrowser.equals(cn)) {
				doReload = false;
			} else {
				doReload = true;
			}
		} else if(cn != null) {
			doReload = true;
		} else if(cn == null && mBrowser != null) {
			// The preference was cleared, so the slot falls back to a view intent for the web
			// address, which the system resolves at launch.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(BROWSER_DATA);
			
			mBrowser = cn;
			
			try {
				mItems.get(mIndexBrowser).intent = intent;
			} catch (ArrayIndexOutOfBoundsException ex) {
				Log.e("keeworld", "(A) @Dock index: "+mIndexBrowser, ex);
			}
			
			return;
		}
		
		if(doReload) {
			mBrowser = cn;
			
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(cn);
				
				mItems.get(mIndexBrowser).intent = intent;
			} catch (ArrayIndexOutOfBoundsException ex) {
				Log.e("keeworld", "(B) @Dock index: "+mIndexBrowser, ex);
			}
		}
	}
	
	/**
	 * Rebuilds everything the draw pass needs, in order: the background plane stretched to the
	 * layer width, the title paint, fresh per-slot arrays, the browser intent, and then the item
	 * planes. It runs inside draw's lock before any plane is drawn.
	 */
	private void reloadTextures(boolean unload) {
		if(unload) {
			unloadTextures(useFixIcons);
			unloadTextTextures();
			if(texDock != null) {
				TextureLoader.unload(texDock);
			}
		}
		
		texDock = TextureLoader.load(texDock, themeManager.getDrawable("dock_bg", R.drawable.dock_bg), Config.ARGB_8888);
		texDock.updateWidth(mLayer.width);
		
		// new dock plane with the initial dimensions
	    plnDock = new Plane();
	    plnDock.setTexture(texDock);
	    plnDock.setDimensions(texDock.getWidth(), texDock.getHeight());
	    plnDock.setPosition(0, 0, 0);
	    // setting up the paint for the text
	    textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		int txtCol = themeManager.getColor("dock_text_color_default", R.color.dock_text_color_default);
		textPaint.setColor(txtCol);
		// Titles use 65 percent of the layer's text height.
		float txtSize = mLayer.getTextHeight()*0.65f;
		textPaint.setTextSize(txtSize);
		
		plnItems = new Plane[MAX_NO_ITEMS];
		texItems = new Texture[MAX_NO_ITEMS];
		texTextItems = new TextTexture[MAX_NO_ITEMS];
		
		reloadBrowser();
		
		initItemData();
	}

	/**
	 * Uses the icon texture the item already carries, with no scaling or fallback.
	 */
	private void loadItemTexture(int no) {
		texItems[no] = mItems.get(no).getIcon();
	}
	
	/**
	 * Returns null without trying when this is the browser slot and no preferred browser is known,
	 * so loadDefaultItemTexture falls back to the theme image. Otherwise it takes the icon of the
	 * intent's component, or of whatever activity the intent resolves to, scales it to a
	 * getItemSide square and uploads it. Any exception also yields null.
	 */
	private Texture loadAppIcon(int no) {
		Texture texture = null;
		
		if(!(mIndexBrowser >= 0 && no == mIndexBrowser && mBrowser == null)) {
			try	{
				ActionItem item = mItems.get(no);
				ComponentName comp = item.getIntent().getComponent();
				
				Drawable icon;
				if(comp == null) {
					icon = mApp.getPackageManager().getActivityIcon(item.getIntent());
				} else {
					icon = mApp.getPackageManager().getActivityIcon(comp);
				}
				
				Bitmap b = null;
				
				float itemSide = getItemSide(mApp);
				
				if(icon instanceof BitmapDrawable) {
					BitmapDrawable bIcon = (BitmapDrawable)icon;
					
					b = bIcon.getBitmap();
					
					b = Bitmap.createScaledBitmap(b, (int)itemSide, (int)itemSide, true);
				}
				else {
					// Non-bitmap drawables are rendered at their intrinsic size into a new bitmap
					// before scaling.
					b = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Config.ARGB_8888);
					Canvas canvas = new Canvas(b);
					icon.setBounds(0,  0,  icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
					icon.draw(canvas);

					float w = b.getWidth();
					float h = b.getHeight();

					if ((w <= 0) && (h <= 0)) {
						// couldn't resolve the icon, discard it
						b.recycle();
						b = null;
					}
					else {
						b = Bitmap.createScaledBitmap(b, (int)itemSide, (int)itemSide, true);
					}
				}

				// load the texture ONLY IF we managed to load the icon
				if (b != null) {
					texture = TextureLoader.load(texItems[no], b, false, Config.ARGB_8888);
				}
			} catch(Exception ex) {
				
			}
		}
		
		return texture;
	}
	
	/**
	 * Tries the app icon first when useActionIcons allows, then the theme image for positions 0 to
	 * 4. If neither loads, the slot keeps its previous texture.
	 */
	private void loadDefaultItemTexture(int no) {
		Texture t = null;
		
		if(useActionIcons) {
			t = loadAppIcon(no);
			if(t != null) {
				texItems[no] = t;
				return;
			}
		}
		
		switch(no) {
			case 0:
				t = TextureLoader.load(texItems[no], themeManager.getDrawable("ic_dock_1", R.drawable.ic_dock_1), Config.ARGB_8888);
				break;
			case 1:
				t = TextureLoader.load(texItems[no], themeManager.getDrawable("ic_dock_2", R.drawable.ic_dock_2), Config.ARGB_8888);
				break;
			case 2:
				t = TextureLoader.load(texItems[no], themeManager.getDrawable("ic_dock_3", R.drawable.ic_dock_3), Config.ARGB_8888);
				break;
			case 3:
				t = TextureLoader.load(texItems[no], themeManager.getDrawable("ic_dock_4", R.drawable.ic_dock_4), Config.ARGB_8888);
				break;
			case 4:
				t = TextureLoader.load(texItems[no], themeManager.getDrawable("ic_dock_5", R.drawable.ic_dock_5), Config.ARGB_8888);
				break;
		}
		
		// keep the texture ONLY IF we managed to load it
		if (t != null) {
			texItems[no] = t;
		}
	}

	/**
	 * Returns the first preferred activity that is also among the activities handling a view of
	 * the web address, matched by class and package name. Returns null when no preference matches.
	 */
	private ComponentName findPreferredBrowser() {
		// find the Browser data
		PackageManager pm = mApp.getPackageManager();
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(BROWSER_DATA);
		
		List<ResolveInfo> browserInfoList = pm.queryIntentActivities(browserIntent, 0);
		
		List<IntentFilter> outFilters = new ArrayList<IntentFilter>();
		List<ComponentName> outActivities = new ArrayList<ComponentName>();
		
		pm.getPreferredActivities(outFilters, outActivities, null);
		
		if(outActivities.size() > 0) {
			for(ComponentName cn : outActivities) {
				String cnClass = cn.getClassName();
				String cnPkg = cn.getPackageName();
				
				for(ResolveInfo info : browserInfoList) {
					if(info.activityInfo.name.equals(cnClass) && info.activityInfo.packageName.equals(cnPkg)) {
						return cn;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds the five fixed entries in this order: mail, dialer, browser, camera capture and app
	 * store. All are non-draggable, and each also stores its intent under the "vnd.android/intent"
	 * data key. The browser must stay third because mIndexBrowser is fixed at 2.
	 */
	public void setDefaultItems(){
		if(isAppDataReady) {
			ArrayList<ActionItem> aitems = new ArrayList<ActionItem>();
			Resources res = mApp.getResources();
			
			ComponentName cn = new ComponentName("com.google.android.gm", "com.google.android.gm.ConversationListActivityGmail");
			
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(cn);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			ActionItem item;
			
			item = new DockActionItem(res.getString(R.string.dock_app_gmail), null, intent);
			item.isDraggable = false;
			item.data.put("vnd.android/intent", item.intent);
			aitems.add(item);
			
			// mode 2: demo mode
			if(mApp.getMode() == 2) {
				final WorldActivity wa = mApp.getWorld();
				
				// In demo mode the click shows a message instead of launching, because handleInput
				// prefers a listener over the intent.
				item.setOnClickListener(new ActionItem.OnClickListener() {
					
					@Override
					public boolean onActionItemClick(ActionItem item, RectF rect) {
						wa.showDemoMessage(R.string.demo_dock_gmail);
						return true;
					}
				});
			}
			
			intent = new Intent(Intent.ACTION_DIAL);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			item = new DockActionItem(res.getString(R.string.dock_app_phone), null, intent);
			item.isDraggable = false;
			item.data.put("vnd.android/intent", item.intent);
			aitems.add(item);
			
			mIndexBrowser = 2;
			
			if(mApp.getMode() == 2) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(BROWSER_DATA);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				item = new DockActionItem(res.getString(R.string.dock_app_browser), null, intent);
				item.isDraggable = false;
				item.data.put("vnd.android/intent", item.intent);
				aitems.add(item);
				
				final WorldActivity wa = mApp.getWorld();
				item.setOnClickListener(new ActionItem.OnClickListener() {
					
					@Override
					public boolean onActionItemClick(ActionItem item, RectF rect) {
						wa.showDemoMessage(R.string.demo_dock_browser);
						return true;
					}
				});
			} else {
				// get the Browser package name and activity
				cn = findPreferredBrowser();
				
				if(cn != null) {
					// Only the first browser found is stored here, so reloadBrowser later sees the
					// difference if the preference changes.
					if(mBrowser == null) {
						mBrowser = cn;
					}
					
					intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setComponent(cn);
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(BROWSER_DATA);
				}
				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				
				item = new DockActionItem(res.getString(R.string.dock_app_browser), null, intent);
				item.isDraggable = false;
				item.data.put("vnd.android/intent", item.intent);
				aitems.add(item);
			}

			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			item = new DockActionItem(res.getString(R.string.dock_app_camera), null, intent);
			item.isDraggable = false;
			item.data.put("vnd.android/intent", item.intent);
			aitems.add(item);
			
			cn = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
			
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(cn);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			item = new DockActionItem(res.getString(R.string.dock_app_market), null, intent);
			item.isDraggable = false;
			item.data.put("vnd.android/intent", item.intent);
			aitems.add(item);
			
			mItems = aitems;
		}
	}
	
	/**
	 * Replaces the list with the given items in order. Nothing is loaded until the next draw
	 * rebuilds textures.
	 */
	public void setItems(ActionItem... items) {
		ArrayList<ActionItem> aitems = new ArrayList<ActionItem>();
		
		for(ActionItem ai : items) {
			aitems.add(ai);
		}
		
		mItems = aitems;
	}

	/**
	 * For each item, builds a plane placed at getItemX across and the BOTTOM gap up, textured from
	 * the chosen icon. It adds a title plane at the BOTTOM_TEXT gap when names are shown and the
	 * title is not null. Icons must load before getItemX runs, since it reads texItems[0] for the
	 * gaps.
	 */
	public void initItemData() {
		int l = mItems.size();

		boolean withText = showAppNames(mApp);

		float density = mLayer.getApplication().getResources().getDisplayMetrics().density;
		
		for(int i=0; i<l; i++) {
			plnItems[i] = new Plane();
			
			if(useFixIcons) {
				loadDefaultItemTexture(i);
			} else {
				loadItemTexture(i);
			}
			
			plnItems[i].setDimensions(texItems[i].getWidth(), texItems[i].getHeight());
			plnItems[i].setTexture(texItems[i]);
			
			float itemX = getItemX(i, texItems[i].getWidth());
			float itemY = getGap(Gap.BOTTOM, mApp);
			plnItems[i].setPosition(itemX, itemY, 0);
			
			if(withText) {
				if(texTextItems[i] != null) {
					TextureLoader.unload(texTextItems[i].getTexture());
				}
				plnTextItems[i] = new Plane();
				String title = mItems.get(i).title;
				if(title != null) {
					// For example, "Calculator" becomes "Calcula..".
					if(title.length() > MAX_CHAR_TITLE) {
						title = title.substring(0, MAX_CHAR_TITLE-1) + "..";
					}
					
					// The title texture is at most as wide as its icon, one line, and centered.
					TextTexture tt = TextTexture.create(title, texItems[i].width, -1, textPaint, Layout.Alignment.ALIGN_CENTER); 
					tt.setWidthIsMax(true);
					tt.setHasBackground(false);
					tt.setPadding(3.0f*density, 2.0f*density); 
					tt.setMaxLines(1);
					tt.load();
					
			    	texTextItems[i] = tt;
			    	
			    	plnTextItems[i].setDimensions(texItems[i].getWidth(), tt.getHeight());
					plnTextItems[i].setTexture(tt.getTexture());
					plnTextItems[i].setPosition(itemX, getGap(Gap.BOTTOM_TEXT, mApp), 0);
				}
			}
		}
	}
	
	/**
	 * Returns the dock band along the bottom of the layer in top-down coordinates. It is as wide
	 * as the background texture and spans from layer height minus texture height to layer height.
	 * It is computed once and cached.
	 */
	RectF getRect() {
		RectF rect;
		
		if(mDockRect != null) {
			rect = mDockRect;
		} else {
			float tlx, tly, bry, brx;
			
			synchronized(lock) {
				tlx = 0;
				tly = mLayer.height-texDock.getHeight();
				bry = mLayer.height;
				brx = texDock.getWidth();
			}
			
			mDockRect = new RectF(tlx, tly, brx, bry);
			rect = mDockRect;
		}
		return rect;
	}

	public boolean contains(float x, float y) {
		RectF r = getRect();
		if (r != null) {
			return r.contains(x, y);
		}
		return false;
	}
	
	/**
	 * Using the numbers from getGap, slot 4 starts at 32.5 + 4*70 + 4*16.25 = 377.5 and ends at
	 * 447.5, leaving the same 32.5 margin as on the left.
	 */
	private float getItemX(int no, float w) {
		return getGap(Gap.OUTER, mApp) + no * w + no * getGap(Gap.INNER, mApp);
	}
	
	private void drawItem(int no) {
		plnItems[no].draw();
		
		if(showAppNames(mApp)) {
			plnTextItems[no].draw();
		}
	}

	/**
	 * Skips drawing until app data is ready and there are items. Textures and planes are rebuilt
	 * on each call before drawing, so the dock follows theme, icon and browser changes.
	 */
	public void draw(GL10 gl) {
		if(!isAppDataReady || mItems == null || mItems.size() == 0) {
			return;
		}
		
		synchronized(lock) {
			reloadTextures(true);
			
			plnDock.draw();
			
			for(int i=0; i<mItems.size(); i++) {
				drawItem(i);
			}
		}
	}
	
	/**
	 * A slot's hit area is its plane's horizontal span over the full height of the dock band, so
	 * taps on the title or above the icon still count.
	 */
	private boolean itemContains(int no, float x, float y) {
		RectF rect = getRect();
		
		float bot = mLayer.height;
		float top = bot - rect.height();
		float lef = plnItems[no].getX();
		float rig = plnItems[no].getX()+plnItems[no].width;
		
		RectF rf = new RectF(lef, top, rig, bot);
		
		return rf.contains(x, y);
	}

	/**
	 * Returns the index of the first slot hit, or -1.
	 */
	private int getRectPos(float x, float y) {
		// The grid hands over GL y (up from the bottom); this flips it back to the top-down axis
		// of getRect and itemContains.
		y = mLayer.height-y;
		
		int l = mItems.size();
		
		for (int i = 0; i < l; i++) {
			if (itemContains(i, x, y)) {
				return i;
			}
		}

		return -1;
	}
	
	@Override
	public boolean handleInput(MotionEvent ev) {
		if(mLayer.openedRibbonPocketin != null) {
			return false;
		};
		
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		} else if(ev.getAction() == MotionEvent.ACTION_UP) {
			float x = ev.getX();
			float y = ev.getY();
			
			int i = getRectPos(x, y);
			
			if(i < 0) {
				return false;
			} else {
				WorldActivity world = mLayer.world;
				
				if(world == null) {
					return false;
				}
				
				if(i<mItems.size()) {
					ActionItem ai = mItems.get(i);
					
					ActionItem.OnClickListener clickListener = ai.getOnClickListener();
					if(clickListener != null) {
						clickListener.onActionItemClick(ai, null);
					} else {
						Intent intent = ai.intent;
						
						if(intent != null) {
							if(!world.safeStartActivity(intent)) {
								Toast.makeText(world, R.string.toast_fail_launch_item, Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					Toast.makeText(world, R.string.toast_fail_item_not_set, Toast.LENGTH_LONG).show();
				}
				
				return true;
			}
		}
		
		return false;
	}
}
