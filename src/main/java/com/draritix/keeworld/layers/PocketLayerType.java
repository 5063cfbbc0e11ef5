/*
 * Draws and drives a layer of three corner pockets. Each pocket holds pocketins laid out on arcs,
 * and a curved ribbon opens from a pocket to list one pocketin's action items. Touch events are
 * flipped to bottom-up coordinates and offered to three input grids in turn: the lock bar grid,
 * the action-item grid and the pocket/dock grid. Events that none of them takes go to a gesture
 * detector that scrolls or flings the ribbon. Until the first onSizeChange has built the grids,
 * textures and pockets, touch and key input is ignored, and drawing and ribbon calls rely on what
 * that call creates. The opened pocketin, the visible-item caches and the drag-listener map are
 * guarded by mLock, which drawGL holds for a whole frame. Drags run through a DragController whose
 * listeners sit on pockets, pocketins, ribbon slots and the lock bar, and they end in a pocketin's
 * onDrop.
 */
package com.draritix.keeworld.layers;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap.Config;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Layout.Alignment;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.draritix.keeworldlstar.R;
import com.draritix.Utils;
import com.draritix.VariableUpdater;
import com.draritix.VariableUpdater.VariableUpdaterListener;
import com.draritix.input.DragController;
import com.draritix.input.DragController.DragObject;
import com.draritix.input.DragController.DragSource;
import com.draritix.input.DragController.OnDragListener;
import com.draritix.input.DragController.OnDragListenerInputHandler;
import com.draritix.input.InputGrid;
import com.draritix.input.InputGrid.InputHandler;
import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.KeeworldApplication;
import com.draritix.keeworld.ThemeManager;
import com.draritix.keeworld.ThemeManager.ThemeAction;
import com.draritix.keeworld.ThemeManager.ThemeAction.Action;
import com.draritix.keeworld.TweenHandler;
import com.draritix.keeworld.WorldActivity;
import com.draritix.keeworld.layers.Wheel.WheelListener;
import com.draritix.keeworld.layers.WidgetLayerType.WidgetLayerListener;
import com.draritix.keeworld.pocket.ApplicationsPocketin;
import com.draritix.keeworld.pocket.CallLogPocketin;
import com.draritix.keeworld.pocket.ContactsPocketin;
import com.draritix.keeworld.pocket.CustomizerPocketin;
import com.draritix.keeworld.pocket.FacebookPocketin;
import com.draritix.keeworld.pocket.FoldersPocketin;
import com.draritix.keeworld.pocket.ImagesPocketin;
import com.draritix.keeworld.pocket.MusicPocketin;
import com.draritix.keeworld.pocket.Pocket;
import com.draritix.keeworld.pocket.PocketContent;
import com.draritix.keeworld.pocket.PocketItem;
import com.draritix.keeworld.pocket.Pocketin;
import com.draritix.keeworld.pocket.PocketinInputHandler;
import com.draritix.keeworld.pocket.SMSPocketin;
import com.draritix.keeworld.pocket.TwitterPocketin;
import com.draritix.keeworld.pocket.VideosPocketin;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.Plane;
import com.draritix.opengl.TextTexture;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

/**
 * Of the gesture callbacks, only onFling does any work: it starts ribbon momentum. The detector is
 * fed only from onTouchEvent, while a ribbon is open, no grid took the event and no fling is
 * running.
 */
public class PocketLayerType extends LayerType implements GestureDetector.OnGestureListener {
  /**
   * Pocketin geometry in pixels, set in the first onSizeChange as 50, 15 and 64 times the display
   * density. The fields are static, so every instance sees the values written last. For example,
   * on a density of 2 a pocketin is 100 px square, neighbours on an arc keep 30 px apart and
   * successive arc rows are 128 px apart.
   */
  public static double POCKETIN_SIZE;
  public static float POCKETIN_ROWDISTANCE;
  public static double POCKETIN_SPACING;
  public static float density;
  
  /**
   * Static and written by the widget layer listener. While it is true, isDockEnabled reports
   * false, so the dock is neither drawn nor counted in the pocket offsets or the pocketin arcs.
   */
  private static boolean isTrashVisible = false;
  
  /**
   * Stays -1 until the first onSizeChange. Later calls compare it with the new size to decide
   * whether grids and positions must be rebuilt.
   */
  public float width = -1;
  public float height = -1;
  /**
   * Filled by addPocket at index location minus one, so the three location values must map to
   * slots 0 to 2.
   */
  private Pocket[] pockets;
  
  private boolean initialized = false;
  /**
   * inputGrid holds the pockets, their pocketins and the dock. upperInputGrid holds only the lock
   * bar while a ribbon is open. onTouchEvent offers an event to the upper grid before the others.
   */
  private InputGrid inputGrid;
  private InputGrid upperInputGrid;
  public Texture defaultTextureTL;
  public Texture defaultTextureBL;
  public Texture defaultTextureTR;
  private Texture activeTextureTL;
  private Texture activeTextureBL;
  private Texture activeTextureTR;
  private Texture notificationTextureTL;
  private Texture notificationTextureBL;
  private Texture notificationTextureTR;
  /**
   * Three lock bar states: default, "over" while a finger moves on the bar, and locked.
   * doLockPlaneSettings chooses between the Top and Bottom variant from the pocket's location.
   */
  private Texture lockDefaultTextureBottom;
  private Texture lockOverTextureBottom;
  private Texture lockLockedTextureBottom;
  private Texture lockDefaultTextureTop;
  private Texture lockOverTextureTop;
  private Texture lockLockedTextureTop;
  private Texture ribbonTextureTL;
  private Texture ribbonTextureTR;
  private Texture ribbonTextureBL;
  /**
   * Spinner drawn in the first ribbon slot while the opened pocketin reports its ribbon is still
   * loading.
   */
  Texture actionItemLoadingIcon;
  
  private Plane pocketinPlane;
  private Plane pocketPlane;
  private Plane lockPlane;
  private Plane lockFocusPlane;
  private Plane notificationPlane;
  private Plane ribbonDropPlane;
  private TextPaint notificationTextPaint;
  private Paint notificationBackgroundPaint;
  
  /**
   * Direct buffers in native byte order, as GL10 pointer calls require. Each holds 16384 bytes,
   * which is 4096 floats. populateRibbonVertices writes 4 floats per step for 128 steps, 512
   * floats in all, so each open overwrites only the start of each buffer.
   */
  private FloatBuffer ribbonVertices;
  private FloatBuffer ribbonTextureCoords;
  /**
   * Null while no ribbon is open. Most ribbon paths return early on null, and drawGL draws the
   * dock only in that state.
   */
  public Pocketin openedRibbonPocketin;
  
  /**
   * Number of samples along the ribbon curve. Each sample adds two vertices to one triangle strip,
   * so a fully drawn ribbon has 256 vertices.
   */
  final private static int RIBBON_STEPS = 128;
  private final double TWOPI = 2*Math.PI;
  /**
   * Set from outside through setPocketOpenDragging and cleared on every ACTION_UP. While it is
   * true and no ribbon is open, move events are consumed without resetting the pockets.
   */
  boolean pocketOpenDragging = false;
  /**
   * Pocketin that drawPockets shows on its own with its children. It is kept in step with
   * activePocketinQueue by setActivePocketin.
   */
  private Pocketin currentActivePocketin;
  
  /**
   * End points of the ribbon parabola in bottom-up coordinates, set by openRibbon. The origin is
   * at the pocket's edge, and the root lies at 40 or 60 percent of the screen width on the bottom
   * (y 0) or top (y height) screen edge.
   */
  private double ribbonRootX;
  private double ribbonRootY;
  private double ribbonOriginX;
  private double ribbonOriginY;
  private DragController dragController;
  
  private static final int FOCUS_BRIM = 12;
  private boolean isScrollTweenShowing = false;
  private int indexFirstVisibleItem = -1;
  /**
   * Visible slot that holds trackball focus, counted from the first drawn item. The value is -1
   * when no slot is focused.
   */
  private int indexFocus = -1;
  /**
   * Set by trackball motion while a ribbon is open and cleared by resetFocus, which every touch
   * event calls. Touch therefore always ends trackball focus.
   */
  private boolean isFocusMode = false;
  /**
   * When false, trackball focus sits on the lock bar instead of an item. drawGL then glows the
   * bar, and a trackball press closes the ribbon instead of launching an item.
   */
  private boolean focusOnRibbonInRibbonView = true; 
  private int prevItemIndexForWheel = -1;

  private Dock mDock;
  /**
   * Preference values cached so that recheckDockPreferences can tell which setting changed since
   * the last check.
   */
  private boolean mDockEnabled;
  private boolean mDockShowNames;
  
  private Wheel mWheel;
  private WheelListener wheelListener = new WheelListener() {
    // Counts as a match when the characters are equal. Otherwise the loop character is looked up
    // in Wheel.CHAR_MAP. If it is unmapped, it stays itself when Wheel.CHARS contains it and
    // becomes Wheel.CHAR_UNKNOWN when it does not. The result is then compared with the wheel's
    // character.
    private boolean matches(Character fromWheel, Character fromLoop) {
      boolean result = false;
      if (fromWheel.equals(fromLoop)) {
        result = true;
      } else {
        Character compC = Wheel.CHAR_MAP.get(fromLoop);
        if (compC == null) {
          if (Wheel.CHARS.contains(fromLoop)) {
            compC = fromLoop;
          } else {
            compC = Wheel.CHAR_UNKNOWN;
          }
        }
        
        result = fromWheel.equals(compC);
      }
      return result;
    }
    
    @Override
    public void update(Character c, int index) {
    }
  };

  /**
   * Built without a world, so tHeight stays 0 and there is no gesture detector until setWorld
   * supplies one. setWorld then also resizes the item text paint.
   */
  public PocketLayerType() {
    init();
  }
  
  /**
   * tHeight must be read before init, because init sets the item text size from it. Long press is
   * off in the detector because item long presses are timed separately by a
   * StartActionItemDragRunnable posted with the long-press timeout.
   */
  public PocketLayerType(WorldActivity world, KeeworldApplication app) {
    super(world, app);
    
    this.tHeight = world.getResources().getDimension(R.dimen.ribbon_text_size);
    this.gestureDetector = new GestureDetector(world, this);
    this.gestureDetector.setIsLongpressEnabled(false);
    this.touchSlop = ViewConfiguration.get(world).getScaledTouchSlop();
    
    init();
    
    createDock(app);
  }

  /**
   * The dock counts as enabled only when its preference is on and the widget trash is not showing.
   */
  private static boolean isDockEnabled(Context context) {
    return !isTrashVisible && Dock.isDockEnabled(context);
  }

  /**
   * Refreshes both cached flags on every call, but builds a dock only when none exists and the
   * dock is enabled. The widget layer listener is attached only when a dock is built here, so
   * trash show and hide events can take the dock's touch area away and give it back.
   */
  private void createDock(KeeworldApplication app) {
    mDockEnabled = isDockEnabled(app);
    mDockShowNames = Dock.showAppNames(app);
    if (mDock == null && mDockEnabled) {
      mDock = new Dock(this, app);
      mDock.isAppDataReady = true;

      WidgetLayerType wlt = mApp.getLayerType(WidgetLayerType.class);
      if (wlt != null) {
        wlt.addWidgetLayerListener(widgetLayerListener);
      }
    }
  }
  
  /**
   * Registers the dock in the base grid from the origin over the dock rectangle's width and
   * height. inputGrid must already exist, so this only works after onSizeChange has built the
   * grids.
   */
  private void initDock() {
    if (mApp != null && isDockEnabled(mApp)) {
      initDockItems();
      RectF r = mDock.getRect();
      inputGrid.addHandler(mDock, 0, 0, (int)r.width(), (int)r.height());
    }
  }
  
  /**
   * The dock's item textures are unloaded before default items are set again. Nothing happens
   * until the dock reports its app data ready.
   */
  private void initDockItems() {
    if (mApp != null && isDockEnabled(mApp) && mDock.isAppDataReady) {
      mDock.unloadItemTextures();
      mDock.setDefaultItems();
    }
  }
  
  /**
   * ACTION_TRASH_SHOW removes the dock's touch area, and ACTION_TRASH_HIDE restores it.
   */
  private WidgetLayerListener widgetLayerListener = new WidgetLayerListener() {
    @Override
    public void onChange(int action, AppWidgetHostView view) {
      switch (action) {
      case WidgetLayerType.ACTION_TRASH_SHOW:
        // Because the flag is static and feeds isDockEnabled, drawGL also stops drawing the dock
        // while the trash is shown.
        isTrashVisible = true;
        if (mDock != null) {
          inputGrid.removeHandler(mDock);
        }
        break;
      case WidgetLayerType.ACTION_TRASH_HIDE:
        isTrashVisible = false;
        if (mDock != null) {
          RectF r = mDock.getRect();
          inputGrid.addHandler(mDock, 0, 0, (int)r.width(), (int)r.height());
        }
        break;
      }
    }
  };
  
  /**
   * Reads both preferences afresh and XORs them with the cached values to find which one changed.
   */
  public void recheckDockPreferences() {
    boolean newShowAppNames = Dock.showAppNames(mApp);
    boolean newDockEnabled = Dock.isDockEnabled(mApp);
    boolean repaint = false;

    // Example: if only the show-names setting flips, the dock is destroyed and, while the dock
    // stays enabled, built again by createDock. If only the enabled setting flips, the dock is
    // created or removed and the bottom-left pocket is moved.
    boolean chgShowAppNames = (newShowAppNames ^ mDockShowNames);
    boolean chgDockEnabled = (newDockEnabled ^ mDockEnabled);

    repaint = chgDockEnabled || chgShowAppNames;

    if (repaint) {
      if (chgShowAppNames) {
        if (mDock != null) {
          inputGrid.removeHandler(mDock);
          mDock.destroy();
          mDock = null;
        }
      }

      if (newDockEnabled) {
        createDock(mApp);
        mDock.isAppDataReady = true;
        initDock();
        initDockItems();
      } else if (mDock != null) {
        inputGrid.removeHandler(mDock);
        mDock.destroy();
        mDock = null;
      }
      
      // Only the bottom-left pocket sits above the dock, so only it is moved when the dock appears
      // or disappears.
      if (chgDockEnabled) {
        updatePocketPosition(Pocket.LOCATION_BOTTOMLEFT);
      }
    }
    mDockEnabled = newDockEnabled;
    mDockShowNames = newShowAppNames;

    if (repaint) {
      world.requestRender();
    }
  }

  /**
   * Runs createDock again so a dock exists once the application is attached, for instances built
   * without one.
   */
  public void setApplication(KeeworldApplication app) {
    super.setApplication(app);
    createDock(app);
  }
  
  
  /**
   * Ribbon item text size in pixels, taken from the ribbon_text_size dimension. It stays 0 while
   * no world is set.
   */
  private float tHeight;
  
  private Paint actionItemBackgroundPaint;
  
  /**
   * Drives the loading spinner. Each update stores the current angle and requests a frame, and
   * drawRibbonActionItems applies that angle as the icon rotation.
   */
  private VariableUpdater actionItemLoaderUpdater;
  private float actionItemLoaderRotation = 0f;
  private VariableUpdaterListener actionItemLoaderUpdateListener = new VariableUpdaterListener() {
    
    @Override
    public void onVariableUpdate(int event, VariableUpdater target) {
      switch(event) {
      case VariableUpdater.EVENT_UPDATE:
        actionItemLoaderRotation = (float) target.getValue();
        requestRender();
        break;
      }
    }
  };
  
  /**
   * Handlers registered in actionItemInputGrid for the last drawn frame. Items move with every
   * scroll, so each draw removes them all and registers fresh ones at the new positions.
   */
  private ArrayList<ActionItemInputHandler> actionItemInputHandlers = new ArrayList<ActionItemInputHandler>();
  /**
   * The scroll position is the absolute index of the item in the first slot plus a pixel offset
   * into that slot. scrollRibbon keeps the offset between 0 and one container size, except where a
   * non-revolving ribbon is clamped at its end.
   */
  private int currentActionItemIndex = 0;
  private float currentActionItemOffset = 0;
  /**
   * Sizes in pixels. The container is the item icon height plus 10 density-scaled pixels.
   * openRibbon resets both from the opened pocketin and computes how many slots fit along the
   * ribbon.
   */
  int ITEM_ICON_SIZE = 0;
  int ITEM_ICON_CONTAINER_SIZE = 0;
  int MAX_RIBBON_ITEMS_VIEWABLE = 0;
  private int ITEM_TEXT_WIDTH;
  final Plane actionItemIconPlane = new Plane();
  final Plane actionItemTextPlane = new Plane();
  
  /**
   * The focus plane is rendered on the ActionItem that is currently focused.
   */
  private Plane actionItemFocusPlane = null;
  private int currentlyFocusedActionItemIndex = -1;
  
  private float[] gridPoints = new float[2];
  
  /**
   * Holds the positions of two successive drawn items. Their vertical distance is one slot's step,
   * which trackball focus uses to scroll. The object's monitor guards it because the fling
   * listener also reads it.
   */
  private FirstTwoActionItems firstTwoItems = new FirstTwoActionItems();
  
  /**
   * A class to group together the first two action items in the ribbon
   * with their drawing coordinates so one can calculate the difference
   * between them to know the scrolling grid points. 
   */
  class FirstTwoActionItems {
    ArrayList<ActionItem> items = new ArrayList<ActionItem>();
    ArrayList<PointF> itemPoints = new ArrayList<PointF>();
    
    void clearAll() {
      items.clear();
      itemPoints.clear();
    }
    
    float getY(int idx) {
      return itemPoints.get(idx).y;
    }
    
    float getX(int idx) {
      return itemPoints.get(idx).x;
    }
    
    int size() {
      return itemPoints.size();
    }
  }
  
  /**
   * Title label textures keyed by absolute item index. An entry is unloaded when its index scrolls
   * out of the visible range.
   */
  HashMap<Integer,TextTexture> actionItemTextTextureCache = new HashMap<Integer,TextTexture>();
  /**
   * Items fetched for the visible indices, so each frame does not ask the pocketin again.
   * clearActionItems empties it so that the next draw fetches fresh items.
   */
  HashMap<Integer,ActionItem> currentlyVisibleActionItems = new HashMap<Integer,ActionItem>(0);
  /**
   * One drag listener per visible item. Each frame moves it to the item's new slot, and it is
   * removed when the item leaves the view.
   */
  HashMap<ActionItem,OnDragListenerInputHandler> onDragListenerInputHandlers = new HashMap<ActionItem,OnDragListenerInputHandler>(12);
  /**
   * Scratch list reused by every draw to gather evicted indices, so the cache maps are not changed
   * while their key sets are being walked.
   */
  ArrayList<Integer> actionItemCacheToRemove = new ArrayList<Integer>(12);
  
  /**
   * A mutex lock.
   */
  Object[] mLock = new Object[0];
  
  /**
   * Half the ribbon texture width, rounded up, written by populateRibbonVertices. Drop-listener
   * boxes span this many pixels to either side of an item's x, and the drop bar is twice this
   * wide.
   */
  private int RIBBON_RADIUS = 0;
  private TextPaint actionItemTextPaint;
  /**
   * Notification badge textures keyed by count. For example, one texture for "3" serves every
   * pocket and pocketin showing three notifications. Only reloadGL empties it.
   */
  private HashMap<Integer,TextTexture> notificationTextTextureCache = new HashMap<Integer,TextTexture>(3);
  
  
  
  /**
   * Absolute index of the pressed item, or -1 if none. That item is drawn fully opaque with a
   * glow. A long-press drag starts only while the index is unchanged.
   */
  private int activeActionItemPosition = -1;
  /**
   * Down position in bottom-up coordinates. Moves farther than the touch slop from it cancel the
   * press, and it decides on which screen half the title banner appears.
   */
  private float activeActionItemDownY = -1;
  /**
   * Auto-scroll while dragging an item along the ribbon. currentDragDir is -1 near the origin and
   * +1 near the root, and the runnable stops posting itself once the flag is cleared.
   */
  private boolean onDragDoScrollIsSet;
  private float currentDragDir = 1;
  /**
   * Re-posts itself every 33 ms and scrolls 10 density-scaled pixels each run. On a density of 2
   * that is 20 px per run, about 600 px per second.
   */
  private Runnable onDragScrollRibbonRunnable = new Runnable() {
    @Override
    public void run() {
      if (onDragDoScrollIsSet) {
        scrollRibbon(currentDragDir * 10.0f * density);
        requestRender();
        world.postDelayedRunnable(onDragScrollRibbonRunnable, 33);
      }
    }
  };
  
  /**
   * Drag source for action items. A successful drag or a cancel of a move removes the item
   * from the pocketin it came from. Either way drop state is cleared and the ribbon reloads.
   */
  private DragController.DragSource actionItemDragSource = new DragSource() {
    // The ribbon's pocketin when the drag started. A move drag removes the item from this pocketin
    // even if another ribbon is open by the time it ends.
    private Pocketin sourcePocketin;
    
    // Stops auto-scroll, removes a moved item from its source, clears the drop marker and pressed
    // state, and reloads whichever ribbon is open so the list shows the change.
    @Override
    public void onDragSuccess(int method) {
      onDragDoScrollIsSet = false;
      if (method == ActionItem.DRAG_ACTION_MOVE) {
        sourcePocketin.removeActionItem(currentDraggingActionItem);        
      }
      currentDraggingActionItem = null;
      sourcePocketin = null;
      
      isValidRibbonDrop = false;
      currentDragRibbonPosition = -1; 
      activeActionItemPosition = -1;
      if (openedRibbonPocketin != null) {
        notifyActionItemReload(openedRibbonPocketin);
      }
    }
    
    // Vibrates for 30 ms and draws the dragged icon at twice its scale. It also remembers the open
    // ribbon's pocketin as the source for onDragSuccess and onDragCancel.
    @Override
    public boolean onDragStart(DragController mController, DragObject dragObject) {
      ((Vibrator)world.getSystemService(WorldActivity.VIBRATOR_SERVICE)).vibrate(30);
      mController.setTextureScale(2f, 2f);
      sourcePocketin = openedRibbonPocketin;
      return true;
    }
    
    // Unlike onDragSuccess, this reloads the ribbon only when the one shown is still the source,
    // because only that list changed.
    @Override
    public void onDragCancel(int method) {
      onDragDoScrollIsSet = false;
      if (method == ActionItem.DRAG_ACTION_MOVE) {
        sourcePocketin.removeActionItem(currentDraggingActionItem);        
      }
      Pocketin previousSourcePocket = sourcePocketin;
      sourcePocketin = null;
      currentDraggingActionItem = null;

      isValidRibbonDrop = false;
      currentDragRibbonPosition = -1; 
      activeActionItemPosition = -1;
      if (openedRibbonPocketin == previousSourcePocket) {
        notifyActionItemReload(openedRibbonPocketin);
      }
      requestRender();
    }
    
    // The first block picks the auto-scroll direction from how close the pointer is to either
    // ribbon end. The second block places the drop bar beside the slot the pointer is over.
    @Override
    public boolean onDrag(DragController mController, DragObject dragObject, MotionEvent ev) {
      float ey = ev.getY();
      if (openedRibbonPocketin != null) {
        float diff = ey - (float)ribbonOriginY;
        // Both halves together test whether the distance is at most 75 density-scaled pixels on
        // either side, so for example within 150 px of the origin on a density of 2.
        if ((diff <= 75f * density && diff >= 0) || (diff >= -75f * density && diff <= 0)) {
          currentDragDir = -1;
          if (!onDragDoScrollIsSet) {
            onDragDoScrollIsSet = true;
            world.postRunnable(onDragScrollRibbonRunnable);
          }
        } else {
          diff = ey - (float)ribbonRootY;
          if ((diff <= 75f * density && diff >= 0) || (diff >= -75f * density && diff <= 0)) {
            currentDragDir = 1;
            if (!onDragDoScrollIsSet) {
              onDragDoScrollIsSet = true;
              world.postRunnable(onDragScrollRibbonRunnable);
            }
          } else {
            onDragDoScrollIsSet = false;
          }
        }
      }
      
      // The slot y comes from the current scroll position. x is then read from positions
      // recomputed with the offset shifted half a slot, so the bar follows the curve between
      // slots. Example: with 60 px slots and the pointer below the centre, the bar sits 30 px
      // below the centre y.
      if (isValidRibbonDrop) {
        float[][] points = getRibbonActionItemsPositions(currentActionItemOffset, ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY);
        float y = points[currentDragRibbonPosition - currentActionItemIndex][1];
        if (ey < y) {
          points = getRibbonActionItemsPositions((currentActionItemOffset - ITEM_ICON_CONTAINER_SIZE*0.5f), ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY);
          ribbonDropPlane.setPosition(
              points[currentDragRibbonPosition - currentActionItemIndex][0] - ribbonDropPlane.getWidth() * 0.5f, 
              y - ITEM_ICON_CONTAINER_SIZE * 0.5f - ribbonDropPlane.getHeight() * 0.5f, 
              0);
        } else {
          points = getRibbonActionItemsPositions((currentActionItemOffset + ITEM_ICON_CONTAINER_SIZE*0.5f), ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY);
          ribbonDropPlane.setPosition(
              points[currentDragRibbonPosition - currentActionItemIndex][0] - ribbonDropPlane.getWidth() * 0.5f, 
              ITEM_ICON_CONTAINER_SIZE * 0.5f + y - ribbonDropPlane.getHeight() * 0.5f, 
              0);
        }
      }
      
      return true;
    }
    
    @Override
    public Texture getTexture() {
      return currentDraggingActionItem == null ? null : TextureLoader.cloneTexture(currentDraggingActionItem.icon);
    }
  };
  
  /**
   * Banner with the pressed item's title. It slides in over 300 ms from the screen edge away from
   * the finger. titleHidingLock guards the showing and hiding flags so that only one slide-out
   * runs at a time.
   */
  private Plane currentActionItemTitlePlane = new Plane();
  private boolean isCurrentActionItemTitleShowing = false;
  private boolean isCurrentActionItemTitleHiding = false;
  private boolean isCurrentActionItemTitleOnTop = true;
  private Object[] titleHidingLock = new Object[0];
  private VariableUpdater currentActionItemTitleVariableUpdater;
  private Texture currentActionItemTitleTexture;
  /**
   * Moves only the banner's y with the updater. x and z are kept.
   */
  private VariableUpdaterListener currentActionItemTitleVariableUpdaterListener = new VariableUpdaterListener() {
    @Override
    public void onVariableUpdate(int event, VariableUpdater target) {
      switch(event) {
      case VariableUpdater.EVENT_UPDATE:
        currentActionItemTitlePlane.setPosition(currentActionItemTitlePlane.x, (float)target.getValue(), currentActionItemTitlePlane.z);
        requestRender();
        break;
      }
    }
  };
  private VariableUpdaterListener currentActionItemTitleHidingVariableUpdaterListener = new VariableUpdaterListener() {
    @Override
    public void onVariableUpdate(int event, VariableUpdater target) {
      switch(event) {
      case VariableUpdater.EVENT_UPDATE:
        currentActionItemTitlePlane.setPosition(currentActionItemTitlePlane.x, (float)target.getValue(), currentActionItemTitlePlane.z);
        requestRender();
        break;
      // Only the slide-out finishing releases the banner texture. drawGL stops drawing the banner
      // once the texture is null.
      case VariableUpdater.EVENT_FINISH:
        TextureLoader.unload(currentActionItemTitleTexture);
        currentActionItemTitleTexture = null;
        synchronized(titleHidingLock) {
          isCurrentActionItemTitleShowing = false;
          isCurrentActionItemTitleHiding = false;
        }
        requestRender();
        break;
      }
    }
  };
  
  /**
   * True while the fling updater runs. Any ACTION_DOWN clears it, and the listener then ignores
   * later ticks. While it is true, the base and lock grids are skipped and the gesture detector is
   * not fed.
   */
  public boolean flingingRibbon = false;
  private boolean tmpFlingDirectionDownwards;
  private VariableUpdater ribbonFlingUpdater;
  /**
   * Runs a fling as a decaying velocity. Each tick (EVENT_UPDATE) scrolls by velocity times the
   * elapsed span in seconds, on the UI thread. On finish (EVENT_PAUSE), when in trackball focus
   * mode, the ribbon snaps so that whichever of the first two visible items is closer to a grid
   * point lands on it.
   */
  private VariableUpdaterListener ribbonFlingUpdateListener = new VariableUpdaterListener() {
    @Override
    public void onVariableUpdate(int event, VariableUpdater target) {
      // Ticks that arrive after a touch stopped the fling do nothing.
      if (!flingingRibbon) return;
      if (event == VariableUpdater.EVENT_UPDATE) {
        final VariableUpdater theTarget = target;
        world.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The updater value is a velocity in pixels per second and lastSpan is in
            // milliseconds. For example, 1200 px/s over a 16 ms span scrolls 19.2 px. The scroll
            // is posted to the UI thread.
            scrollRibbon((float)(theTarget.getValue() * (theTarget.lastSpan / 1000.0d)), true);
            world.requestRender();
          }
        });
      }
      else if (event == VariableUpdater.EVENT_PAUSE) {
        if (isFocusMode) {
          float diff = 0f;
          synchronized(firstTwoItems) {
            if (firstTwoItems.size() == 2) {
              float y0 = firstTwoItems.getY(0);
              float y1 = firstTwoItems.getY(1);
              if (isPoint1Nearer(y0, y1)) {
                float nearest = getNearestGridPoint(y0);
                diff = nearest - y0;
              } else {
                float nearest = getNearestGridPoint(y1);
                diff = nearest - y1;
              }
            }
          }
          if (diff != 0f) {
            scrollRibbon(diff);
          }
        }
        
        // onFlingStop is reached here only outside focus mode. scrollRibbon can also call it when
        // it hits an end.
        flingingRibbon = false;
        if (!isFocusMode) {
          onFlingStop(tmpFlingDirectionDownwards);
        }
      }
    }
  };
  
  /**
   * -1 means no earlier event, so the first move after construction gives a zero delta.
   */
  private float prevX = -1;
  private float prevY = -1;
  float currentX;
  float currentY;
  private Texture focusTexture = null;
  private ThemeAction focusThemeAction = null;
  
  /**
   * All the active pocketins.
   */
  private ConcurrentLinkedQueue<Pocketin> activePocketinQueue = new ConcurrentLinkedQueue<Pocketin>();
  
  /**
   * The hovered ribbon slot and whether it accepts the dragged data, both set by
   * RibbonOnDragListener. The dragged item is set by StartActionItemDragRunnable and cleared when
   * the drag ends.
   */
  private int currentDragRibbonPosition = -1;
  private boolean isValidRibbonDrop = false;
  private ActionItem currentDraggingActionItem;
  
  /**
   * Dragging onto the lock bar closes the ribbon. It returns false, so the bar never becomes a
   * drop target.
   */
  private OnDragListener ribbonLockOnDragListener = new OnDragListener() {
    @Override
    public boolean onDragEnter(DragObject dragObject, MotionEvent ev) {
      closeRibbon();
      return false;
    }
    
    @Override
    public void onDrop(DragObject dragObject, MotionEvent ev) {
    }
    
    @Override
    public void onDragLeave(DragObject dragObject, MotionEvent ev) {
    }
  };
  
  ActionItem currentlyActiveActionItem;
  
  /**
   * A press that starts on the bar unlocks the ribbon and clears lockInputHandlerWillLock, so
   * lifting there closes the ribbon with a tween. onTouchEvent sets the flag again on any ribbon
   * move outside the bar and when a pending pocketin opens, and lifting on the bar then locks the
   * ribbon.
   */
  private InputHandler lockInputHandler = new InputHandler() {
    @Override
    public boolean handleInput(MotionEvent ev) {
      switch(ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        lockInputHandlerWillLock = false;
        openedRibbonPocketin.setLocked(false);
        final boolean isBottom = openedRibbonPocketin.getPocket().getLocation() == Pocket.LOCATION_BOTTOMLEFT ? true : false;
        doLockPlaneSettings(isBottom, isBottom ? lockDefaultTextureTop : lockDefaultTextureBottom);
        break;
      case MotionEvent.ACTION_UP:
        if (lockInputHandlerWillLock) {
          lockRibbon();
        } else {
          closeRibbonTween();
        }
        break;
      case MotionEvent.ACTION_MOVE:
        final boolean isBottom2 = openedRibbonPocketin.getPocket().getLocation() == Pocket.LOCATION_BOTTOMLEFT ? true : false;
        doLockPlaneSettings(isBottom2, isBottom2 ? lockOverTextureTop : lockOverTextureBottom);
        break;
      default:
        break;
      }
      return true;
    }
  };
  /**
   * Read on ACTION_UP by lockInputHandler: true locks the open ribbon and false closes it with a
   * tween.
   */
  public boolean lockInputHandlerWillLock = true;
  /**
   * A tween layer started in scroll mode. It loops until resetScrollTweenLayer interrupts it.
   */
  private TweenLayerType scrollTweenLayerType = null;
  /**
   * Tween handler location remembered by showTween3 so that resetScrollTweenLayer can stop that
   * animation. It is -1 before any scroll tween has played.
   */
  private int mCurrentlyScrolledLocation = -1;
  
  
  /**
   * Shared by both constructors. It builds only objects that need no screen size. Textures, grids
   * and pockets wait for onSizeChange.
   */
  private void init() {
    actionItemTextPlane.setFillPlane(false);
    actionItemTextPaint = new TextPaint();
    actionItemTextPaint.setAntiAlias(true);
    actionItemTextPaint.setColor(0xFFFFFFFF);
    actionItemTextPaint.setTextSize(tHeight);
    actionItemBackgroundPaint = new Paint();
    actionItemBackgroundPaint.setColor(0xBB333333);
    actionItemBackgroundPaint.setAntiAlias(true);
    
    actionItemLoaderUpdater = new VariableUpdater();
    // Counts down from just below 360 to 0 in 1000 ms and repeats, so the spinner turns once per
    // second.
    actionItemLoaderUpdater.from = 359.999999999d;
    actionItemLoaderUpdater.to = 0d;
    actionItemLoaderUpdater.duration = 1000L;
    actionItemLoaderUpdater.finish = VariableUpdater.FINISH_REPEAT;
    actionItemLoaderUpdater.listener = actionItemLoaderUpdateListener;
    
    dragController = new DragController();
    
    // Thin bar with red and blue zeroed at half alpha. It marks where a dragged item would land
    // between ribbon slots.
    ribbonDropPlane = new Plane();
    ribbonDropPlane.setRed(0f);
    ribbonDropPlane.setBlue(0f);
    ribbonDropPlane.setAlpha(0.5f);
    
    initActionItemFocusPlane();
    
    mWheel = new Wheel(this);
    mWheel.addWheelListener(wheelListener);
  }
  
  /**
   * Return text height in pixels.
   */
  float getTextHeight() {
    return tHeight;
  }
  
  /**
   * The focus marker glows behind the item. Its radius is FOCUS_BRIM scaled by the GL context's
   * density, 24 px at a density of 2.
   */
  private void initActionItemFocusPlane() {
    if (actionItemFocusPlane == null) actionItemFocusPlane = new Plane();
    actionItemFocusPlane.glowType = Plane.GLOW_BEHIND;
    actionItemFocusPlane.glowBlue = 1f;
    actionItemFocusPlane.glowRed = 1f;
    actionItemFocusPlane.glowGreen = 1f;
    actionItemFocusPlane.glowIntensity = 0.7f;
    actionItemFocusPlane.glowRadius = FOCUS_BRIM * OpenGLContext.density;
  }
  
  public Pocket[] getPockets() {
    return pockets;
  }
  
  /**
   * Dropping the world drops the detector and zeroes slop and text size. A new world rebuilds them
   * and resizes the item text paint, which init sized from the older tHeight.
   */
  public void setWorld(WorldActivity world) {
    super.setWorld(world);
    if (world == null) {
      gestureDetector = null;
      touchSlop = 0;
      tHeight = 0;
    } else {
      gestureDetector = new GestureDetector(world, this);
      gestureDetector.setIsLongpressEnabled(false);
      touchSlop = ViewConfiguration.get(world).getScaledTouchSlop();
      
      tHeight = world.getResources().getDimension(R.dimen.ribbon_text_size);
      actionItemTextPaint.setTextSize(tHeight);
    }
  }
  
  /**
   * Reaches only pocketins held directly by a pocket, not nested children.
   */
  public void reconfigure() {
    if (pockets == null) return;
    for (Pocket p : pockets) {
      for (Pocketin pp : p.getPocketins()) {
        pp.onReconfigure();
      }
    }
  }
  
  /**
   * Nested pocketins are unloaded before their parents by the recursive helper. The dock is
   * destroyed only when it counts as enabled, so it is kept while the trash is showing.
   */
  public void onUnload() {
    if (pockets != null) {
      for (Pocket p : pockets) {
        p.disableInput();
        destroyPocketins(p.getPocketins());
      }
      inputGrid.clear();
      actionItemInputGrid.clear();
      upperInputGrid.clear();
    }
    if (mDock != null && isDockEnabled(mApp)) {
      mDock.destroy();
      mDock = null;
    }
    WidgetLayerType wlt = mApp.getLayerType(WidgetLayerType.class);
    if (wlt != null) {
      wlt.removeWidgetLayerListener(widgetLayerListener);
    }
  }
  
  private InputGrid actionItemInputGrid;
  /**
   * The first call does all size-based setup and sets initialized. Later calls with a different
   * size rebuild the grids at the new size, register the pockets again, place their pocketins
   * again, close any ribbon and reset. A call with the same size only runs createDock.
   */
  public void onSizeChange(int width, int height) {
    float fWidth = width;
    float fHeight = height;

    // Runs on every call, so a dock enabled since the last size change is built before the pocket
    // boxes are sized around it.
    createDock(KeeworldApplication.getInstance());

    if (initialized) {
      if (this.width != fWidth || this.height != fHeight) {
        this.width = fWidth;
        this.height = fHeight;
        
        // Title labels may be as wide as the screen. drawRibbonActionItems also sizes the label
        // plane to the full width.
        ITEM_TEXT_WIDTH = width;
        
        // The old grids are cleared before being replaced. Only pockets are registered again
        // below, while pocketins get new positions only.
        inputGrid.clear();
        upperInputGrid.clear();
        actionItemInputGrid.clear();
        inputGrid = new InputGrid(width, height);
        upperInputGrid = new InputGrid(width, height);
        actionItemInputGrid = new InputGrid(width, height);
        dragController.setListenerGrid(new InputGrid(width, height));
        
        // Each corner's touch box matches its drawing position. Example for top-left with height
        // 800, a 120 px texture and density 1.5: the box spans y 650 to 770, the texture top being
        // 20 density-scaled pixels below the screen top.
        for (Pocket p : pockets) {
          PointF pocketOffset = getPocketOffset(p);
          ArrayList<Pocketin> pocketins = p.getPocketins();
          // A configured pocket size wins over the number of pocketins actually held.
          Integer iSize = PocketContent.getPocketSize(p.getName());
          int size = iSize == null ? pocketins.size() : iSize;
          float[][] points = null;
          
          switch (p.getLocation()) {
          case Pocket.LOCATION_TOPLEFT:
            inputGrid.addHandler(p, 0, (int)(height-defaultTextureTL.getHeight() - density*20), defaultTextureTL.getWidth(), (int)(height - density*20));
            dragController.addDragListener(new PocketOnDragListener(p), 0, (int)(height-defaultTextureTL.getHeight() - density*20), defaultTextureTL.getWidth(), (int)(height - density*20));
            points = getPocketinCoords(size, pocketOffset.x + (float)(defaultTextureTL.getWidth() * 0.5), pocketOffset.y, defaultTextureTL.getHeight() * 0.5f + (float)POCKETIN_SIZE, 0.8);
            break;
          case Pocket.LOCATION_TOPRIGHT:
            inputGrid.addHandler(p, (int)(width - defaultTextureTR.getWidth()), (int)(height-defaultTextureTR.getHeight() - density*35), (int)width, (int)(height - density*35));
            dragController.addDragListener(new PocketOnDragListener(p), (int)(width - defaultTextureTR.getWidth()), (int)(height-defaultTextureTR.getHeight() - density*35), (int)width, (int)(height - density*35));
            points = getPocketinCoords(size, pocketOffset.x + (float)(defaultTextureTR.getWidth() * 0.5), pocketOffset.y, defaultTextureTR.getWidth() * 0.5f + (float)POCKETIN_SIZE, 0.45);
            break;
          case Pocket.LOCATION_BOTTOMLEFT:
            // The bottom-left box starts 40 density-scaled pixels above the screen bottom and
            // moves up by the dock's height when the dock is enabled.
            int blBottom = (int)(40f * density);
            int blTop = (int)(40f * density + defaultTextureBL.getHeight());
            if (mDock != null && isDockEnabled(mApp)) {
              RectF rf = mDock.getRect();
              blBottom += (int)rf.height();
              blTop += (int)rf.height();
            }
            inputGrid.addHandler(p, 0, blBottom, defaultTextureBL.getWidth(), blTop);
            dragController.addDragListener(new PocketOnDragListener(p), 0, blBottom, defaultTextureBL.getWidth(), blTop);
            points = getPocketinCoords(size, pocketOffset.x + (float)(defaultTextureBL.getWidth() * 0.5), pocketOffset.y, defaultTextureBL.getHeight() * 0.5f + (float)POCKETIN_SIZE, 0.95);
            break;
          }
          
          // Each pocketin goes to its configured slot, or to its list position when none is
          // configured. An index outside the list or the points array ends placement for this
          // pocket silently, and later pocketins keep their old positions.
          try {
            for (int i = 0; i < size; i++) {
              Pocketin pi = pocketins.get(i);
              Integer order = PocketContent.getPocketPos(p.getName(), pi.getClass());
              order = order == null ? i : order;
              pi.setPosition(points[order][0], points[order][1]);
            }
          } 
          catch (IndexOutOfBoundsException ex) {}
        }
        initDock();
        closeRibbon();
        reset();
      }
    } else {
      // Any pockets from an earlier setup are torn down before three new ones are made.
      if (pockets != null) {
        for (Pocket p : pockets) {
          p.disableInput();
          destroyPocketins(p.getPocketins());
        }
        inputGrid.clear();
        actionItemInputGrid.clear();
        upperInputGrid.clear();
      }
      
      pockets = new Pocket[3];
  
      // Density is read from the world's display metrics. The first call therefore needs a world.
      density = world.getResources().getDisplayMetrics().density;
      ITEM_ICON_SIZE = 0;
      // ITEM_ICON_SIZE is 0 here, so the container is only 10 density-scaled pixels until
      // openRibbon sets sizes from a pocketin.
      ITEM_ICON_CONTAINER_SIZE = ITEM_ICON_SIZE + (int)(10.0f * density);
      ITEM_TEXT_WIDTH = width;
      
      actionItemIconPlane.setGlowRed(1.0f);
      actionItemIconPlane.setGlowGreen(0.9f);
      actionItemIconPlane.setGlowBlue(0.8f);
      actionItemIconPlane.setGlowIntensity(0.1f);
  
      actionItemTextPlane.setGlowRed(1.0f);
      actionItemTextPlane.setGlowGreen(0.9f);
      actionItemTextPlane.setGlowBlue(0.8f);
      actionItemTextPlane.setGlowIntensity(0.1f);
      
      POCKETIN_SIZE = 50.0 * density;
      POCKETIN_SPACING = 15.0 * density;
      POCKETIN_ROWDISTANCE = 64 * density;
      
      this.width = fWidth;
      this.height = fHeight;
      
      // loadTextures runs after width is set, because the lock textures are given the screen width
      // as they load.
      loadTextures();
      
      inputGrid = new InputGrid(width,height);
      upperInputGrid = new InputGrid(width,height);
      actionItemInputGrid = new InputGrid(width,height);
      dragController.setListenerGrid(new InputGrid(width, height));
      
      addDefaultPockets();
      
      // 16384 bytes give each buffer 4096 floats, more than the 512 a ribbon needs.
      ByteBuffer bb = ByteBuffer.allocateDirect(16384);
      bb.order(ByteOrder.nativeOrder());
      ribbonVertices = bb.asFloatBuffer();
  
      bb = ByteBuffer.allocateDirect(16384);
      bb.order(ByteOrder.nativeOrder());
      ribbonTextureCoords = bb.asFloatBuffer();
      
      pocketPlane = new Plane();
      pocketinPlane = new Plane();
      pocketinPlane.setDimensions((float)POCKETIN_SIZE,(float)POCKETIN_SIZE);
      pocketinPlane.setGlowIntensity(0.015f);
      lockPlane = new Plane();
      lockPlane.setGlowIntensity(0.03f);
      lockFocusPlane = new Plane();
      lockFocusPlane.glowType = Plane.GLOW_BEHIND;
      lockFocusPlane.glowBlue = 1f;
      lockFocusPlane.glowRed = 0f;
      lockFocusPlane.glowGreen = 0f;
      lockFocusPlane.glowIntensity = 0.7f;
      lockFocusPlane.glowRadius = 40f * OpenGLContext.density;
      
      notificationPlane = new Plane();
      
      // Made once and reused by each fling. The freeze finish mode and linear calculation are set
      // here, and onFling sets the range each time.
      if (ribbonFlingUpdater == null) {
        ribbonFlingUpdater = new VariableUpdater();
        ribbonFlingUpdater.finish = VariableUpdater.FINISH_FREEZE;
        ribbonFlingUpdater.calcMode = VariableUpdater.CALCMODE_LINEAR;
        ribbonFlingUpdater.listener = ribbonFlingUpdateListener;
      }
      
      // The dock's handler goes into the fresh base grid only after the pockets have been
      // registered.
      initDock();
      
      // Set last, so input and key handling stay off until every field above exists.
      initialized = true;
    }
  }
  
  /**
   * Each texture is loaded only when missing or no longer loaded, so after reloadGL only lost
   * textures are rebuilt. Every texture is fetched by name from the theme manager together with a
   * bundled resource id.
   */
  private void loadTextures() {
    if (defaultTextureTL == null || !defaultTextureTL.isLoaded()) {
      defaultTextureTL = TextureLoader.load(defaultTextureTL,
            themeManager.getDrawable("pocket_default_tl", R.drawable.pocket_default_tl),
            Config.ARGB_8888);
    }
    if (defaultTextureTR == null || !defaultTextureTR.isLoaded()) {
      defaultTextureTR = TextureLoader.load(defaultTextureTR,
            themeManager.getDrawable("pocket_default_tr", R.drawable.pocket_default_tr),
            Config.ARGB_8888);
    }
    if (defaultTextureBL == null || !defaultTextureBL.isLoaded()) {
      defaultTextureBL = TextureLoader.load(defaultTextureBL,
            themeManager.getDrawable("pocket_default_bl", R.drawable.pocket_default_bl),
            Config.ARGB_8888);
    }
    if (activeTextureTL == null || !activeTextureTL.isLoaded()) {
      activeTextureTL = TextureLoader.load(activeTextureTL,
            themeManager.getDrawable("pocket_active_tl", R.drawable.pocket_active_tl),
            Config.ARGB_8888);
    }
    if (activeTextureTR == null || !activeTextureTR.isLoaded()) {
      activeTextureTR = TextureLoader.load(activeTextureTR,
            themeManager.getDrawable("pocket_active_tr", R.drawable.pocket_active_tr),
            Config.ARGB_8888);
    }
    if (activeTextureBL == null || !activeTextureBL.isLoaded()) {
      activeTextureBL = TextureLoader.load(activeTextureBL,
            themeManager.getDrawable("pocket_active_bl", R.drawable.pocket_active_bl),
            Config.ARGB_8888);
    }
    if (notificationTextureTR == null || !notificationTextureTR.isLoaded()) {
      notificationTextureTR = TextureLoader.load(notificationTextureTR,
            themeManager.getDrawable("pocket_notification_tr", R.drawable.pocket_notification_tr),
            Config.ARGB_8888);
    }
    if (notificationTextureTL == null || !notificationTextureTL.isLoaded()) {
      notificationTextureTL = TextureLoader.load(notificationTextureTL,
          themeManager.getDrawable("pocket_notification_tl", R.drawable.pocket_notification_tl),
          Config.ARGB_8888);
    }
    if (notificationTextureBL == null || !notificationTextureBL.isLoaded()) {
      notificationTextureBL = TextureLoader.load(notificationTextureBL,
          themeManager.getDrawable("pocket_notification_bl", R.drawable.pocket_notification_bl),
          Config.ARGB_8888);
    }
    if (lockDefaultTextureTop == null || !lockDefaultTextureTop.isLoaded()) {
      lockDefaultTextureTop = TextureLoader.load(lockDefaultTextureTop,
          themeManager.getDrawable("lock_default_top", R.drawable.lock_default_top));
      // Each lock texture is given the screen width, so width must be set before this runs.
      lockDefaultTextureTop.updateWidth(width);
    }
    if (lockDefaultTextureBottom == null || !lockDefaultTextureBottom.isLoaded()) {
      lockDefaultTextureBottom = TextureLoader.load(lockDefaultTextureBottom,
          themeManager.getDrawable("lock_default_bottom", R.drawable.lock_default_bottom));
      lockDefaultTextureBottom.updateWidth(width);
    }
    if (lockOverTextureTop == null || !lockOverTextureTop.isLoaded()) {
      lockOverTextureTop = TextureLoader.load(lockOverTextureTop,
          themeManager.getDrawable("lock_over_top", R.drawable.lock_over_top));
      lockOverTextureTop.updateWidth(width);
    }
    if (lockOverTextureBottom == null || !lockOverTextureBottom.isLoaded()) {
      lockOverTextureBottom = TextureLoader.load(lockOverTextureBottom,
          themeManager.getDrawable("lock_over_bottom", R.drawable.lock_over_bottom));
      lockOverTextureBottom.updateWidth(width);
    }
    if (lockLockedTextureTop == null || !lockLockedTextureTop.isLoaded()) {
      lockLockedTextureTop = TextureLoader.load(lockLockedTextureTop,
          themeManager.getDrawable("lock_locked_top", R.drawable.lock_locked_top));
      lockLockedTextureTop.updateWidth(width);
    }
    if (lockLockedTextureBottom == null || !lockLockedTextureBottom.isLoaded()) {
      lockLockedTextureBottom = TextureLoader.load(lockLockedTextureBottom,
          themeManager.getDrawable("lock_locked_bottom", R.drawable.lock_locked_bottom));
      lockLockedTextureBottom.updateWidth(width);
    }
    if (ribbonTextureTL == null || !ribbonTextureTL.isLoaded()) {
      ribbonTextureTL = TextureLoader.load(ribbonTextureTL,
          themeManager.getDrawable("ribbon_default_tl", R.drawable.ribbon_default_tl));
    }
    if (ribbonTextureTR == null || !ribbonTextureTR.isLoaded()) {
      ribbonTextureTR = TextureLoader.load(ribbonTextureTR,
          themeManager.getDrawable("ribbon_default_tr", R.drawable.ribbon_default_tr));
    }
    if (ribbonTextureBL == null || !ribbonTextureBL.isLoaded()) {
      ribbonTextureBL = TextureLoader.load(ribbonTextureBL,
          themeManager.getDrawable("ribbon_default_bl", R.drawable.ribbon_default_bl));
    }
    if (actionItemLoadingIcon == null || !actionItemLoadingIcon.isLoaded()) {
      actionItemLoadingIcon = TextureLoader.load(actionItemLoadingIcon,
          themeManager.getDrawable("ribbon_loading", R.drawable.ribbon_loading));
    }
  }

  /**
   * Without points, the slots are computed on the bottom-left pocket's arc whatever the pocket's
   * location. Only the Facebook and Twitter classes produce a pocketin, and any other class adds
   * nothing.
   */
  public void addPocketin(Pocket pocket, float[][] points, Class<? extends Pocketin> cls) {
    if (points == null) {
      PointF pocketOffset = getPocketOffset(pocket);
      Integer iSize = PocketContent.getPocketSize(pocket.getName());
      int size = iSize == null ? pocket.getPocketins().size() : iSize;
      points = getPocketinCoords(size, pocketOffset.x + (float)(defaultTextureBL.getWidth() * 0.5), pocketOffset.y, defaultTextureBL.getHeight() * 0.5f + (float)POCKETIN_SIZE, 0.95);
    }

    int i;
    Pocketin pocketin = null;
    // The slot comes from PocketContent's configured order for this pocket, not from the pocketin
    // count.
    if (FacebookPocketin.class.equals(cls)) {
      i = PocketContent.getPocketPos(pocket.getName(), FacebookPocketin.class);
      pocketin = new FacebookPocketin(pocket, points[i][0], points[i][1]);
    } else if (TwitterPocketin.class.equals(cls)) {
      i = PocketContent.getPocketPos(pocket.getName(), TwitterPocketin.class);
      pocketin = new TwitterPocketin(pocket, points[i][0], points[i][1]);
    }

    if (pocketin != null)
      pocket.addPocketin(pocketin);
  }

  /**
   * Acts on the first pocket at the given location. It moves that pocket's boxes, recomputes its
   * arc with the current dock height, and moves each pocketin and its boxes to the configured
   * slot.
   */
  private void updatePocketPosition(int location) {
    if (pockets == null) return;

    for (Pocket pkt : pockets) {
      if (pkt.getLocation() != location) continue;

      updateGridAndControllerCoordsBottomLeft(pkt);

      PointF pocketOffset = getPocketOffset(pkt);
      int size = PocketContent.getPocketSize(pkt.getName());
      float[][] points = getPocketinCoords(size, pocketOffset.x + (float)(defaultTextureBL.getWidth() * 0.5), pocketOffset.y, defaultTextureBL.getHeight() * 0.5f + (float)POCKETIN_SIZE, 0.95);
      for (Pocketin p : pkt.getPocketins()) {
        int i = PocketContent.getPocketPos(pkt.getName(), p.getClass());
        p.setPosition(points[i][0], points[i][1]);
        updateGridAndControllerCoordsBottomLeft(p);
      }
      break;
    }
  }

  /**
   * Builds the fixed layout: top-left and top-right pockets with three pocketins in slots 0 to 2,
   * and the bottom-left pocket with three plus two optional ones. The arcs start at 0.8, 0.45 and
   * 0.95 of a turn, which is 288, 162 and 342 degrees from the positive x axis in bottom-up
   * coordinates.
   */
  private void addDefaultPockets() {
    Pocket pocket = addPocket(Pocket.LOCATION_TOPLEFT,"pocket.actions");
    PointF pocketOffset = getPocketOffset(pocket);
    int size = PocketContent.getPocketSize(pocket.getName());
    float[][] points = getPocketinCoords(size, pocketOffset.x + (float)(defaultTextureTL.getWidth() * 0.5), pocketOffset.y, defaultTextureTL.getHeight() * 0.5f + (float)POCKETIN_SIZE, 0.8);
    
    CustomizerPocketin customPocketin = new CustomizerPocketin(pocket, points[0][0], points[0][1]);
    pocket.addPocketin(customPocketin);
    ApplicationsPocketin appPocketin = new ApplicationsPocketin(pocket, points[1][0], points[1][1], world);
    pocket.addPocketin(appPocketin);
    FoldersPocketin foldersPocketin = new FoldersPocketin(pocket, points[2][0], points[2][1], world);
    pocket.addPocketin(foldersPocketin);
    
    pocket = addPocket(Pocket.LOCATION_TOPRIGHT,"pocket.expressions");
    pocketOffset = getPocketOffset(pocket);
    size = PocketContent.getPocketSize(pocket.getName());
    points = getPocketinCoords(size, pocketOffset.x + (float)(defaultTextureTR.getWidth() * 0.5), pocketOffset.y, defaultTextureTR.getWidth() * 0.5f + (float)POCKETIN_SIZE, 0.45);
    
    ImagesPocketin imagesPocketin = new ImagesPocketin(pocket, points[0][0], points[0][1], world);
    pocket.addPocketin(imagesPocketin);
    VideosPocketin videosPocketin = new VideosPocketin(pocket, points[1][0], points[1][1], world);
    pocket.addPocketin(videosPocketin);
    MusicPocketin musicPocketin = new MusicPocketin(pocket, points[2][0], points[2][1], world);
    pocket.addPocketin(musicPocketin);
    
    pocket = addPocket(Pocket.LOCATION_BOTTOMLEFT,"pocket.connections");
    pocketOffset = getPocketOffset(pocket);
    size = PocketContent.getPocketSize(pocket.getName());
    points = getPocketinCoords(size, pocketOffset.x + (float)(defaultTextureBL.getWidth() * 0.5), pocketOffset.y, defaultTextureBL.getHeight() * 0.5f + (float)POCKETIN_SIZE, 0.95);
    
    CallLogPocketin callLogPocketin = new CallLogPocketin(pocket, points[0][0], points[0][1], world);
    pocket.addPocketin(callLogPocketin);
    ContactsPocketin contactsPocketin = new ContactsPocketin(pocket, points[1][0], points[1][1], world);
    pocket.addPocketin(contactsPocketin);
    SMSPocketin smsPocketin = new SMSPocketin(pocket, points[2][0], points[2][1], world);
    pocket.addPocketin(smsPocketin);
    
    // Both optional pocketins are shown unless the default shared preferences turn them off.
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(world);
    Boolean show = sp.getBoolean("facebookPocketin.show", true);
    if (show) addPocketin(pocket, points, FacebookPocketin.class);
    show = sp.getBoolean("twitterPocketin.show", true);
    if (show) addPocketin(pocket, points, TwitterPocketin.class);
  }

  /**
   * A pocket's box is moved only for the bottom-left one, matching its addPocket box with the
   * current dock height. A pocketin's box is the size of its icon, centred on its stored position.
   * The comparator finds the PocketinInputHandler that belongs to that pocketin.
   */
  private void updateGridAndControllerCoordsBottomLeft(Object handler) {
    if (handler instanceof Pocket) {
      final Pocket pocket = (Pocket) handler;
      if (pocket.getLocation() != Pocket.LOCATION_BOTTOMLEFT) return;

      int blBottom = (int)(40f * density);
      int blTop = (int)(40f * density + defaultTextureBL.getHeight());
      if (mDock != null && isDockEnabled(mApp)) {
        RectF rf = mDock.getRect();
        blBottom += (int)rf.height();
        blTop += (int)rf.height();
      }

      inputGrid.updateCoordinates(handler, null, 0, blBottom, defaultTextureBL.getWidth(), blTop);
      dragController.updateCoordinates(handler, null, 0, blBottom, defaultTextureBL.getWidth(), blTop);
    } else if (handler instanceof Pocketin) {
      Pocketin p = (Pocketin)handler;
      final int h2 = (int)(p.getIcon().getHeight() / 2f);
      final int w2 = (int)(p.getIcon().getWidth() / 2f);
      final int x = (int)p.getX();
      final int y = (int)p.getY();

      inputGrid.updateCoordinates(handler, pktinInputHandlerComparator, x - w2, y - h2, x + w2, y + h2);
      dragController.updateCoordinates(handler, pktinInputHandlerComparator, x - w2, y - h2, x + w2, y + h2);
    }
  }


  /**
   * The pocket gets the default, active and notification textures of its corner, a touch box in
   * the base grid and a drag listener over the same box. Opening the pocket during a drag
   * therefore works like a tap.
   */
  private Pocket addPocket(int position, String name) {
    Pocket pocket = new Pocket(this);
    pocket.setName(name);
    pocket.setLocation(position);
    pockets[position-1] = pocket;
    
    switch(position) {
    case Pocket.LOCATION_TOPLEFT:
      pocket.setDefaultTexture(defaultTextureTL);
      pocket.setActiveTexture(activeTextureTL);
      pocket.setNotificationTexture(notificationTextureTL);
      // Top-left box: from the pocket's bottom, height minus texture height minus 20
      // density-scaled pixels, up to 20 density-scaled pixels below the screen top.
      inputGrid.addHandler(pocket, 0, (int)(height-defaultTextureTL.getHeight() - density*20), defaultTextureTL.getWidth(), (int)(height - density*20));
      dragController.addDragListener(new PocketOnDragListener(pocket), 0, (int)(height-defaultTextureTL.getHeight() - density*20), defaultTextureTL.getWidth(), (int)(height - density*20));
      break;
    case Pocket.LOCATION_TOPRIGHT:
      pocket.setDefaultTexture(defaultTextureTR);
      pocket.setActiveTexture(activeTextureTR);
      pocket.setNotificationTexture(notificationTextureTR);
      inputGrid.addHandler(pocket, (int)(width - defaultTextureTR.getWidth()), (int)(height-defaultTextureTR.getHeight() - density*35), (int)width, (int)(height - density*35));
      dragController.addDragListener(new PocketOnDragListener(pocket), (int)(width - defaultTextureTR.getWidth()), (int)(height-defaultTextureTR.getHeight() - density*35), (int)width, (int)(height - density*35));
      break;
    case Pocket.LOCATION_BOTTOMLEFT:
      pocket.setDefaultTexture(defaultTextureBL);
      pocket.setActiveTexture(activeTextureBL);
      pocket.setNotificationTexture(notificationTextureBL);
      int blBottom = (int)(40f * density);
      int blTop = (int)(40f * density + defaultTextureBL.getHeight());
      if (mDock != null && isDockEnabled(mApp)) {
        RectF rf = mDock.getRect();
        blBottom += (int)rf.height();
        blTop += (int)rf.height();
      }
      inputGrid.addHandler(pocket, 0, blBottom, defaultTextureBL.getWidth(), blTop);
      dragController.addDragListener(new PocketOnDragListener(pocket), 0, blBottom, defaultTextureBL.getWidth(), blTop);
      break;
    }
    

    return pocket;
  }
  
  /**
   * Pausing and resuming walk nested pocketins before their parents.
   */
  public void onPause() {
    if (pockets != null) {
      for (Pocket p : pockets) {
        pausePocketins(p.getPocketins());
      }
    }
  }
  
  public void onResume() {
    if (pockets != null) {
      for (Pocket p : pockets) {
        resumePocketins(p.getPocketins());
      }
      // A new intent to the world closes any open ribbon and collapses the pockets before dock
      // preferences are checked again.
      if (world.mIsNewIntent) {
        closeRibbon();
        reset();
      }
      recheckDockPreferences();
    }
  }
  
  /**
   * Lays out points along rings around the centre, moving counter-clockwise from startStep, a
   * fraction of a turn. The returned points are lower-left corners, each offset from the ring by
   * half a pocketin. The loop keeps advancing the angle until numOfPoints placements have fitted.
   */
  public float[][] getPocketinCoords(int numOfPoints, float centerX, float centerY, float initialRadius, double startStep) {
    float[][] points = new float[numOfPoints][2];
    
    int row = 0;
    int lastRow = -1;
    double currentStep = 0;
    double stepSize = 0;
    double radius = 0;
    
    // Points are lower-left corners, so the centre is shifted by half a pocketin.
    float ph = (float)(POCKETIN_SIZE * 0.5);
    final float startX = centerX - ph;
    final float startY = centerY - ph;

    float yBottom = 0;
    if (mDock != null && isDockEnabled(mApp)) yBottom = mDock.getHeight();

    for (int counter = 0; counter < numOfPoints; counter++) {
      // A new ring starts at startStep with a radius one row distance larger. The step in turns
      // keeps neighbours one pocketin plus spacing apart. Example at density 1 with an initial
      // radius of 110: 65 / (2π × 110) ≈ 0.094 turn, about 34 degrees.
      if (row != lastRow) {
        currentStep = startStep;
        radius = (POCKETIN_ROWDISTANCE * (row)) + initialRadius;
        stepSize = (POCKETIN_SIZE + POCKETIN_SPACING) / (TWOPI * radius);
        lastRow = row;
      }
      
      final float x = (float)(startX + Math.cos(TWOPI*currentStep) * radius);
      final float y = (float)(startY + Math.sin(TWOPI*currentStep) * radius);
      
      currentStep += stepSize;
      // The ring is full once the next step would come within one step of a whole turn past the
      // start.
      if (currentStep >= 1 - stepSize + startStep) row++;
      
      // A point off screen, or below the dock's top, is dropped. Decrementing counter makes the
      // next angle try to fill the same index.
      if (x < 0 || x+POCKETIN_SIZE > width || y < yBottom || y+POCKETIN_SIZE > height) {
        counter--;
        continue;
      }

      points[counter][0] = x;
      points[counter][1] = y;
    }
    return points;
  }
  
  private void drawPocketins(GL10 gl, ArrayList<Pocketin> pocketins) {
    drawPocketins(gl, pocketins.toArray(new Pocketin[pocketins.size()]));
  }
  
  /**
   * Glow shows state: 72 density-scaled pixels for the pocketin under a drag, 12 for the active
   * one, none otherwise. A badge with the notification count is drawn at three quarters of the
   * icon's width and half its height.
   */
  private void drawPocketins(GL10 gl, Pocketin[] pocketins) {
    for (Pocketin pi : pocketins) {
      pocketinPlane.setTexture(pi.getIcon());
      pocketinPlane.setPosition(pi.getX(),pi.getY(),0);
      if (dragController.isDragging() && pi == currentDragOverPocketin) {
        pocketinPlane.setGlowRadius(72 * density);
      } else if (currentActivePocketin == pi) {
        pocketinPlane.setGlowRadius(12 * density);
      } else {
        pocketinPlane.setGlowRadius(0);
      }
      pocketinPlane.draw();
      final int numOfNotifications = pi.getNumOfNotifications();
      if (numOfNotifications > 0) {
        
        if (notificationTextPaint == null) {
          notificationTextPaint = new TextPaint();
          notificationTextPaint.setAntiAlias(true);
          notificationTextPaint.setColor(0xDDEEEEEE);
          notificationTextPaint.setTextSize(world.getResources().getDimension(R.dimen.notifications_text_size));
        }
        if (notificationBackgroundPaint == null) {
          notificationBackgroundPaint = new Paint();
          notificationBackgroundPaint.setColor(0xCC666666);
          notificationBackgroundPaint.setAntiAlias(true);
        }
        
        TextTexture tt;
        // One badge texture per count is built on first use and kept until reloadGL.
        if (notificationTextTextureCache.containsKey(numOfNotifications)) {
          tt = notificationTextTextureCache.get(numOfNotifications);
        } else {
          tt = TextTexture.create(Integer.toString(numOfNotifications),-1,notificationTextPaint,Alignment.ALIGN_CENTER);
          tt.setHasBackground(true);
          tt.setBackgroundPaint(notificationBackgroundPaint);
          tt.setBorderRadiusX(10f * density);
          tt.setBorderRadiusY(10f * density);
          tt.setPadding(5 * density);
          tt.load();
          notificationTextTextureCache.put(numOfNotifications, tt);
        }
        
        Texture t = tt.getTexture();
        notificationPlane.setTexture(t);
        notificationPlane.setPosition(pi.getX() + pocketinPlane.getWidth() * 0.75f, (int)(pi.getY() + pocketinPlane.getHeight() * 0.5), 0);
        notificationPlane.setDimensions(t.getWidth(),t.getHeight());
        notificationPlane.draw();
      }
    }
  }
  
  /**
   * Returns the pocket texture's left x and vertical centre in bottom-up coordinates, truncated to
   * whole pixels. Example for top-left with height 800, a 120 px texture and density 1.5: 800 − 60
   * − 30 = 710. An unknown location gives null.
   */
  public PointF getPocketOffset(Pocket p) {
    switch(p.getLocation()) {
    case Pocket.LOCATION_TOPLEFT:
      float y = (int)(height - (p.getDefaultTexture().getHeight() * 0.5) - 20 * density);
      return new PointF(0,y);
    case Pocket.LOCATION_TOPRIGHT:
      return new PointF(width - p.getDefaultTexture().getWidth(),(int)(height - (p.getDefaultTexture().getHeight() * 0.5) - 35 * density));
    case Pocket.LOCATION_BOTTOMLEFT:
      // Bottom-left centre: half the texture plus 40 density-scaled pixels above the screen
      // bottom, raised by the dock height when the dock is enabled.
      float offsetY = (int)((p.getDefaultTexture().getHeight() * 0.5) + 40f * density);
      if (mDock != null && isDockEnabled(mApp)) {
        offsetY += mDock.getHeight();
      }
      return new PointF(0, offsetY);
    }
    return null;
  }
  
  /**
   * A tie counts as the first point being nearer.
   */
  private boolean isPoint1Nearer(float pnt1, float pnt2) {
    final float nearest1 = getNearestGridPoint(pnt1);
    final float nearest2 = getNearestGridPoint(pnt2);
    
    final float d1 = Math.abs(nearest1 - pnt1);
    final float d2 = Math.abs(nearest2 - pnt2);
    
    return d1 <= d2 ? true : false;
  }
  
  private float getNearestGridPoint(float pnt) {
    if (openedRibbonPocketin == null) return gridPoints[0];
    
    final int currLoc  = openedRibbonPocketin.getPocket().getLocation();
    final boolean isTR = (currLoc == Pocket.LOCATION_TOPRIGHT);
    final boolean isTL = (currLoc == Pocket.LOCATION_TOPLEFT);
    final boolean isBL = (currLoc == Pocket.LOCATION_BOTTOMLEFT);
    
    if (openedRibbonPocketin != null) {
      final float dif0 = Math.abs(gridPoints[0] - pnt);
      final float dif1 = Math.abs(gridPoints[1] - pnt);

      if (isTR || isTL) {
        return dif1 <= dif0 ? gridPoints[1] : gridPoints[0];
      } else if (isBL) {
        return dif1 >= dif0 ? gridPoints[1] : gridPoints[0];
      }
    }
    
    return gridPoints[1];
  }
  
  /**
   * Called by every touch event and every ribbon close, so trackball focus never outlives a touch.
   */
  private void resetFocus() {
    indexFocus = -1;
    currentlyFocusedActionItemIndex = -1;
    isFocusMode = false;
  }
  
  /**
   * Resizes the lock plane to the texture and centres it across the screen. A bottom-left pocket
   * puts it at the top edge, y height minus texture height; other pockets put it at y 0.
   */
  private void doLockPlaneSettings(boolean isBottom, Texture texture) {
    lockPlane.setTexture(texture);
    lockPlane.setDimensions(texture.getWidth(),texture.getHeight());
    final float positionY = isBottom ? height-texture.getHeight() : 0;
    lockPlane.setPosition(width * 0.5f - lockPlane.getWidth()*0.5f,positionY,0);
  }
  
  /**
   * Runs within drawGL's frame. It draws the spinner while the ribbon loads; otherwise it draws
   * each visible item with fade, focus marker and title. It registers fresh input handlers and
   * drag listeners at the drawn positions, then evicts cached items that scrolled out of range.
   */
  private void drawRibbonActionItems(double originX, double originY, double rootX, double rootY) {
    synchronized(mLock) {
        if (openedRibbonPocketin == null ) return;
        
        // Handlers from the last frame are removed first, since their boxes belong to positions
        // that have since moved.
        for (ActionItemInputHandler h : actionItemInputHandlers) actionItemInputGrid.removeHandler(h);
        actionItemInputHandlers.clear();
        
        // The spinner is restarted only when stopped, so continuous frames do not restart its
        // turn.
        if (openedRibbonPocketin.isRibbonLoading()) { 
          if (actionItemLoaderUpdater.isStopped()) {
            actionItemLoaderUpdater.reset();
            actionItemLoaderUpdater.start();
          }
          
          final float[][] points = getRibbonActionItemsPositions(0, originX, originY, rootX, rootY);
          
          final float iconWidth = actionItemLoadingIcon.getWidth();
          final float iconHeight = actionItemLoadingIcon.getHeight();
          actionItemIconPlane.setAlpha(1.0f);
          actionItemIconPlane.setDimensions(iconWidth, iconHeight);
          actionItemIconPlane.setRotation(actionItemLoaderRotation);
          actionItemIconPlane.setTexture(actionItemLoadingIcon);
          actionItemIconPlane.setPosition((float)(points[0][0] - iconWidth * 0.5), (float)(points[0][1] - iconHeight * 0.5), 0);
          actionItemIconPlane.draw();
          return;
        }
        
        // The icon plane is shared with the spinner, so its rotation must return to 0 before items
        // are drawn.
        actionItemLoaderUpdater.stop();
        actionItemIconPlane.setRotation(0);
        // Copied once so that every slot in this frame uses one scroll position, even if
        // scrollRibbon changes the fields meanwhile.
        final int mCurrentActionItemIndex = currentActionItemIndex;
        final float mCurrentActionItemOffset = currentActionItemOffset;
        final float[][] points = getRibbonActionItemsPositions(mCurrentActionItemOffset, originX, originY, rootX, rootY);
        try {
          float alpha;
          int iOffset = 0;
          final int xDir = rootX - originX < 0.0 ? -1 : 1;
          final int yDir = rootY - originY < 0.0 ? -1 : 1;
          int iOffsetFirst = -1;
          int revolvedIndex = 0;
          int iVisible = 0;
          
          Texture icon;
          
          ArrayList<PointF> aiIconPositions = new ArrayList<PointF>();
          
          // Slot i shows absolute index first plus i. Past the last item, a revolving ribbon wraps
          // to indices from 0. Example: with 10 items, first index 8 and 5 slots, the slots show
          // items 8, 9, 0, 1 and 2.
          for (int i = 0, count = points.length; i < count; i++) {
            final int currentIndex = mCurrentActionItemIndex + i;
            ActionItem ai;
            if (currentlyVisibleActionItems.containsKey(currentIndex)) {
              ai = currentlyVisibleActionItems.get(currentIndex);
            } else {
              ai = openedRibbonPocketin.getActionItem(currentIndex);
              if (ai == null) {
                if (openedRibbonPocketin.isRibbonRevolving()) {
                  if (currentlyVisibleActionItems.containsKey(revolvedIndex)) {
                    ai = currentlyVisibleActionItems.get(revolvedIndex);
                    revolvedIndex++;
                  } else {
                    ai = openedRibbonPocketin.getActionItem(revolvedIndex);
                    if (ai != null) {
                      currentlyVisibleActionItems.put(revolvedIndex, ai);
                      revolvedIndex++;
                    }
                  }
                }
              } else {
                currentlyVisibleActionItems.put(currentIndex, ai);
              }
            }
            
            // A missing item does not leave a gap: iOffset shifts later items back one point. For
            // example, if slot 1 has no item, slot 2's item is drawn at point 1.
            if (ai == null) {
              iOffset++;
              continue;
            }
            
            final float x = points[i - iOffset][0];
            final float y = points[i - iOffset][1];
            
            // The pressed item is always fully opaque. Items that have crossed to the wrong side
            // of the origin's x are hidden. Items close to the origin fade in linearly.
            if (activeActionItemPosition == mCurrentActionItemIndex + i) {
              alpha = 1f;
            }
            else if (xDir == 1 && x < originX) {
              alpha = 0f;
            } else if (xDir == -1 && x > originX) {
              alpha = 0f;
            } else if (yDir == -1) {
              // Example with origin y 710, density 1.5 and 60 px slots: the fade starts at y 665
              // (710 − 15 − 30). An item at y 687.5 gets alpha 1 − 22.5 / 45 = 0.5.
              final double yc = originY - 10f * density - ITEM_ICON_CONTAINER_SIZE * 0.5f;
              if (y > yc) {
                alpha = 1 - ((float)(y - yc) / (float)(originY - yc));
              } else {
                alpha = 1f;
              }
            } else if (yDir == 1) {
              final double yc = originY + 10f * density + ITEM_ICON_CONTAINER_SIZE * 0.5f;
              if (y < yc) {
                alpha = 1 - ((float)(yc - y) / (float)(yc - originY));
              } else {
                alpha = 1f;
              }
            } else {
              alpha = 1f;
            }
            
            if (iOffsetFirst < 0) iOffsetFirst = iOffset;
            
            icon = ai.getIcon();
            final int iconWidth = icon.getWidth();
            final int iconHeight = icon.getHeight();
            
            if (activeActionItemPosition == mCurrentActionItemIndex + i) {
              actionItemIconPlane.setGlowRadius(7.5f);
            } else {
              actionItemIconPlane.setGlowRadius(ai.isPermaGlowing() ? 2f : 0f);
            }
            
            if (indexFirstVisibleItem < 0) indexFirstVisibleItem = iOffsetFirst;
            // When focus is on the first visible slot, a hidden item there is drawn at 0.4 alpha
            // so the focus stays visible.
            if (alpha == 0f && indexFocus == 0) alpha = 0.4f;
            // Records the focused item's absolute index for a trackball press. The marker uses the
            // theme's focus texture, or a blank texture the size of the icon when the theme has
            // none.
            if (isFocusMode && focusOnRibbonInRibbonView && indexFocus == iVisible && alpha > 0f) {
              currentlyFocusedActionItemIndex = currentIndex;
              
              final Plane plane = actionItemFocusPlane;
              final Texture t = getFocusTexture();
              
              if (t != null) {
                plane.setTexture(t);
                plane.setDimensions(t.getWidth(), t.getHeight());
              } else {
                final Texture rectext = new Texture();
                rectext.fullHeight = iconHeight;
                rectext.fullWidth = iconWidth;
                plane.setTexture(rectext);
                plane.setDimensions(iconWidth,iconHeight);
              }
              plane.setPosition((float)(x - plane.getWidth() * 0.5), (float)(y - plane.getHeight() * 0.5),0);
              plane.draw();
            }
            
            actionItemIconPlane.setAlpha(alpha);
            actionItemIconPlane.setDimensions(iconWidth, iconHeight);
            actionItemIconPlane.setTexture(icon);
            actionItemIconPlane.setPosition((float)(x - iconWidth * 0.5), (float)(y - iconHeight * 0.5), 0);
            actionItemIconPlane.draw();
            PointF posF = new PointF((float)(x - iconWidth * 0.5), (float)(y - iconHeight * 0.5));
            aiIconPositions.add(posF);
            // Records the items drawn at visible positions 1 and 2; the first drawn item, position
            // 0, is not recorded. Clearing at position 1 keeps exactly two entries per frame.
            synchronized(firstTwoItems) {
              if (iVisible == 1) {
                firstTwoItems.itemPoints.clear();
                firstTwoItems.itemPoints.add(posF);
              } else if (iVisible == 2) {
                firstTwoItems.itemPoints.add(posF);
              }
            }
            iVisible++;
            // The touch box starts as the icon's horizontal span and widens below to cover the
            // title label.
            int inputLeft = (int)actionItemIconPlane.getX();
            int inputRight = inputLeft + iconWidth;
            
            String title = ai.getTitle();
            if (title != null && title.trim().length() > 0) {
              title = title.trim();
              TextTexture tt;
              // Labels are cached per absolute index, wrap to at most two lines and are no wider
              // than ITEM_TEXT_WIDTH.
              if (actionItemTextTextureCache.containsKey(currentIndex)) {
                tt = actionItemTextTextureCache.get(currentIndex);
              } else {
                tt = TextTexture.create(title, ITEM_TEXT_WIDTH, -1, actionItemTextPaint,Alignment.ALIGN_NORMAL);
                tt.setWidthIsMax(true);
                tt.setBorderRadiusX(7.0f * density);
                tt.setBorderRadiusY(7.0f * density);
                tt.setHasBackground(true);
                tt.setBackgroundPaint(actionItemBackgroundPaint);
                tt.setPadding(7f * density, 5f * density);
                tt.setMaxLines(2);
                tt.load();
                actionItemTextTextureCache.put(currentIndex, tt);
              }
              
              if (activeActionItemPosition == mCurrentActionItemIndex + i) {
                actionItemTextPlane.setGlowRadius(7.5f);
              } else {
                actionItemTextPlane.setGlowRadius(0f);
              }
              
              actionItemTextPlane.setAlpha(alpha);
              actionItemTextPlane.setDimensions(width,tt.getHeight());
              actionItemTextPlane.setTexture(tt.getTexture());
              // The label sits 20 density-scaled pixels past the icon's edge. On a ribbon that
              // runs left, from the top-right pocket, it is shifted left by the whole screen width
              // plus that gap.
              actionItemTextPlane.setPosition((xDir == -1 ? -(width + iconWidth * 0.5f + 20f * density) : (iconWidth * 0.5f + 20f * density) ) + x, y - tt.getHeight() * 0.5f, 0);
              actionItemTextPlane.draw();
              
              final int t = (int)actionItemTextPlane.getX();
              if (t < inputLeft) inputLeft = t;
              if ((t + tt.getWidth()) > inputRight) inputRight = t + tt.getWidth();
            }
            
            // The first slot gets no input once it has scrolled more than 90 percent of a slot
            // past the origin. Items whose centre is off screen get none either.
            if (i == 0 && currentActionItemOffset > ITEM_ICON_CONTAINER_SIZE * 0.9) {
              continue;
            } else
            
            if (x < 0 || x >= width || y < 0 || y >= height) {
              continue;
            }
            
            ActionItemInputHandler ih = new ActionItemInputHandler(currentIndex);
            
            actionItemInputHandlers.add(ih);
            
            int bottom = (int)actionItemIconPlane.getY();
            int top = bottom + (int)actionItemIconPlane.getHeight();
            actionItemInputGrid.addHandler(ih, inputLeft, bottom, inputRight, top);
            
            final int half = (int)(ITEM_ICON_CONTAINER_SIZE * 0.5f);
            // The drop box spans the ribbon's width and one slot's height around the item. An
            // existing listener is moved so the item keeps one listener.
            if (onDragListenerInputHandlers.containsKey(ai)) {
              dragController.moveDragListener(onDragListenerInputHandlers.get(ai), (int)x-RIBBON_RADIUS, (int)y-half, (int)x+RIBBON_RADIUS, (int)y+half);
            } else {
              onDragListenerInputHandlers.put(ai, dragController.addDragListener(new RibbonOnDragListener(openedRibbonPocketin,currentIndex), (int)x-RIBBON_RADIUS, (int)y-half, (int)x+RIBBON_RADIUS, (int)y+half));
            }
          }
          
          // Indices outside the slot range are told they are hidden and lose their cached item,
          // label texture and drag listener.
          actionItemCacheToRemove.clear();
          for (Integer i : currentlyVisibleActionItems.keySet()) {
            if (!(i >= mCurrentActionItemIndex && i < points.length + mCurrentActionItemIndex)) {
              actionItemCacheToRemove.add(i);
            }
          }
          for (Integer i : actionItemCacheToRemove) {
            openedRibbonPocketin.onActionItemHide(currentlyVisibleActionItems.get(i));
            final ActionItem item = currentlyVisibleActionItems.remove(i);
            if (actionItemTextTextureCache.containsKey(i)) {
              TextureLoader.unload(actionItemTextTextureCache.remove(i).getTexture());
            }
            if (item != null && onDragListenerInputHandlers.containsKey(item)) {
              final OnDragListenerInputHandler ih = onDragListenerInputHandlers.remove(item);
              dragController.removeDragListener(ih.listener);
            }
          }
        } catch(NullPointerException ex) {
          // A null anywhere in the item loop ends this frame's item pass, and the drop bar is not
          // drawn that frame.
          return;
        }
        
        if (isValidRibbonDrop) {
          ribbonDropPlane.draw();
        }
    }
  }
  
  /**
   * Empties the caches and unloads label textures, so the next draw fetches every item again. The
   * input handlers are left for the next draw to replace.
   */
  private void clearActionItems() {
    synchronized(mLock) {
      currentlyVisibleActionItems.clear();
      for (TextTexture tt : actionItemTextTextureCache.values()) {
        TextureLoader.unload(tt.getTexture());
      }
      actionItemTextTextureCache.clear();
      for (OnDragListenerInputHandler dh : onDragListenerInputHandlers.values()) {
        dragController.removeDragListener(dh.listener);
      }
      onDragListenerInputHandlers.clear();
    }
  }
  
  /**
   * The ribbon is the parabola y − originY = stretch·(x − originX)², where stretch = (rootY −
   * originY)/(rootX − originX)². Slots sit one container apart in y, starting one container from
   * the origin minus the scroll offset. Each x is originX ± sqrt((y − originY)/stretch). One more
   * slot than fit is returned for the partly scrolled end.
   */
  public float[][] getRibbonActionItemsPositions(float offset,double originX, double originY, double rootX, double rootY) {
    final int xDir = rootX - originX < 0.0 ? -1 : 1;
    final int yDir = rootY - originY < 0.0 ? -1 : 1;
    
    // Example with origin (0, 710), root (288, 0) and 60 px slots at offset 0: stretch ≈ −0.00856.
    // The first slot y is 650, and x = sqrt(−60 / −0.00856) ≈ 83.7.
    final double y = rootY - originY;
    final double x = Math.pow(rootX - originX, 2.0);
    final double stretch = y/x;
    
    double yTempValue = originY - offset * yDir + ITEM_ICON_CONTAINER_SIZE * yDir;
    final float[][] points = new float[MAX_RIBBON_ITEMS_VIEWABLE+1][2];
    for (int counter = 0, tmpMaxCount = MAX_RIBBON_ITEMS_VIEWABLE+1; counter < tmpMaxCount; counter++) {
      double y2 = yTempValue + ITEM_ICON_CONTAINER_SIZE * yDir * counter;
      int tempXDir = xDir;
      // A slot scrolled back past the origin is mirrored to the other side of it, and its x goes
      // to the other branch.
      if (yDir == -1) {
        if (y2 > originY) {
          y2 = originY - (y2 - originY);
          tempXDir = tempXDir > 0 ? -1 : 1;
        }
      } else {
        if (y2 < originY) {
          y2 = originY + (originY - y2);
          tempXDir = tempXDir > 0 ? -1 : 1;
        }
      }
      double x2 = originX + tempXDir * Math.pow((y2-originY)/stretch, 0.5);
      points[counter][0] = (float)x2;
      points[counter][1] = (float)y2;
    }
    
    return points;
  }

  /**
   * Samples the ribbon parabola at 128 x steps. At each step it writes two vertices, offset by
   * RIBBON_RADIUS along the normal to either side, for one triangle strip. The texture runs across
   * the ribbon from 0 to full width and along it from full height at the origin to 0 at the root.
   */
  private void populateRibbonVertices(double originX, double originY, double rootX, double rootY, Texture texture) {
    double nx,ny;
    float negDirRibRad, dirRibRad, xt, yt, texY;
    double y1 = 0;
    float previousX1 = 0;
    float previousY1 = 0;
    float previousX2 = 0;
    float previousY2 = 0;
    double yDiff, yDiff2, maxSteps;
    double x1;
    double inSlope;
    double magnitude;
    
    // Also stores the radius in RIBBON_RADIUS for the drop boxes and drop bar.
    final int ribbonRadius = RIBBON_RADIUS = (int)Math.ceil(texture.getWidth() * 0.5);
    
    /*
     * For modified quadratic equation
     * y = a*x^{2}
     */
    int yDir = originY > rootY ? -1 : 1;
    maxSteps = RIBBON_STEPS;    
    yDiff = yDir == -1 ? originY - rootY : rootY - originY;
    yDiff2 = originY;
    maxSteps *= yDiff2/yDiff;
    if (maxSteps < 0) maxSteps *= -1;
    
    final double y = rootY - originY;
    final double x = Math.pow(rootX - originX, 2.0);
    final double stretch = y/x;
    final double widthStep = (rootX - originX)/(double)(RIBBON_STEPS-2);
    
    int dir = (rootX - originX < 0.0 ? -1 : 1);
    dirRibRad = dir * ribbonRadius;

    negDirRibRad = -dirRibRad;

    previousX1 = dir == 1 ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
    previousY1 = 0;
    previousX2 = dir == 1 ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
    previousY2 = 0;

    final float maxTexHeight = texture.getMaxHeightCoords();
    final float maxTexWidth = texture.getMaxWidthCoords();
    
    // x advances by (rootX − originX)/126 per step, so the 128 samples reach slightly past the
    // root's x.
    for (int j = 0; j < RIBBON_STEPS; j++) {
      x1 = widthStep * (double)j;
      
      // The tangent slope is 2·stretch·x and the normal slope its negative reciprocal. At the
      // apex, x = 0, the normal is taken as straight up (0, 1).
      double xVal = 2 * stretch * x1;
      inSlope = xVal == 0 ? 0: (-1f / xVal);
      
      magnitude = Math.pow( (1 + Math.pow(inSlope, 2.0)),0.5 );
      
      nx = inSlope == 0 ? 0 : 1.0 / magnitude;
      ny = (inSlope == 0 ? 1 : inSlope) / magnitude;
      
      // Puts the sample on the parabola, and texY maps its distance from the origin onto the
      // texture's height.
      y1 = Math.pow(x1, 2.0) * stretch + originY;

      /*
       * Tex Height & Width offset PosY = currentY / maxHeightOfRibbon
       *      
       */
      if (y1 > originY) {
        yDiff2 = y1 - originY;
      } else {
        yDiff2 = originY - y1;
      }
      
      texY = (1f - (float)(yDiff2 / yDiff)) * maxTexHeight;
      
      if (!WORKAROUND_ISSUE_9281) {
        return;
      }
      
      // Where the curve bends tightly, an edge vertex may not move backwards in x. The previous
      // vertex is kept instead, and its y too when y would also step backwards, so that the strip
      // does not fold over itself.
      xt = (float)(x1 + originX + dirRibRad * nx);
      yt = (float)(dirRibRad * ny + y1);

      if (dir == 1) {
        if (xt < previousX1) {
          xt = previousX1;
          if ((yDir == -1 && yt > previousY1) || (yDir == 1 && yt < previousY1))
            yt = previousY1;
        }
      } else {
        if (xt > previousX1) {
          xt = previousX1;
          if ((yDir == -1 && yt > previousY1) || (yDir == 1 && yt < previousY1))
            yt = previousY1;
        }
      }
      // The last pair is pinned to the root's y so the ribbon ends exactly at the screen edge.
      if (j == RIBBON_STEPS-1) yt = (float)(rootY);
      previousX1 = xt;
      previousY1 = yt;

      ribbonVertices.put(xt);
      ribbonTextureCoords.put(maxTexWidth);
      ribbonVertices.put(yt);
      ribbonTextureCoords.put(texY);
      
      xt = (float)(x1 + originX + negDirRibRad * nx);
      yt = (float)(negDirRibRad * ny + y1);

      if (dir == 1) {
        if (xt < previousX2) {
          xt = previousX2;
          if ((yDir == -1 && yt > previousY2) || (yDir == 1 && yt < previousY2))
            yt = previousY2;
        }
      } else {
        if (xt > previousX2) {
          xt = previousX2;
          if ((yDir == -1 && yt > previousY2) || (yDir == 1 && yt < previousY2))
            yt = previousY2;
        }
      }
      if (j == RIBBON_STEPS-1) yt = (float)(rootY);
      previousX2 = xt;
      previousY2 = yt;

      ribbonVertices.put(xt);
      ribbonTextureCoords.put(0f);
      ribbonVertices.put(yt);
      ribbonTextureCoords.put(texY);
    }
    // Rewinding the buffers lets the GL pointer calls read from the start, and the next open
    // writes over the same floats.
    ribbonVertices.position(0);
    ribbonTextureCoords.position(0);
  }
  
  /**
   * Draws only part of the strip, in proportion to how far currentY has come from the origin
   * toward the root. The ribbon therefore grows with the finger. Example: origin 710, root 0 and
   * currentY 355 give 64 steps, so 128 vertices.
   */
  private void drawRibbon(GL10 gl, double originX, double originY, double rootX, double rootY, double currentY, Texture texture) {
    gl.glEnable(GL10.GL_BLEND);
    // ONE with ONE_MINUS_SRC_ALPHA blends the texture as if its colours were premultiplied by
    // alpha.
    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
    gl.glFrontFace(GL10.GL_CCW);

    gl.glEnable(GL10.GL_TEXTURE_2D);
    gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getName());
    
    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
    gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    
    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, ribbonVertices);
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, ribbonTextureCoords);
    
    final int yDir = originY > rootY ? -1 : 1;
    final double steps = RIBBON_STEPS;
    
    final double yDiff = yDir == -1 ? originY - rootY : rootY - originY;
    final double yDiff2 = originY - currentY;
    // The absolute value covers ribbons that grow upward, and steps are capped at 128 once the
    // finger passes the root.
    double stepsDrawn = Math.ceil(steps * (yDiff2/yDiff));

    if (stepsDrawn < 0) stepsDrawn *= -1;

    if (stepsDrawn > RIBBON_STEPS) stepsDrawn = RIBBON_STEPS;

    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, (int)stepsDrawn * 2);

    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    
    gl.glDisable(GL10.GL_BLEND);
  }

  /**
   * Each pocket shows its active texture when open, its notification texture when any of its
   * pocketins has notifications, and its default texture otherwise. An open pocket's pocketins are
   * drawn before the pocket, so the pocket texture lies on top.
   */
  private void drawPockets(GL10 gl) {
    final Pocketin mCurrentActivePocketin = currentActivePocketin;
    Pocket p;
    for (int i = 0, n = pockets.length; i < n; i++) {
      p = pockets[i];
      
      int numOfNotifications = 0;
      
      // Notifications are summed only for closed pockets. An open pocket shows its counts on the
      // pocketins instead.
      if (!p.isActive()) {
        ArrayList<Pocketin> pocketins = p.getPocketins();
        for (Pocketin pi : pocketins) {
          numOfNotifications += pi.getNumOfNotifications();
        }
        Texture t = pocketPlane.getTexture();
        if (numOfNotifications > 0) {
          Texture nt = p.getNotificationTexture();
          if (t != nt) pocketPlane.setTexture(nt);
        } else {
          Texture nt = p.getDefaultTexture();
          if (t != nt) pocketPlane.setTexture(nt);
        }
      } else {
        Texture activeTexture = p.getActiveTexture();
        if (pocketPlane.getTexture() != activeTexture) pocketPlane.setTexture(activeTexture);
      }
      
      Texture texture = pocketPlane.getTexture();
      final int textureHeight = texture.getHeight(); 
      pocketPlane.setDimensions(texture.getWidth(), textureHeight);
      
      PointF offset = getPocketOffset(p);
      pocketPlane.setPosition(offset.x, (int)(offset.y - textureHeight * 0.5), 0);
      
      // Pocketins of an open pocket are shown only while no pocketin has been drilled into and no
      // ribbon is open.
      if (mCurrentActivePocketin == null && p.isActive() && openedRibbonPocketin == null) {
        drawPocketins(gl, p.getPocketins());
      }
      pocketPlane.draw();
      
      if (numOfNotifications > 0) {
        
        if (notificationTextPaint == null) {
          notificationTextPaint = new TextPaint();
          notificationTextPaint.setAntiAlias(true);
          notificationTextPaint.setColor(0xDDEEEEEE);
          notificationTextPaint.setTextSize(world.getResources().getDimension(R.dimen.notifications_text_size));
        }
        if (notificationBackgroundPaint == null) {
          notificationBackgroundPaint = new Paint();
          notificationBackgroundPaint.setColor(0xCC666666);
          notificationBackgroundPaint.setAntiAlias(true);
        }
        
        TextTexture tt;
        if (notificationTextTextureCache.containsKey(numOfNotifications)) {
          tt = notificationTextTextureCache.get(numOfNotifications);
        } else {
          tt = TextTexture.create(Integer.toString(numOfNotifications),-1,notificationTextPaint,Alignment.ALIGN_CENTER);
          tt.setHasBackground(true);
          tt.setBackgroundPaint(notificationBackgroundPaint);
          tt.setBorderRadiusX(10f * density);
          tt.setBorderRadiusY(10f * density);
          tt.setPadding(5 * density);
          tt.load();
          notificationTextTextureCache.put(numOfNotifications, tt);
        }
        
        Texture t = tt.getTexture();
        notificationPlane.setTexture(t);
        // The badge sits on the pocket texture's right edge, a quarter of its height below the
        // centre line.
        notificationPlane.setPosition(offset.x + texture.getWidth() - t.getWidth() * 0.5f, (int)(offset.y - textureHeight * 0.25), 0);
        notificationPlane.setDimensions(t.getWidth(),t.getHeight());
        notificationPlane.draw();
      }
    }
    
    // A drilled-into pocketin replaces the pocket view: it is drawn alone with its own children.
    if (mCurrentActivePocketin != null && openedRibbonPocketin == null) {
      drawPocketins(gl, new Pocketin[] { mCurrentActivePocketin });
      // An active pocketin without children (null from the base class) draws none.
      final Pocketin[] children = mCurrentActivePocketin.getPocketins();
      if (children != null) {
        drawPocketins(gl, children);
      }
    }    
  }
  
  /**
   * The whole frame runs under mLock, so ribbon open and close and touch dispatch cannot change
   * state mid-draw. The order is pockets, then ribbon, items and lock bar (or the dock), then the
   * title banner, then the drag controller last so the dragged icon is on top.
   */
  public void drawGL(GL10 gl) {
    synchronized (mLock) {
      drawPockets(gl);
      
      final Pocketin mOpenedRibbonPocketin = openedRibbonPocketin;
      if (mOpenedRibbonPocketin != null) {
        final Pocket pocket = mOpenedRibbonPocketin.getPocket();
        // currentY is a raw touch y, so it is flipped to bottom-up here.
        float currentPositionY = height - currentY;
        
        // A locked ribbon is drawn to its full length whatever the finger's position.
        if (mOpenedRibbonPocketin.isLocked()) {
          switch(pocket.getLocation()) {
            case Pocket.LOCATION_TOPLEFT:
            case Pocket.LOCATION_TOPRIGHT:
              currentPositionY = 0;
              break;
            case Pocket.LOCATION_BOTTOMLEFT:
              currentPositionY = height;
              break;
          }
        }
  
        switch (pocket.getLocation()) {
        case Pocket.LOCATION_TOPLEFT:
          drawRibbon(gl, ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY, currentPositionY, ribbonTextureTL);
          drawRibbonActionItems(ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY);
          break;
        case Pocket.LOCATION_TOPRIGHT:
          drawRibbon(gl, ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY, currentPositionY, ribbonTextureTR);
          drawRibbonActionItems(ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY);
          break;
        case Pocket.LOCATION_BOTTOMLEFT:
          drawRibbon(gl, ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY, currentPositionY, ribbonTextureBL);
          drawRibbonActionItems(ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY);
          break;
        }
  
        // The lock bar glows while dragging, since dropping onto it closes the ribbon, and also
        // while trackball focus is on it.
        if (dragController.isDragging()) {
          lockPlane.setGlowRadius(16 * density);
        } else {
          lockPlane.setGlowRadius(0);
        }
        if (isFocusMode && !focusOnRibbonInRibbonView) {
          lockPlane.setGlowRadius(16 * density);
        }
        
        lockPlane.draw();
      }
      else {
        // The dock is hidden while a ribbon is open.
        if (isDockEnabled(mApp) && mDock != null) mDock.draw(gl);
      }
      
      if (currentActionItemTitleTexture != null) {
        currentActionItemTitlePlane.draw();
      }
      
      dragController.draw();
    }
  }
  
  public void setPocketOpenDragging(boolean isDragCommenced) {
    pocketOpenDragging = isDragCommenced;
  }

  public boolean isPocketOpenDragging() {
    return pocketOpenDragging;
  }
  
  /**
   * Items with a click listener get their icon rectangle in bottom-up coordinates, so top is the
   * larger y. The intent is fired only if the listener returns true. Without a listener, the
   * intent is fired directly. Either way the pressed index is cleared.
   */
  private void launchActionItem(int actionItemPosition) {
    synchronized(mLock) {
      if (openedRibbonPocketin == null) return;
      ActionItem actionItem = openedRibbonPocketin.getActionItem(actionItemPosition);
      if (actionItem == null) return;
      Intent intent = null;
      
      ActionItem.OnClickListener ocl = actionItem.getOnClickListener();
      // An item whose slot is out of view gets no rectangle, and then its intent is not fired.
      if (ocl != null) {
        RectF rect = null;
        final float[][] points = getRibbonActionItemsPositions(currentActionItemOffset, ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY);
        try {
          final float[] point = points[actionItemPosition - currentActionItemIndex];
          final float x = point[0];
          final float y = point[1];
          final float w = actionItem.getIcon().getWidth();
          final float h = actionItem.getIcon().getHeight();
          final float hw = w * 0.5f;
          final float hh = h * 0.5f;
          rect = new RectF(x - hw, y + hh, x + hw, y - hh);
        } catch (IndexOutOfBoundsException ex) {}
        
        if (rect != null && ocl.onActionItemClick(actionItem, rect)) {
          intent = actionItem.getIntent();
        }
      } else {
        intent = actionItem.getIntent();
      }
      
      activeActionItemPosition = -1;
      if (intent != null) {
        if(!world.safeStartActivity(intent)) {
          Toast.makeText(world, "Could not find the item to launch.", Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  
  /**
   * Posted on press with the long-press timeout. It starts a drag only if the same item is still
   * pressed at the same index; lifting or moving past the slop clears the index first.
   */
  private class StartActionItemDragRunnable implements Runnable {
    private ActionItem item;
    public StartActionItemDragRunnable(ActionItem item) {
      this.item = item;
    }
    @Override
    public void run() {
      if (activeActionItemPosition > -1 && openedRibbonPocketin.getActionItem(activeActionItemPosition) == item) {
        final Set<String> keySet = item.data.keySet();
        currentDraggingActionItem = item;
        dragController.startDrag(actionItemDragSource, item.dragAction, item.data.values().toArray(), keySet.toArray(new String[keySet.size()]));
        hideCurrentActionItemTitle();
      }
    }
  }
  
  /**
   * The check and set under titleHidingLock let only one slide-out start, and only while a banner
   * is showing. The slide runs 300 ms from the banner's current y to just past the edge it came
   * from.
   */
  private void hideCurrentActionItemTitle() {
    synchronized (titleHidingLock) {
      if (!isCurrentActionItemTitleShowing) return;
      if (isCurrentActionItemTitleHiding) return;
      isCurrentActionItemTitleHiding = true;
    }

    // Pausing the previous updater stops a slide-in that is still running, so the two animations
    // do not fight over the banner's y.
    if (currentActionItemTitleVariableUpdater != null) currentActionItemTitleVariableUpdater.pause();
    currentActionItemTitleVariableUpdater = new VariableUpdater();
    currentActionItemTitleVariableUpdater.listener = currentActionItemTitleHidingVariableUpdaterListener;
    currentActionItemTitleVariableUpdater.from = (double)currentActionItemTitlePlane.y;
    if (isCurrentActionItemTitleOnTop) {
      currentActionItemTitleVariableUpdater.to = ((double)height) + currentActionItemTitlePlane.height;
    } else {
      currentActionItemTitleVariableUpdater.to = -((double)currentActionItemTitlePlane.height);
    }
    currentActionItemTitleVariableUpdater.duration = 300L;
    currentActionItemTitleVariableUpdater.reset();
    currentActionItemTitleVariableUpdater.start();
  }
  
  /**
   * Back closes an open ribbon with a tween, or otherwise collapses the pockets. It always returns
   * false, so other handlers see the key too.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (this.inputGrid != null && this.initialized) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        synchronized(mLock) {
          if (openedRibbonPocketin != null) {
            closeRibbonTween();
            requestRender();
          } else {
            reset();
          }
        }
      }
    }
    return false;
  }
  
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return false;
  }
  
  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }
  
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Velocity is flipped for top pockets, whose ribbon grows downward, so that a positive value
    // scrolls the ribbon forward either way.
    if (ribbonOriginY > ribbonRootY) velocityY *= -1;
    tmpFlingDirectionDownwards = velocityY < 0;
    flingingRibbon = true;
    ribbonFlingUpdater.from = (double)velocityY;
    ribbonFlingUpdater.to = 0d;
    // The updater's by value is set to 20 density-scaled pixels, with the opposite sign to the
    // starting velocity.
    ribbonFlingUpdater.by = ribbonFlingUpdater.from > 0 ? -20d*density : 20d*density;
    ribbonFlingUpdater.reset();
    ribbonFlingUpdater.start();
    return true;
  }
  
  @Override
  public void onLongPress(MotionEvent e) {}
  
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }
  
  @Override
  public void onShowPress(MotionEvent e) {}
  
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }
  
  public DragController getDragController() {
    return dragController;
  }
  
  /**
   * Without the second argument, no scroll tween is asked for.
   */
  public void scrollRibbon(float amount) {
    scrollRibbon(amount, false);
  }
  
  /**
   * Keeps the offset within one container by moving whole items into the index. Example with 60 px
   * slots, index 3 and offset 50: scrolling 25 gives offset 75, so index 4 and offset 15, provided
   * an item exists at the last slot's new index.
   */
  public void scrollRibbon(float amount, boolean showTween) {
    if (openedRibbonPocketin == null) return;
    
    currentActionItemOffset += amount;
    
    if (currentActionItemOffset >= ITEM_ICON_CONTAINER_SIZE) {
      final int indexIncrease = (int)Math.floor(currentActionItemOffset / ITEM_ICON_CONTAINER_SIZE);
      currentActionItemOffset -= ITEM_ICON_CONTAINER_SIZE * indexIncrease;
      if (openedRibbonPocketin.hasActionItem(currentActionItemIndex + indexIncrease + MAX_RIBBON_ITEMS_VIEWABLE - 1)) {
        currentActionItemIndex += indexIncrease;
      } else {
        // Past the last item, a non-revolving ribbon stops the fling and rests at a full container
        // offset. A revolving one wraps the index by the item count.
        if (!openedRibbonPocketin.isRibbonRevolving()) {
          flingingRibbon = false;
          currentActionItemOffset = ITEM_ICON_CONTAINER_SIZE;
          onFlingStop(true);
        } else {
          currentActionItemIndex += indexIncrease;
          final int count = openedRibbonPocketin.getActionItemCount();
          if (currentActionItemIndex >= count) {
            currentActionItemIndex = currentActionItemIndex - count;
          }
        }
      }
    } else if (currentActionItemOffset < 0) {
      // Example: offset −20 with 60 px slots gives a decrease of 1 and offset 40. From index 3 the
      // index becomes 2.
      final int indexDecrease =  (int)Math.floor(-currentActionItemOffset / ITEM_ICON_CONTAINER_SIZE) + 1;
      currentActionItemOffset = (ITEM_ICON_CONTAINER_SIZE * indexDecrease) + currentActionItemOffset;
      if (currentActionItemIndex - indexDecrease >= 0) {
        currentActionItemIndex -= indexDecrease;
      } else {
        if (!openedRibbonPocketin.isRibbonRevolving()) {
          flingingRibbon = false;
          currentActionItemIndex = 0;
          currentActionItemOffset = 0f;
          onFlingStop(false);
        } else {
          currentActionItemIndex = openedRibbonPocketin.getActionItemCount() + currentActionItemIndex - indexDecrease;
        }
      }
    }
    
    // The ribbon never scrolls before its first item.
    if (currentActionItemOffset < 0f && currentActionItemIndex == 0) {
      flingingRibbon = false;
      currentActionItemOffset = 0f;
      onFlingStop(false);
    }
  }

  /**
   * {@link GestureDetector} class.
   */
  private GestureDetector gestureDetector;

  /**
   * Touch slop.
   */
  private int touchSlop;

  /**
   * Drags take all input while they run. Other events go to the lock bar, items and base grid in
   * turn. Events that none of them takes scroll, lock, close or reset the ribbon, or open a
   * pending pocketin. Returning false lets layers below handle the event.
   */
  public boolean onTouchEvent(MotionEvent event) {
    if (this.inputGrid == null || !this.initialized) return false;

    final MotionEvent nEvent;
    final int action;
    boolean isBottom;

    // Any touch ends trackball focus.
    resetFocus();
    
    currentX = event.getX();
    currentY = event.getY();

    // Deltas are taken in raw coordinates, where y grows downward, before the event is flipped.
    if (prevX == -1) prevX = currentX;
    if (prevY == -1) prevY = currentY;

    final float bottomDiff = currentY - prevY;
    final float topDiff = prevY - currentY;

    prevX = currentX;
    prevY = currentY;
    
    // The grids and drag controller use bottom-up coordinates, while the gesture detector is later
    // given the raw event.
    nEvent = MotionEvent.obtain(event);
    nEvent.setLocation(currentX,height-1-currentY);
    action = event.getAction();

    // While a drag runs, the controller gets every event and nothing else sees it.
    if (dragController.isDragging()) {
      dragController.handleInput(nEvent);
      requestRender();
      return true;
    }
    
    // Lifting ends a pocket-open drag and slides the title banner away before anything else
    // handles the event.
    if (action == MotionEvent.ACTION_UP) {
      pocketOpenDragging = false;
      hideCurrentActionItemTitle();
    }
    
    // A touch down stops a fling before dispatch, so the grids can take the touch at once.
    if (flingingRibbon && action == MotionEvent.ACTION_DOWN) flingingRibbon = false;
    
    synchronized(mLock) {
      // The lock bar is tried only while a ribbon is open and not flinging. The item grid is tried
      // even during a fling.
      if ( (!flingingRibbon && openedRibbonPocketin != null && upperInputGrid.dispatchInput(nEvent)) || actionItemInputGrid.dispatchInput(nEvent)) {
        world.requestRender();
        return true;
      } else if (!flingingRibbon && inputGrid.dispatchInput(nEvent)) {
        world.requestRender();
        return true;
      }
      
      if (openedRibbonPocketin != null) {
        hideCurrentActionItemTitle();
        activeActionItemPosition = -1;
        
        Boolean isGesture = null;
        // isGesture stays null during a fling, so a locked ribbon's lift does not stop the scroll
        // tween then.
        if (!flingingRibbon) isGesture = gestureDetector.onTouchEvent(event);
        
        if (action == MotionEvent.ACTION_UP) {
          // An unlocked ribbon works as a peek that closes when the finger lifts. A locked one
          // stays open.
          if (!openedRibbonPocketin.isLocked()) {
            closeRibbon();
          } else {
            if (isGesture != null && !isGesture) resetScrollTweenLayer();
          }
          world.requestRender();
          return true;
        } else
        if (action == MotionEvent.ACTION_MOVE) {
          // A locked ribbon scrolls by the finger's raw delta. The sign depends on whether the
          // ribbon grows up or down, so dragging toward the root moves items forward.
          if (openedRibbonPocketin.isLocked()) {
            isBottom = ribbonOriginY < ribbonRootY;
            doLockPlaneSettings(isBottom, isBottom ? lockLockedTextureTop : lockLockedTextureBottom);
            scrollRibbon(isBottom ? bottomDiff : topDiff, true);
          } else {
            // Moving anywhere off the lock bar re-arms locking, so a later lift on the bar locks
            // the ribbon.
            lockInputHandlerWillLock = true;
            isBottom = ribbonOriginY < ribbonRootY;
            doLockPlaneSettings(isBottom, isBottom ? lockDefaultTextureTop : lockDefaultTextureBottom);
          }
          world.requestRender();
          return true;
        }
        
        // Other actions, such as a down not taken by any grid, leave a locked ribbon alone but
        // collapse the pockets of an unlocked one.
        if (openedRibbonPocketin.isLocked()) return true;
        reset();
      } else {
        // A pocketin touch handler has marked a pocketin to open. The ribbon opens, and the same
        // event is handled again so it reaches the new ribbon's grids.
        if (PocketinInputHandler.pendingPocketin != null) {
          lockInputHandlerWillLock = true;
          openRibbon(PocketinInputHandler.pendingPocketin);
          PocketinInputHandler.pendingPocketin = null;
          onTouchEvent(event);
          return true;
        }
        
        // While a pocket-open drag moves, the pockets stay as they are instead of being reset.
        if (pocketOpenDragging && action == MotionEvent.ACTION_MOVE) return true;
        reset();
      }
    }
    return false;
  }

  /**
   * Releases the focus texture, then, under mLock, empties the activation queue and deactivates
   * the current pocketin and every open pocket. A frame is requested only if something was active.
   */
  public void reset() {
    boolean changed = false;
    resetFocusTexture();

    synchronized(mLock) {
      activePocketinQueue.clear();
      if (currentActivePocketin != null) {
        changed = true;
        currentActivePocketin.setActive(false);
      }
      currentActivePocketin = null;
      
      for (Pocket p : pockets) {
        if (p.isActive()) {
          changed = true;
          p.setActive(false);
        }
      }
    }
    
    if (changed) world.requestRender();
  }
  
  /**
   * Drops the cached theme action with the texture, so getFocusTexture looks the theme up again.
   */
  private void resetFocusTexture() {
    focusThemeAction = null;
    if (focusTexture != null) {
      TextureLoader.unload(focusTexture);
      focusTexture = null;
    }
  }
  
  /**
   * Loads the first frame of the opened pocketin's RIBBON_ITEM_FOCUSED theme action and keeps it
   * until reset. It returns null when the theme defines none, and the draw then uses a blank
   * marker.
   */
  private Texture getFocusTexture() {
    if (focusTexture != null) return focusTexture;
    
    ThemeAction ta = mApp.getThemeManager().getThemeAction(openedRibbonPocketin.getItemName(), ThemeManager.ThemeAction.Action.RIBBON_ITEM_FOCUSED, null);
    if (ta == null) {
      return null;
    }
    if (focusTexture != null &&  (focusThemeAction != null && ta.equals(focusThemeAction))) {
      return focusTexture;
    }
    
    resetFocusTexture();
    
    focusThemeAction = ta;
    focusTexture = TextureLoader.load(null,
        mApp.getThemeManager().tryGetDrawable(focusThemeAction.frames.get(0)),
        Config.ARGB_8888);
    return focusTexture;
  }
  
  public boolean captureEvents() {
    return true;
  }
  
  public String getDescription() {
    return world.getString(R.string.pocketlayertype_description);
  }
  
  public String getName() {
    return world.getString(R.string.pocketlayertype_name);
  }
  
  public int getRenderType() {
    return RENDERTYPE_GL;
  }
  
  public void requestRender() {
    world.requestRender();
  }
  
  public InputGrid getInputGrid() {
    return inputGrid;
  }
  
  public Pocketin getActivePocketin() {
    return currentActivePocketin;
  }
  
  /**
   * Forgets every active pocketin. Open pockets get their input back and closed pockets lose
   * theirs.
   */
  public void clearAllActivePocketins() {
    synchronized(mLock) {
      currentActivePocketin = null;
      activePocketinQueue.clear();
      for (Pocket p : pockets) {
        if (p.isActive()) {
          p.reenableInput();
        } else {
          p.disableInput();
        }
      }
    }
  }
  
  /**
   * Removing entries while iterating is allowed because ConcurrentLinkedQueue's iterator is weakly
   * consistent.
   */
  public void clearActivePocketins(Pocket p) {
    synchronized(mLock) {
      p.disableInput();
      if (currentActivePocketin != null && currentActivePocketin.getPocket() == p) {
        currentActivePocketin = null;
      }
      for (Iterator<Pocketin> itr = activePocketinQueue.iterator(); itr.hasNext();) {
        Pocketin pi = itr.next();
        if (pi.getPocket() == p) activePocketinQueue.remove(pi);
      }
    }
  }

  /**
   * A non-null pocketin is appended to the queue and becomes current. Null removes the queue's
   * head, the earliest added, and the new head becomes current. Example: after setting A then B,
   * current is B; null removes A and current stays B. On an empty queue the last pocket's input is
   * disabled.
   */
  public void setActivePocketin(Pocketin pocketin) {
    synchronized(mLock) {
      Pocketin lastPocketin = currentActivePocketin;
      
      currentActivePocketin = pocketin;
      
      if (pocketin != null) {
        pocketin.getPocket().reenableInput();
        activePocketinQueue.add(pocketin);
      } else {
        // remove throws NoSuchElementException when the queue is empty, which the catch below
        // handles.
        try {
          activePocketinQueue.remove();
          currentActivePocketin = activePocketinQueue.peek();
          
          if (currentActivePocketin != null) {
            currentActivePocketin.getPocket().reenableInput();
          } else {
            if (lastPocketin != null) lastPocketin.getPocket().reenableInput();
          }
        } catch (NoSuchElementException ex) {
          if (lastPocketin != null) lastPocketin.getPocket().disableInput();
        }
      }
    }
  }

  /**
   * Plays the theme's open tween, or opens and locks the ribbon at once when the theme has none.
   */
  public void openRibbonTween(Pocketin p) {
    showTween(getRibbonOpenPocketItem(p), ThemeManager.ThemeAction.Action.OPEN);
  }
  
  /**
   * Closes any open ribbon, then asks the pocketin to show its ribbon. If it declines, nothing
   * stays open. Otherwise the ribbon's geometry, scroll position, lock bar, slot count and
   * vertices are all set up under mLock.
   */
  public void openRibbon(Pocketin p) {
    firstTwoItems.clearAll();
    
    synchronized(mLock) {
      closeRibbon();
      
      // Opened by a tap, a pull or a theme's tween alike, the pocketin is active before
      // onRibbonShow, so the result of the query that it starts is kept.
      p.setActiveLite(true);
      // A declined show leaves the ribbon closed, including any ribbon that was open before the
      // call.
      if (!p.onRibbonShow()) return;
      openedRibbonPocketin = p;
      // Slot sizes follow the opened pocketin's item height plus 10 density-scaled pixels.
      ITEM_ICON_SIZE = p.getActionItemHeight();
      ITEM_ICON_CONTAINER_SIZE = ITEM_ICON_SIZE + (int)(10.0f * density);
      
      final Pocket pocket = p.getPocket();
      final PointF point = getPocketOffset(pocket);
      Texture tTexture = null;
      
      // Top-left: from the pocket's left edge at the top of its texture to 60 percent of the width
      // at the screen bottom. Top-right: from the screen's right edge to 40 percent of the width.
      // Bottom-left: from the bottom of its texture to 60 percent of the width at the screen top.
      switch(pocket.getLocation()) {
      case Pocket.LOCATION_TOPLEFT:
        ribbonOriginX = point.x;
        ribbonOriginY = point.y + pocket.getDefaultTexture().getHeight()*0.5;
        ribbonRootX = width * 0.6;
        ribbonRootY = 0;
        tTexture = ribbonTextureTL;
        actionItemTextPlane.setAlignmentX(Plane.ALIGN_LEFT);
        break;
      case Pocket.LOCATION_TOPRIGHT:
        ribbonOriginX = point.x + pocket.getDefaultTexture().getWidth();
        ribbonOriginY = point.y + pocket.getDefaultTexture().getHeight()*0.5;
        ribbonRootX = width * 0.4;
        ribbonRootY = 0;
        tTexture = ribbonTextureTR;
        actionItemTextPlane.setAlignmentX(Plane.ALIGN_RIGHT);
        break;
      case Pocket.LOCATION_BOTTOMLEFT:
        ribbonOriginX = point.x;
        ribbonOriginY = point.y - pocket.getDefaultTexture().getHeight()*0.5;
        ribbonRootX = width * 0.6;
        ribbonRootY = height;
        tTexture = ribbonTextureBL;
        actionItemTextPlane.setAlignmentX(Plane.ALIGN_LEFT);
        break;
      }
  
      currentActionItemIndex = 0;
      currentActionItemOffset = 0f;
      
      // Pockets stop taking input while the ribbon is open. closeRibbon gives it back to open
      // pockets.
      for (Pocket pp : pockets) pp.disableInput();
      
      final boolean isTop = pocket.getLocation() != Pocket.LOCATION_BOTTOMLEFT;
  
      // The lock bar goes on the screen edge where the ribbon ends: y 0 for top pockets and the
      // top edge for the bottom one. It takes touches in the upper grid and closes the ribbon when
      // a drag enters it.
      if (isTop) {
        lockPlane.setTexture(lockDefaultTextureTop);
        lockPlane.setPosition(width * 0.5f,0,0);
        lockPlane.setDimensions(lockDefaultTextureTop.getWidth(),lockDefaultTextureTop.getHeight());
  
        upperInputGrid.addHandler(lockInputHandler, 0, 0, (int)width, lockDefaultTextureTop.getHeight());
        dragController.addDragListener(ribbonLockOnDragListener, 0, 0, (int)width, lockDefaultTextureTop.getHeight());
      } else {
        lockPlane.setTexture(lockDefaultTextureBottom);
        float lockY = height-lockDefaultTextureBottom.getHeight();
        lockPlane.setPosition(width * 0.5f,lockY,0);
        lockPlane.setDimensions(lockDefaultTextureBottom.getWidth(),lockDefaultTextureBottom.getHeight());
  
        upperInputGrid.addHandler(lockInputHandler, 0, (int)height-lockDefaultTextureBottom.getHeight(), (int)width, (int)height);
        dragController.addDragListener(ribbonLockOnDragListener, 0, (int)height-lockDefaultTextureBottom.getHeight(), (int)width, (int)height);
      }
      double diff = (ribbonOriginY > ribbonRootY ? ribbonOriginY - ribbonRootY : ribbonRootY - ribbonOriginY) - 10.0f * OpenGLContext.density;
      // Slots fit between the origin and the lock bar. Example: a span of 710, density 1.5, 60 px
      // slots and an 80 px lock texture give (695 − 30 − 80) / 60 = 9.75, rounded up to 10.
      MAX_RIBBON_ITEMS_VIEWABLE = (int)Math.ceil((diff - ITEM_ICON_CONTAINER_SIZE * 0.5f - lockPlane.getTexture().getHeight()) / (float)ITEM_ICON_CONTAINER_SIZE);
  
      // Must run before the drop plane is sized, because it sets RIBBON_RADIUS.
      populateRibbonVertices(ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY, tTexture);
      
      // The drop bar spans the ribbon's full width and is 5 density-scaled pixels tall.
      ribbonDropPlane.setDimensions(RIBBON_RADIUS * 2f, 5f * density);
    }
  }
  
  public void closeRibbonTween() {
    resetFocus();
    showTween(getRibbonClosePocketItem(), ThemeManager.ThemeAction.Action.CLOSE);
  }
  
  /**
   * Focus is reset before the lock is taken. The rest unlocks and hides the ribbon, clears its
   * caches and handlers, removes the lock bar and gives input back to open pockets.
   */
  public void closeRibbon() {
    resetFocusTexture();
    resetFocus();
    synchronized(mLock) {
      if (openedRibbonPocketin == null) return;
      
      // Stops the spinner so it does not keep requesting frames after the ribbon is gone.
      actionItemLoaderUpdater.stop();

      clearActionItems();
      activeActionItemPosition = -1;
      
      for (ActionItemInputHandler h : actionItemInputHandlers) {
        actionItemInputGrid.removeHandler(h);
      }
      actionItemInputHandlers.clear();
      
      if (openedRibbonPocketin != null) {
        openedRibbonPocketin.setLocked(false);
        openedRibbonPocketin.onRibbonHide();
        openedRibbonPocketin = null;
        upperInputGrid.removeHandler(lockInputHandler);
        dragController.removeDragListener(ribbonLockOnDragListener);
      }
      
      // Only pockets still open get input back. Closed pockets stay disabled.
      for (Pocket pocket : pockets) {
        if (pocket.isActive()) pocket.enableInput();
      }
    }
  }
  
  public boolean isRibbonOpen() {
    synchronized(mLock) {
      return openedRibbonPocketin != null;
    }
  }
  
  /**
   * Marks the open ribbon locked and shows the locked bar texture. Later moves then scroll the
   * ribbon instead of re-arming the lock.
   */
  public void lockRibbon() {
    synchronized(mLock) {
      if (openedRibbonPocketin == null) return;
      
      openedRibbonPocketin.setLocked(true);
      final boolean isBottom = openedRibbonPocketin.getPocket().getLocation() == Pocket.LOCATION_BOTTOMLEFT ? true : false;
      doLockPlaneSettings(isBottom, isBottom ? lockLockedTextureTop : lockLockedTextureBottom);
    }
  }
  
  public boolean isOpenPocketinLocked() {
    synchronized(mLock) {
      return openedRibbonPocketin != null ? openedRibbonPocketin.isLocked() : false;
    }
  }
  
  /**
   * Only the ribbon shown is affected. Clearing is posted to the world, and the next draw fetches
   * the items again.
   */
  public void notifyActionItemReload(Pocketin pocketin) {
    if (openedRibbonPocketin == pocketin) {
      world.postRunnable(new Runnable() {
        @Override public void run() {
          clearActionItems();
          world.requestRender();
        }
      });
    }
  }
  
  /**
   * The draw reads items from the pocketin each frame, so these notifications only need a new
   * frame.
   */
  public void notifyActionItemChange(ActionItem item) {
    world.requestRender();
  }
  
  public void notifyActionItemAdd(ActionItem item, int pos) {
    world.requestRender();
  }

  public void notifyActionItemAdd(ActionItem item) {
    world.requestRender();
  }

  public void notifyActionItemRemove(ActionItem item) {
    world.requestRender();
  }

  /**
   * Recurses into children before calling the parent, for both array and list inputs.
   */
  private void resumePocketins(Pocketin[] pocketins) {
    for (Pocketin pi : pocketins) {
      Pocketin[] ppi = pi.getPocketins();
      if (ppi != null && ppi.length > 0) resumePocketins(ppi);
      pi.onResume();
    }
  }
  
  private void resumePocketins(ArrayList<Pocketin> pocketins) {
    for (Pocketin pi : pocketins) {
      final Pocketin[] ppi = pi.getPocketins();
      if (ppi != null && ppi.length > 0) resumePocketins(ppi);
      pi.onResume();
    }
  }

  private void pausePocketins(Pocketin[] pocketins) {
    for (Pocketin pi : pocketins) {
      final Pocketin[] ppi = pi.getPocketins();
      if (ppi != null && ppi.length > 0) pausePocketins(ppi);
      pi.onPause();
    }
  }
  
  private void pausePocketins(ArrayList<Pocketin> pocketins) {
    for (Pocketin pi : pocketins) {
      final Pocketin[] ppi = pi.getPocketins();
      if (ppi != null && ppi.length > 0) pausePocketins(ppi);
      pi.onPause();
    }
  }

  private void destroyPocketins(Pocketin[] pocketins) {
    for (Pocketin pi : pocketins) {
      final Pocketin[] ppi = pi.getPocketins();
      if (ppi != null && ppi.length > 0) destroyPocketins(ppi);
      pi.onUnload();
    }
  }
  
  private void destroyPocketins(ArrayList<Pocketin> pocketins) {
    for (Pocketin pi : pocketins) {
      final Pocketin[] ppi = pi.getPocketins();
      if (ppi != null && ppi.length > 0) destroyPocketins(ppi); 
      pi.onUnload();
    }
  }
  
  private void reloadPocketinsGL(Pocketin[] pocketins) {
    for (Pocketin pi : pocketins) {
      final Pocketin[] ppi = pi.getPocketins();
      if (ppi != null && ppi.length > 0) reloadPocketinsGL(ppi); 
      pi.onReloadGL();
    }
  }
  
  private void reloadPocketinsGL(ArrayList<Pocketin> pocketins) {
    for (Pocketin pi : pocketins) {
      final Pocketin[] ppi = pi.getPocketins();
      if (ppi != null && ppi.length > 0) reloadPocketinsGL(ppi); 
      pi.onReloadGL();
    }
  }
  
  public void reloadGL() {
    // The maps are emptied without TextureLoader.unload, unlike clearActionItems, before textures
    // are loaded again.
    actionItemTextTextureCache.clear();
    notificationTextTextureCache.clear();
    currentlyVisibleActionItems.clear();

    if (pockets != null) {
      for (Pocket p : pockets) reloadPocketinsGL(p.getPocketins());
    }
    
    // The title banner's animation and texture are dropped. No banner shows until the next press.
    if (currentActionItemTitleVariableUpdater != null) {
      currentActionItemTitleVariableUpdater.stop();
      currentActionItemTitleVariableUpdater = null;
    }
    currentActionItemTitleTexture = null;
    
    loadTextures();
  }
  
  /**
   * Matches the exact class, so subclasses of clazz are not reconfigured.
   */
  public void reconfigurePocketins(Class<?> clazz) {
    for (Pocket p : pockets) {
      for (Pocketin pi : p.getPocketins()) {
        if (pi.getClass().equals(clazz)) pi.onReconfigure();
      }
    }
  }
  
  private void onFlingStop(boolean downwards) {}
  
  /**
   * Returns 0 only when the first object is a PocketinInputHandler for the given pocketin.
   * updateCoordinates uses this to find a pocketin's handler in the grid and drag controller.
   */
  private static Comparator<Object> pktinInputHandlerComparator = new Comparator<Object>() {
    public int compare(Object object, Object other) {
      int result = -1;
      if (object instanceof InputHandler && object instanceof PocketinInputHandler) {
        PocketinInputHandler pih = (PocketinInputHandler)object;
        result = (pih.pocketin == other ? 0 : -1);
      }
      return result;
    }
  };
  
  private static boolean WORKAROUND_ISSUE_9281 = true;

  /**
   * Made each frame for one visible slot and bound to the item's absolute index. Down presses the
   * item, shows its title banner and schedules a long-press drag. Up launches the item if it is
   * still pressed. A move past the slop gives up the event so the ribbon can scroll.
   */
  private class ActionItemInputHandler implements InputHandler {
    public int actionItemPosition;
    
    public ActionItemInputHandler(int actionItemPosition) {
      this.actionItemPosition = actionItemPosition;
    }
    
    public boolean handleInput(MotionEvent ev) {
      switch(ev.getAction()) {
      // The banner text is 1.2 times the ribbon text size and may be up to 85 percent of the
      // screen width.
      case MotionEvent.ACTION_DOWN:
        activeActionItemPosition = actionItemPosition;
        activeActionItemDownY = ev.getY();
        ActionItem item = openedRibbonPocketin.getActionItem(actionItemPosition);
        String title = item.title;
        if (title != null && title.length() > 0) {
          TextPaint tp = new TextPaint();
          tp.setAntiAlias(true);
          tp.setColor(0xFFFFFFFF);
          tp.setTextSize(tHeight*1.2f);
          Paint tpb = new Paint();
          tpb.setColor(0xBB333333);
          tpb.setAntiAlias(true);
          
          // The banner is centred horizontally. It starts just off the screen edge and slides in
          // over 300 ms.
          TextTexture tt = TextTexture.create(title,(int)Math.ceil(width - width * 0.15),tp,Alignment.ALIGN_CENTER);
          tt.setWidthIsMax(true);
          tt.setBackgroundPaint(tpb);
          tt.setPadding(7 * density);
          tt.setHasBackground(true);
          tt.setBorderRadiusX(5 * density);
          tt.setBorderRadiusY(5 * density);
          tt.load();

          if (currentActionItemTitleVariableUpdater != null) {
            currentActionItemTitleVariableUpdater.pause();
            currentActionItemTitleVariableUpdater = null;
          }
          // The previous title, shown or still sliding away, is dropped here: its paused slide
          // never finishes.
          TextureLoader.unload(currentActionItemTitleTexture);
          synchronized(titleHidingLock) {
            isCurrentActionItemTitleHiding = false;
          }
          currentActionItemTitleTexture = tt.getTexture();
          currentActionItemTitlePlane.setDimensions(currentActionItemTitleTexture.getWidth(), currentActionItemTitleTexture.getHeight());
          currentActionItemTitlePlane.setTexture(currentActionItemTitleTexture);
          currentActionItemTitlePlane.glowType = Plane.GLOW_BEHIND;
          currentActionItemTitlePlane.glowRadius = 20f * density;
          currentActionItemTitlePlane.glowIntensity = 0.2f;
          
          final float xPos = width * 0.5f - currentActionItemTitleTexture.width * 0.5f;
          final float startYPos;
          final float yPos;
          // A press in the upper half, in bottom-up y, puts the banner at the bottom of the
          // screen, and any other press puts it at the top, so the finger does not cover it.
          if (activeActionItemDownY >= height * 0.5f) {
            isCurrentActionItemTitleOnTop = false;
            yPos = 0f;
            startYPos = -currentActionItemTitlePlane.height;
            currentActionItemTitlePlane.setPosition(xPos, startYPos, 0f);
          } else {
            isCurrentActionItemTitleOnTop = true;
            yPos = height - currentActionItemTitleTexture.height;
            startYPos = height + currentActionItemTitlePlane.height;
            currentActionItemTitlePlane.setPosition(xPos, startYPos, 0f);
          }

          currentActionItemTitleVariableUpdater = new VariableUpdater();
          currentActionItemTitleVariableUpdater.listener = currentActionItemTitleVariableUpdaterListener;
          currentActionItemTitleVariableUpdater.from = (double)startYPos;
          currentActionItemTitleVariableUpdater.to = (double)yPos;
          currentActionItemTitleVariableUpdater.duration = 300L;
          currentActionItemTitleVariableUpdater.reset();
          isCurrentActionItemTitleShowing = true;
          currentActionItemTitleVariableUpdater.start();
        }
        // Only draggable items get a long-press drag, checked again when the timeout runs.
        if (item.isDraggable) {
          world.postDelayedRunnable(new StartActionItemDragRunnable(item), ViewConfiguration.getLongPressTimeout());
        }
        return true;
      // Lifting on the item still pressed launches it. Otherwise the banner is hidden and the
      // press forgotten.
      case MotionEvent.ACTION_UP:
        if (activeActionItemPosition == actionItemPosition) {
          launchActionItem(actionItemPosition);
          return true;
        } else {
          hideCurrentActionItemTitle();
          activeActionItemPosition = -1;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        final float y = ev.getY();
        // Leaving the slop band cancels the press and returns false, so the event falls through to
        // ribbon scrolling.
        if (y > activeActionItemDownY + touchSlop || y < activeActionItemDownY - touchSlop) {
          activeActionItemPosition = -1;
          hideCurrentActionItemTitle();
          return false;           // pass event forward
        }

        // A move inside the slop on another item's box cancels the press. On the pressed item it
        // is consumed.
        if (activeActionItemPosition != actionItemPosition) {
          activeActionItemPosition = -1;
          hideCurrentActionItemTitle();
        } else {
          return true;
        }
        break;
      default:
        hideCurrentActionItemTitle();
        activeActionItemPosition = -1;
        break;
      }
      
      return false;
    }
  }
  
  /**
   * Drop target for one ribbon slot. It accepts a drag only when one of the pocketin's drop MIME
   * types matches one of the drag's types, and then marks the slot for the drop bar.
   */
  private class RibbonOnDragListener implements OnDragListener {
    private Pocketin pocketin;
    private int position;

    public RibbonOnDragListener(Pocketin pocketin, int position) {
      this.pocketin = pocketin;
      this.position = position;
    }
    
    @Override
    public void onDrop(DragObject dragObject, MotionEvent ev) {
      float[][] points = null;
      points = getRibbonActionItemsPositions(currentActionItemOffset, ribbonOriginX, ribbonOriginY, ribbonRootX, ribbonRootY);
      float y = points[position - currentActionItemIndex][1];
      points = null;
      // On a downward-growing ribbon, a drop above the slot centre inserts after it. Otherwise the
      // drop inserts at the slot itself. The listener keeps its own slot for later drops.
      final int dropPosition = position + (ev.getY() < y ? (ribbonOriginY - ribbonRootY > 0.0 ? +1 : 0) : 0);
      pocketin.onDrop(dropPosition, dragObject.getMethod(), dragObject.getData(), dragObject.getTypes());
    }
    
    @Override
    public boolean onDragEnter(DragObject dragObject, MotionEvent ev) {
      String[] mimeTypes = pocketin.getDropMimeTypes();
      if (mimeTypes != null) {
        String[] types = dragObject.getTypes();
        for (String bType : mimeTypes) {
          for (String type : types) {
            if (Utils.mimeTypeMatches(bType, type)) {
              isValidRibbonDrop = true;
              currentDragRibbonPosition = position;
              return true;
            }
          }
        }
      }
      return false;
    }
    
    /**
     * Only validity is cleared. The slot index is left for the next entry to overwrite.
     */
    @Override
    public void onDragLeave(DragObject dragObject, MotionEvent ev) {
      isValidRibbonDrop = false;
    }
  }

  /**
   * Drop target on a pocketin icon. A matching type highlights the pocketin, and if the drag stays
   * until the long-press timeout, its ribbon opens. A drop passes -1 as the position.
   */
  public class PocketinOnDragListener implements OnDragListener {
    private Pocketin pocketin;

    public PocketinOnDragListener(Pocketin pocketin) {
      this.pocketin = pocketin;
    }
    
    @Override
    public void onDrop(DragObject dragObject, MotionEvent ev) {
      pocketin.onDrop(-1, dragObject.getMethod(), dragObject.getData(), dragObject.getTypes());
      currentDragOverPocketin = null;
    }
    
    @Override
    public boolean onDragEnter(DragObject dragObject, MotionEvent ev) {
      String[] mimeTypes = pocketin.getDropMimeTypes();
      if (mimeTypes != null) {
        String[] types = dragObject.getTypes();
        for (String bType : mimeTypes) {
          for (String type : types) {
            if (Utils.mimeTypeMatches(bType, type)) {
              currentDragOverPocketin = pocketin;
              world.postDelayedRunnable(new OnDragDoOpenRibbonRunnable(pocketin), ViewConfiguration.getLongPressTimeout());
              return true;
            }
          }
        }
      }
      return false;
    }
    
    @Override
    public void onDragLeave(DragObject dragObject, MotionEvent ev) {
      currentDragOverPocketin = null;
    }
  }
  
  /**
   * Entering a pocket during a drag opens or closes it while no ribbon is open, so its pocketins
   * become reachable. It returns false and is never a drop target.
   */
  private class PocketOnDragListener implements OnDragListener {
    private Pocket pocket;

    public PocketOnDragListener(Pocket pocket) {
      this.pocket = pocket;
    }
    
    @Override
    public void onDrop(DragObject dragObject, MotionEvent ev) {
    }
    
    @Override
    public boolean onDragEnter(DragObject dragObject, MotionEvent ev) {
      if (openedRibbonPocketin == null) pocket.setActive(!pocket.isActive());
      return false;
    }
    
    @Override
    public void onDragLeave(DragObject dragObject, MotionEvent ev) {
    }
  }
  public Pocketin currentDragOverPocketin;
  
  /**
   * Opens and locks the ribbon only if the drag still hovers the same pocketin, so the ribbon
   * stays open while the item is dragged along it.
   */
  private class OnDragDoOpenRibbonRunnable implements Runnable {
    
    private Pocketin pocketin;
    
    public OnDragDoOpenRibbonRunnable(Pocketin pocketin) {
      this.pocketin = pocketin;
    }
    
    @Override
    public void run() {
      if (pocketin == currentDragOverPocketin) {
        openRibbon(pocketin);
        lockRibbon();
        requestRender();
      }
    }
    
  }
  
  /**
   * Always consumes the event. A press in focus mode launches the focused item or, with the lock
   * bar focused, closes the ribbon. Motion while a ribbon is open enters focus mode and moves the
   * focus. Any other event leaves focus mode.
   */
  public boolean onTrackballEvent(MotionEvent event) {
    if (isFocusMode && event.getAction() == MotionEvent.ACTION_DOWN) {
      if (focusOnRibbonInRibbonView) {
        launchActionItem(currentlyFocusedActionItemIndex);
      } else {
        closeRibbonTween();
        requestRender();
      }
    } else if (openedRibbonPocketin != null) {
      // Focus mode is set before the index moves, and each batched history sample counts as one
      // step.
      isFocusMode = true;
      incFocusIndex(event, event.getHistorySize());
    } else {
      isFocusMode = false;
    }
    return true;
  }
  
  /**
   * Moves the focus by absIdx slots along the ribbon. When the focus would pass the first or last
   * visible slot, it stays there and the ribbon scrolls instead by the slot step times absIdx.
   * Example: 3 samples with slots 60 px apart scroll 180 px.
   */
  private void incFocusIndex(MotionEvent event, int absIdx) {
    // A single event without history still counts as one step.
    if (absIdx <= 0) absIdx = 1;
    final boolean isTopToBottom = openedRibbonPocketin.getPocket().getLocation() != Pocket.LOCATION_BOTTOMLEFT ? true : false;
    final boolean movingUpwards = event.getY() < 0 ? true : false;
    final boolean movingDownwards = event.getY() > 0 ? true : false;
    
    final int openedActionItemsSize = openedRibbonPocketin.getActionItemsSize();
    final int maxRibbonItems = MAX_RIBBON_ITEMS_VIEWABLE;
    final int maxVisibleItems = openedActionItemsSize < maxRibbonItems ? openedActionItemsSize : maxRibbonItems;
    
    boolean tryScroll = false;
    float diff = 0f;
    
    // The step distance comes from the two recorded item positions. With fewer than two, diff
    // stays 0 and nothing scrolls.
    synchronized(firstTwoItems) {
      if (firstTwoItems.size() == 2) {
        final float y0 = firstTwoItems.getY(0);
        final float y1 = firstTwoItems.getY(1);
        diff = Math.abs(y0 - y1) * absIdx;
      }
    }
    
    if (!isFocusMode && indexFocus < 0) {
      indexFocus = 0;
      focusOnRibbonInRibbonView = true;
    } else if (movingUpwards) {
      focusOnRibbonInRibbonView = true;
      if (isTopToBottom) {
        if (indexFocus <= 0) {
          tryScroll = true;
          indexFocus = 0;
          diff*=-1;
        } else {
          indexFocus-=absIdx;
        }
      } else {
        if (indexFocus >= (maxVisibleItems - 1)) {
          tryScroll = true;
          indexFocus = maxVisibleItems - 1;
        } else {
          indexFocus+=absIdx;
        }
      }
    } else if (movingDownwards) {
      focusOnRibbonInRibbonView = true;
      if (isTopToBottom) {
        if (indexFocus >= (maxVisibleItems - 1)) {
          tryScroll = true;
          indexFocus = maxVisibleItems - 1;
        } else indexFocus+=absIdx;
      } else {
        if (indexFocus <= 0) {
          indexFocus = 0;
          tryScroll = currentlyFocusedActionItemIndex > 0 ? true : false;
          diff*=-1;
        } else {
          indexFocus-=absIdx;
        }
      }
    } else {
      
      // Purely sideways motion swaps focus between the items and the lock bar.
      if (event.getX() != 0) focusOnRibbonInRibbonView = !focusOnRibbonInRibbonView;
    }
    
    // A clamped index scrolls as well, so a jump of several slots past the end still moves the
    // list.
    final boolean doScroll = updateFocusIndex(maxVisibleItems);
    if (tryScroll || doScroll) scrollRibbon(diff);
    requestRender();
  }
  
  /**
   * @return true if index had to be adjusted
   */
  private boolean updateFocusIndex(final int maxVisibleItems) {
    boolean changed = false;

    // Example: with 5 visible items, an index of 7 becomes 4 and the call returns true. An index
    // of -2 becomes 0 and the call also returns true.
    if (indexFocus < 0) {
      indexFocus = 0;
      changed = true;
    } else {
      if (indexFocus >= maxVisibleItems) {
        indexFocus = maxVisibleItems - 1;
        changed = true;
      }
    }
    
    return changed;
  }
  
  private void showTween(PocketItem pi, Action action) {
    showTween(pi, action, false);
  }
  
  /**
   * Looks up a theme animation for the item and action. Without one, the state change is applied
   * at once. With one, a TweenLayerType on a new layer named "tween." plus the item name plays it
   * and calls back into this layer through plt.
   */
  private void showTween(PocketItem pi, Action action, boolean scroll) {
    final String itemName = pi.getItemName();
    final ThemeAction ta = themeManager.getThemeAction(itemName, action, null);
    
    // With no animation, an open marks the pocketin active before updatePocketItem opens its
    // ribbon, and a close marks the open pocketin inactive.
    if (ta == null) {
      if (pi instanceof PltPocketItem) {
        final PltPocketItem ppi = (PltPocketItem)pi;
        if (ppi.action == Action.OPEN && ppi.openPocketin != null) {
          ppi.openPocketin.setActiveLite(true);
        } else if (ppi.action == Action.CLOSE && openedRibbonPocketin != null) {
          openedRibbonPocketin.setActiveLite(false);
        }
      }
      pi.updatePocketItem();
    } else {
      // Scroll tweens loop until resetScrollTweenLayer clears isLoop and sets interrupt.
      final TweenLayerType tlt = new TweenLayerType(world, mApp, null, pi, action);
      if (scroll) {
        scrollTweenLayerType = tlt;
        scrollTweenLayerType.isLoop = true;
      }
      tlt.plt = this;
      final Layer tweenLayer = new Layer(mApp, "tween." + itemName, tlt, 1.f); 
      mApp.addLayer(tweenLayer, false);
      tlt.runAnimation();
    }
  }
  
  /**
   * Stops both kinds of scroll animation: the looping tween layer and the tween handler's
   * animation at the remembered location.
   */
  private void resetScrollTweenLayer() {
    if (scrollTweenLayerType != null) {
      scrollTweenLayerType.isLoop = false;
      scrollTweenLayerType.interrupt = true;
      scrollTweenLayerType = null;
    }
    
    world.mTweenHandler.stopAnimation(mCurrentlyScrolledLocation, TweenHandler.createEmptyListener());
  }
  
  /**
   * Plays the theme animation through the world's tween handler at the bottom-left location and
   * applies the item's update afterwards. The location is remembered for resetScrollTweenLayer.
   * Without frames, the update happens at once.
   */
  private void showTween3(PocketItem pi, Action action, boolean isScroll) {
    final String itemName = pi.getItemName();
    final ThemeAction ta = themeManager.getThemeAction(itemName, action, null);
    
    if (ta == null || ta.frames == null) {
      pi.updatePocketItem();
    } else {
      TweenHandler.OnAfterAnimListener onAfterAnimListener;
      
      onAfterAnimListener = TweenHandler.createUpdateListener(world, pi);
      
      mCurrentlyScrolledLocation = TweenHandler.LOCATION_BOTTOMLEFT;
      world.mTweenHandler.playAnimation(mApp, TweenHandler.LOCATION_BOTTOMLEFT, isScroll, ta, onAfterAnimListener);
    }
  }

  /**
   * The open item carries the pocketin to open, and the close item works on whatever ribbon is
   * open.
   */
  private PltPocketItem getRibbonOpenPocketItem(Pocketin p) {
    PltPocketItem ppi = new PltPocketItem();
    ppi.openPocketin = p;
    ppi.action = Action.OPEN;
    return ppi;
  }
  
  private PltPocketItem getRibbonClosePocketItem() {
    PltPocketItem ppi = new PltPocketItem();
    ppi.action = Action.CLOSE;
    return ppi;
  }
  
  private PltPocketItem getRibbonScrollPocketItem() {
    final PltPocketItem ppi = new PltPocketItem();
    ppi.isScroll = true;
    return ppi;
  }

  /**
   * Stands for a ribbon open, close or scroll when asking the theme for tweens. Its name picks the
   * animation and its update applies the change.
   */
  class PltPocketItem implements PocketItem {
    Pocketin openPocketin;
    Action action = Action.UNDEF;
    boolean isScroll = false;
    
    @Override
    public PocketItem getItemTop(PocketItem.Direction dir) {
      return null;
    }
    
    @Override
    public String getItemName() {
      // A scroll item is named after the open ribbon, or "ribbon.closed" when none is open. Others
      // use the pocketin to open, then the open ribbon, then "unknown".
      if (isScroll) return openedRibbonPocketin != null ? openedRibbonPocketin.getItemName() : "ribbon.closed";
      return openPocketin != null ? openPocketin.getItemName() : (openedRibbonPocketin != null ? openedRibbonPocketin.getItemName() : "unknown");
    }
    
    @Override
    public void updatePocketItem() {
      switch (action) {
      // After opening and locking, the pending pocketin is cleared so that onTouchEvent does not
      // open it a second time.
      case OPEN:
        openRibbon(openPocketin);
        lockRibbon();
        PocketinInputHandler.pendingPocketin = null;
        break;
      case CLOSE:
        closeRibbon();
        break;
      default:
        if (isScroll) isScrollTweenShowing = false;
        break;
      }
    }
  }
}
