package com.draritix.keeworld.layers;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.draritix.keeworldlstar.R;
import com.draritix.input.InputGrid;
import com.draritix.keeworld.ActivityResultReceiver;
import com.draritix.keeworld.IntentReceivedCallback;
import com.draritix.keeworld.KeeworldAppWidgetHost;
import com.draritix.keeworld.KeeworldAppWidgetHostView;
import com.draritix.keeworld.KeeworldApplication;
import com.draritix.keeworld.MessageHandler;
import com.draritix.keeworld.WorldActivity;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.Plane;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders Android app widgets as OpenGL textures and forwards touches to their host views. Widget
 * positions are kept from the layer's bottom-left corner, while the input grid and MotionEvents
 * use top-left screen coordinates. So every grid rectangle is converted as (x, height - y - h, x +
 * w, height - y).
 */
public class WidgetLayerType extends LayerType implements KeeworldAppWidgetHostView.OnUpdateListener, MessageHandler, IntentReceivedCallback {
	//is held in layer preferences
	private static final String HOST_ID_KEY = "host.id";

	/**
	 * Request codes that route activity results back to the matching receiver below. Each receiver
	 * returns its own code from getRequestCode().
	 */
	private static final int REQUEST_CREATE_APPWIDGET = 233345;
	private static final int REQUEST_PICK_APPWIDGET = 233346;

	//Host id used by this layer
	private int appWidgetHostId;

	/**
	 * Order is draw order: later widgets are drawn over earlier ones. Entries restored from the
	 * index file have no host view or texture until message 1 and the first update arrive.
	 */
	private ArrayList<Widget> widgets = new ArrayList<Widget>(0);

	/**
	 * Told when the delete area should be shown (ACTION_TRASH_SHOW) or hidden (ACTION_TRASH_HIDE)
	 * while a widget is dragged.
	 */
	public interface WidgetLayerListener {
		public void onChange(int action, AppWidgetHostView widget);
	}

	private HashSet<WidgetLayerListener> widgetListeners = new HashSet<WidgetLayerListener>(1);

	public static final int ACTION_TRASH_SHOW = 1;

	public static final int ACTION_TRASH_HIDE = 2;
	/**
	 * This widget plane is rendered for every widget.
	 */
	private Plane widgetPlane;

	/**
	 * The textures of the delete button, normal and while a widget is dragged over it.
	 */
	private Texture defaultDeleteTexture;
	private Texture overDeleteTexture;

	/**
	 * This is the OpenGL plane used to draw the "delete" button
	 */
	private Plane deletePlane;

	/**
	 * The input grid that will be used to process clicks on the top level widgets
	 */
	private InputGrid inputGrid;

	/**
	 * This is the manager to interract with the Android widget subsystem.
	 */
	private AppWidgetManager mAppWidgetManager;

	/**
	 * This is the host into which we'll insert all the android widgets provided by this layer
	 */
	private KeeworldAppWidgetHost mAppWidgetHost;

	/**
	 * The width of the screen in pixels
	 */
	private int width;

	/**
	 * The height of the screen in pixels
	 */
	private int height;

	/**
	 * A temporary variable to store the user's finger position during scrolling of the floating widget
	 */
	private float offsetX, offsetY;
	/**
	 * Touch point of the long press that opened the widget picker, with y flipped to bottom-left
	 * origin. The new widget is centred on it in completeAddAppWidget().
	 */
	private float longPressedX, longPressedY;

	/**
	 * The location of the widgets is relative to the layer, measured from its bottom left corner.
	 */

	private class Widget {
		public int id;
		public KeeworldAppWidgetHostView hostView;
		public Texture texture;
		public int x;
		public int y;
		public int width;
		public int height;

		public Widget(int id, KeeworldAppWidgetHostView hostView, Texture texture) {
			this.id = id;
			this.texture = texture;
			this.hostView = hostView;
			this.x = 0;
			this.y = 0;
			this.width = 0;
			this.height = 0;
		}

		@Override
		public boolean equals(Object other) {
			return (other instanceof Widget) && ((Widget)other).id == this.id;
		}
	}

	private Widget focusedWidget;
	private Widget floatingWidget;

	private IntentFilter appFilter = new IntentFilter();
	private float ypos = 0f;

	private boolean initialized = false;

	/**
	 * Built from the layer id in the first onSizeChange(). Until then it is null, so messages sent
	 * before initialization carry no handler id.
	 */
	private String handlerId = null;

	private boolean inDeleteZone = false;

	/**
	 * This input handler handles touch events on the button that is drawn in
	 * "delete mode". Releasing over the button deletes the floating widget.
	 */
	private InputGrid.InputHandler deleteWidgetInputHandler = new InputGrid.InputHandler() {
		@Override
		public boolean handleInput(MotionEvent ev) {
			switch(ev.getAction()){
			case MotionEvent.ACTION_MOVE:
				if (!inDeleteZone) {
					inDeleteZone = true;
					deletePlane.setTexture(overDeleteTexture);
				}
				break;
			case MotionEvent.ACTION_UP:
				// Listeners are notified before deleteWidget() clears floatingWidget, so they
				// still receive its host view.
				onWidgetChange(ACTION_TRASH_HIDE, floatingWidget);
				deletePlane.setTexture(defaultDeleteTexture);
				deleteWidget(floatingWidget, true);
				inputGrid.removeHandler(this);
				inDeleteZone = false;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				deletePlane.setTexture(defaultDeleteTexture);
				inDeleteZone = false;
				break;
			}
			return true;
		}
	};

	/**
	 * Returns true if a contextual menu is already shown, and we should not
	 * interract with the normal input system.
	 */
	private boolean contextMenuShown = false;

	/**
	 * Contains true while the long press test is still passing (so moving the finger less than
	 * the distance for a touch event), false otherwise. We distinguish the long press test
	 * failed but the full touch event not completed yet.
	 */
	private boolean longPressOk = true;

	/**
	 * Save the down coordinates for touch event, so we can compute movement and do long press
	 * test.
	 */
	private float downX, downY;

	/**
	 * Input handlers registered in the input grid, one per widget.
	 */
	private ArrayList<WidgetInputHandler> inputHandlers = new ArrayList<WidgetInputHandler>(0);


	public WidgetLayerType(WorldActivity aworld, KeeworldApplication app) {
		super(aworld, app);
		appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		appFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		appFilter.addDataScheme("package");
	}

	public WidgetLayerType() {
		super();
		appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		appFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		appFilter.addDataScheme("package");
	}

	/**
	 * We set up most of the stuff that requiers GL
	 * stuff in here on the first call; later calls
	 * adjust the layer to the new size.
	 */
	@Override
	public void onSizeChange(int awidth, int aheight) {
		//reattach the host views
		Message orientationMessage = new Message();
		// Message 5 reattaches all host views; see handleMessage().
		orientationMessage.what = 5;
		world.sendMessage(handlerId, orientationMessage);

		// GL objects, receivers and the handler id are set up only once. Later calls only move the
		// delete button and rebuild the input grid when the size really changed.
		if(!initialized) {
			//Do all the initialization of stuff that needs the GL Object
			//only needs to be done once.
			width = awidth;
			height = aheight;
			widgetPlane = new Plane();

			defaultDeleteTexture = TextureLoader.load(
					defaultDeleteTexture,
					mApp.getThemeManager().getDrawable("delete_widget_default", R.drawable.delete_widget_default));

			overDeleteTexture = TextureLoader.load(
					overDeleteTexture,
					mApp.getThemeManager().getDrawable("delete_widget_over", R.drawable.delete_widget_over));

			deletePlane = new Plane();

			deletePlane.setTexture(defaultDeleteTexture);
			deletePlane.setDimensions(defaultDeleteTexture.getWidth(),defaultDeleteTexture.getHeight());
			// Centres the delete button horizontally. For example, width 480 and button 100 gives
			// x = 190, at height ypos.
			deletePlane.setPosition(awidth*0.5f - deletePlane.getWidth()*0.5f,ypos,0);

			inputGrid = new InputGrid(awidth,aheight);

			world.addActivityResultReceiver(createAppWidgetResultReceiver);
			world.addActivityResultReceiver(pickAppWidgetResultReceiver);
			mApp.registerIntentReceiver(appFilter, this);

			handlerId = "com.draritix.keeworld.WidgetLayerType" + layer.getId();
			world.addMessageHandler(handlerId, this);

			// Host views can be created only once the host is listening. Each restored widget gets
			// its view via message 1, handled on the message handler's thread.
			mAppWidgetHost.startListening();

			//create the host views of the restored widgets
			for (Widget w : widgets) {
				Message m = new Message();
				m.what = 1;
				m.obj = w;
				world.sendMessage(handlerId, m);
			}

			initialized = true;
		} else {
			if(awidth != width || aheight != height) {
				deletePlane.setPosition(awidth*0.5f - deletePlane.getWidth()*0.5f,ypos,0);
				resetWidgetInputGrid(awidth,aheight);
			}
			width = awidth;
			height = aheight;
			mAppWidgetHost.startListening();
		}
	}

	@Override
	public void setWorld(WorldActivity world) {
		// True when the given world is the one already held, so reconfigure() runs only in that
		// case.
		boolean sameWorld = world == this.world;
		super.setWorld(world);
		if(sameWorld)
			reconfigure();
	}

	@Override
	public void reconfigure() {
		SharedPreferences prefs = layer.getPreferences();
		// -1 means no id stored yet. A new id is drawn from 100 to Integer.MAX_VALUE - 1 and
		// committed at once, so it survives a restart.
		appWidgetHostId = prefs.getInt(HOST_ID_KEY, -1);
		if(appWidgetHostId == -1) {
			Random random = new Random();
			appWidgetHostId = random.nextInt(Integer.MAX_VALUE - 100) + 100;
			prefs.edit().putInt(HOST_ID_KEY, appWidgetHostId).commit();
		}

		if(mAppWidgetManager == null && world != null){
			mAppWidgetManager = AppWidgetManager.getInstance(world);
			mAppWidgetHost = new KeeworldAppWidgetHost(world, appWidgetHostId);
		}

		/**
		 * This removes any widgets from the internal widget list that no
		 * longer exist. It also creates a new Widget instance without a host
		 * view or anything for a widget that is in the world for the first
		 * time.
		 */

		long id = layer.getId();
		// Rebuilds the list from the index file. Each record is three ints (id, x, y), and reading
		// stops at EOF. A missing file leaves the list empty.
		ArrayList<Widget> oldWidgets = widgets;
		widgets = new ArrayList<Widget>(oldWidgets.size());
		try
		{
			DataInputStream is = new DataInputStream(world.openFileInput("widgetlayer"+id));

			try
			{
				while(true) {
					int wId = is.readInt();
					int x = is.readInt();
					int y = is.readInt();
					// Restored entries have no texture yet, so width and height stay 0 until
					// onUpdateAppWidget() measures them.
					Widget w = new Widget(wId, null, null);
					// A widget the layer already shows keeps its host view and texture.
					if (oldWidgets.contains(w))
						w = oldWidgets.get(oldWidgets.indexOf(w));
					w.x = x;
					w.y = y;
					widgets.add(w);
				}
			}
			catch(EOFException e){ is.close(); }
		}
		catch(FileNotFoundException e) { }
		catch(IOException e) {}


		//clear out the widgets that are no longer part of the world.
		for(Widget w: oldWidgets) {
			// Entries that were in memory but are no longer in the file are released from the
			// host. No save is done here, since the file is the source.
			if (!widgets.contains(w))
				deleteWidget(w,false);
		}
	}

	@Override
	public void reloadGL() {
		//just reload the textures now.

		defaultDeleteTexture = TextureLoader.load(
				defaultDeleteTexture,
				mApp.getThemeManager().getDrawable("delete_widget_default", R.drawable.delete_widget_default));

		overDeleteTexture = TextureLoader.load(
				overDeleteTexture,
				mApp.getThemeManager().getDrawable("delete_widget_over", R.drawable.delete_widget_over));

		//reload the widgets
		for(Widget w: widgets){
			// Setting the texture name to -1 marks the GL texture as gone after a context loss.
			// Invalidating the view makes it redraw and push a new bitmap through
			// onUpdateAppWidget().
			if(w.hostView != null && w.texture != null) {
				w.texture.setName(-1);
				w.hostView.postInvalidate();
			}
		}
	}

	public void addWidgetLayerListener(WidgetLayerListener listener) {
		widgetListeners.add(listener);
	}

	public void removeWidgetLayerListener(WidgetLayerListener listener) {
		widgetListeners.remove(listener);
	}

	/**
	 * The NullPointerException catch covers a null widget, for example when cancel arrives with
	 * nothing floating; listeners then get no call.
	 */
	private void onWidgetChange(int action, Widget awidget) {
		try {
			for(WidgetLayerListener l: widgetListeners)
				l.onChange(action, awidget.hostView);
		} catch(NullPointerException ex) {}
	}

	@Override
	public String getDescription() {
		return world.getString(R.string.widgetlayertype_description);
	}

	@Override
	public String getName() {
		return world.getString(R.string.widgetlayertype_name);
	}

	@Override
	public void drawGL(GL10 gl) {
		Widget w = floatingWidget;

		for(Widget widget: widgets) {
			if(widget.hostView != null) {

				AppWidgetProviderInfo info = widget.hostView.getAppWidgetInfo();

				if (info != null) {
					// A missing or unloaded texture asks the handler thread (message 2) to lay out
					// and invalidate the view, which produces a fresh bitmap.
					if(widget.texture == null || !widget.texture.isLoaded()) {

						if (widget.hostView != null) {
							Message msg = new Message();
							msg.what = 2;
							msg.obj = widget;
							world.sendMessage(handlerId, msg);
						}
					}

					widgetPlane.setTexture(widget.texture);
					widgetPlane.setPosition(
							widget.x,
							widget.y,
							0f);
					widgetPlane.setDimensions(
							widget.width,
							widget.height);
					// The widget being dragged is drawn 3% larger to show that it is lifted.
					boolean lifted = w == widget;
					if(lifted) {
						gl.glPushMatrix();
						gl.glScalef(1.03f, 1.03f, 1.0f);
					}
					widgetPlane.draw();
					if(lifted) {
						gl.glPopMatrix();
					}
				}
			}
		}

		if(w != null)
			deletePlane.draw();
	}

	/**
	 * Releases the app widget id, texture, grid handler and host view. With save false the caller
	 * is responsible for writing the index once after a batch of deletes.
	 */
	private void deleteWidget(Widget widget, boolean save) {
		if(widget == null) return;

		mAppWidgetHost.deleteAppWidgetId(widget.id);
		widgets.remove(widget);
		TextureLoader.unload(widget.texture);

		for(WidgetInputHandler wih: inputHandlers){
			Widget w = wih.widget;
			if(w == widget){
				inputGrid.removeHandler(wih);
				break;
			}
		}

		// Clearing floatingWidget stops drawGL() from drawing the delete button for a widget that
		// no longer exists.
		if(floatingWidget == widget){
			floatingWidget = null;
			focusedWidget = null;
		}

		if(widget.hostView != null)
			widget.hostView.detach();

		//trigger a write of the layer index
		if (save)
			saveWidgets();
	}

	@Override
	public int getRenderType() {
		return RENDERTYPE_GL;
	}

	/**
	 * This is called for deleting the layer widgets and index from the internal
	 * storage.
	 */
	@Override
	public void uninstall() {

		if(initialized) {
			for(Widget w: widgets) {
				if(w.hostView != null) {
					mAppWidgetHost.deleteAppWidgetId(w.hostView.getAppWidgetId());
					w.hostView.detach();
				}
			}
			world.removeActivityResultReceiver(pickAppWidgetResultReceiver);
			world.removeActivityResultReceiver(createAppWidgetResultReceiver);

			world.removeMessageHandler(handlerId);
			reloadGL();

			world.deleteFile("widgetlayer"+layer.getId());

			mAppWidgetHost.deleteHost();
			initialized = false;
		}
	}

	@Override
	public void onPause() {
		if(initialized) {
			mAppWidgetHost.stopListening();

			//then let's detach the host views from this world's context
			for(Widget w: widgets) {
				if(w.hostView != null) {
					w.hostView.detach();
				}
			}
		}
	}

	@Override
	public void onResume() {
		mAppWidgetHost.startListening();
		for (Widget w: widgets) {
			if(w.hostView != null)
				w.hostView.attach();
		}
	}

	@Override
	public boolean captureEvents() {
		return initialized;
	}

	private boolean inTouchEvent = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch sequence: down resets focus and dispatches to the grid; move decides between
		// waiting, long press, dragging or plain forwarding; up or cancel ends the drag and clears
		// pressed states.
		long eventTime = event.getEventTime();
		int action = event.getAction();
		boolean retval = false;

		float eventX = event.getX();
		float eventY = event.getY();

		if (action == MotionEvent.ACTION_DOWN) {
			focusedWidget = null;
			floatingWidget = null;
			downX = eventX;
			downY = eventY;
			longPressOk = true;
			inTouchEvent = true;

			// Pass the event to the graphics input handlers
			for(Widget widget: widgets) {
				if(widget.hostView != null){
					widget.hostView.setPressed(false);
					widget.hostView.setSelected(false);
				}
			}
			retval = inputGrid.dispatchInput(event);

		} else if (action == MotionEvent.ACTION_MOVE) {
			// the grid registered the down action, and might forward event to widgets.
			// It's the responsibility of the InputHandler to forward correctly the rest of the motion event stream
			if (!inTouchEvent)
				return retval;

			// The slop is scaled by screen density: 30 px at density 1.0, 45 px at 1.5. Leaving it
			// in either axis cancels the long press for this gesture.
			float touchSlop = 30.0f*OpenGLContext.density;
			long downTime = event.getDownTime();

			// check the movement bounds for long click test
			if(eventX > (downX+touchSlop) || eventX < (downX-touchSlop)
					|| eventY > (downY+touchSlop) || eventY < (downY-touchSlop)) {
				longPressOk = false;
			}

			// if long press, and no context menu has been shown,
			//          not currently moving around widget
			if(longPressOk && (eventTime-downTime >= ViewConfiguration.getLongPressTimeout())
					&& !contextMenuShown
					&& floatingWidget == null
			)
			{
				// handle widget dragging and Add Widget here
				Vibrator vib = (Vibrator)world.getSystemService(Context.VIBRATOR_SERVICE);
				vib.vibrate(30);

				// The grid returns true when a widget handler took the down event and set
				// focusedWidget. That widget becomes the one being dragged.
				if(inputGrid.dispatchInput(event)){
					// focused on a widget? let's make it a floating widget.
					floatingWidget = focusedWidget;

					// The grab offset is kept in bottom-left coordinates so the widget does not
					// jump under the finger while it moves.
					offsetX = eventX - floatingWidget.x;
					offsetY = height - eventY - floatingWidget.y;
					onWidgetChange(ACTION_TRASH_SHOW, floatingWidget);
					// The delete handler's rectangle is the button's area at the top of the grid,
					// because ypos is measured from the bottom.
					inputGrid.addHandler(
							deleteWidgetInputHandler,
							(int)deletePlane.getX(),
							height-(int)deletePlane.getHeight(),
							(int)(deletePlane.getX()+deletePlane.getWidth()),
							height);

					//request rendering
					world.requestRender();
				}
				else{
					// no widget here, let's show the Add Widget list
					contextMenuShown = true;
					longPressedX = eventX;
					longPressedY = height - eventY;

					// The id is allocated before the picker starts. The pick receiver frees it
					// again when the result is not RESULT_OK and data carries the id.
					int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
					ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>(0);
					ArrayList<Bundle> customExtras = new ArrayList<Bundle>(0);

					Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
					pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
					pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);

					// we launch the widget picking activity and get
					//   one result afterwards, which is handled by
					//   given result receiver.
					world.waitingForShortResult = true;
					waitingForWidgetPick = true;
					world.startActivityForResult(pickIntent, REQUEST_PICK_APPWIDGET);
				}

				retval = true;
			}
			else if(longPressOk) {
				// user is still pressing down, let's wait
				retval = true;
			}
			else if(floatingWidget != null) {
				// user has made a long press, and is moving a widget around
				floatingWidget.x = (int)(eventX - offsetX);
				// y is flipped because widget positions count from the bottom of the layer.
				floatingWidget.y = (int)(height - eventY - offsetY);

				// false means the finger is outside the delete handler, so the "over" texture is
				// reset.
				if (inputGrid.dispatchInput(event) == false) {
					//leaving the delete area
					if (inDeleteZone) {
						inDeleteZone = false;
						deletePlane.setTexture(defaultDeleteTexture);
					}
				}
				//request rendering
				world.requestRender();

				retval = true;
			}
			else {
				// just regular motion event
				inputGrid.dispatchInput(event);
				retval = false;
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (!inTouchEvent) {
				return retval;
			}

			// Dispatched before floatingWidget is cleared, so the delete handler can still delete
			// the floating widget on release.
			retval = inputGrid.dispatchInput(event);

			focusedWidget = null;

			if(floatingWidget != null){
				for(WidgetInputHandler wih: inputHandlers){
					Widget w = wih.widget;
					if(w == floatingWidget){
						inputGrid.removeHandler(wih);
						// Clamps the dropped widget inside the layer. For example, width 480 and
						// widget width 200 gives x in 0..280. The grid rectangle is then
						// re-registered at the new place and the index saved.
						if(w.x < 0)
							w.x = 0;
						else if(w.x > width - w.width)
							w.x = width - w.width;

						if(w.y < 0)
							w.y = 0;
						else if(w.y > height - w.height)
							w.y = height - w.height;
						inputGrid.addHandler(wih, w.x, height - w.y - w.height, w.x + w.width, height - w.y);
						saveWidgets();
						break;
					}
				}
				onWidgetChange(ACTION_TRASH_HIDE, floatingWidget);
				floatingWidget = null;
				inputGrid.removeHandler(deleteWidgetInputHandler);
			}

			for(Widget widget: widgets) {
				if(widget.hostView != null){
					widget.hostView.setPressed(false);
					widget.hostView.setSelected(false);
				}
			}

			//request rendering
			world.requestRender();

			inTouchEvent = false;

		} else
		{
			// Cancel or outside ends any drag without saving the position and without deleting.
			if (inTouchEvent) {
				onWidgetChange(ACTION_TRASH_HIDE, floatingWidget);
				floatingWidget = null;
				inputGrid.removeHandler(deleteWidgetInputHandler);
				for(Widget widget: widgets) {
					if(widget.hostView != null){
						widget.hostView.setPressed(false);
						widget.hostView.setSelected(false);
					}
				}

				//request rendering
				world.requestRender();

				inTouchEvent = false;

				return inputGrid.dispatchInput(event);
			}

		}

		return retval;
	}

	/**
	 * Saves the widget ids and positions to the layer's index file.
	 */
	private void saveWidgets() {
		try {
			try
			{
				// Writes the same three-int records that reconfigure() reads, replacing the whole
				// file.
				DataOutputStream os = new DataOutputStream(world.openFileOutput("widgetlayer"+layer.getId(), Context.MODE_PRIVATE));
				for(Widget w: widgets){
					os.writeInt(w.id);
					os.writeInt(w.x);
					os.writeInt(w.y);
				}
				os.close();
			}
			catch(FileNotFoundException e) {}
		}
		catch(IOException e) {
			Log.e("keeworld", "Could not save widgets.");
		}
	}

	//************** Methods to create App widgets *****************


	private boolean waitingForWidgetPick = false;

	/**
	 * Now we're ready for the result from the Widget picker. If the
	 * RESULT_OK is not set, the allocated widget id is released.
	 */
	private ActivityResultReceiver pickAppWidgetResultReceiver = new ActivityResultReceiver() {
		@Override
		public void handleActivityResult(int requestCode, int resultCode, Intent data) {
			// Only a pick started by this layer's long press is handled; other results with this
			// code are ignored.
			if (waitingForWidgetPick) {
				waitingForWidgetPick = false;
				contextMenuShown = false;
				world.waitingForShortResult = false;

				if (data == null) {
					return;
				}

				if (resultCode == Activity.RESULT_OK) {
					addAppWidget(data);
				} else {
					int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
					if (appWidgetId != -1)
						mAppWidgetHost.deleteAppWidgetId(appWidgetId);
				}
			}
		}

		@Override
		public int getRequestCode() { return REQUEST_PICK_APPWIDGET; }
	};

	/**
	 * From the configuration method.
	 */
	private ActivityResultReceiver createAppWidgetResultReceiver = new ActivityResultReceiver() {
		@Override
		public void handleActivityResult(int requestCode, int resultCode, Intent data) {
			if (waitingForWidgetConfig) {
				waitingForWidgetConfig = false;
				contextMenuShown = false;

				if (resultCode == Activity.RESULT_OK) {
					completeAddAppWidget(data);
				} else {
					if (data == null) {
						return;
					}

					int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
					if (appWidgetId != -1)
						mAppWidgetHost.deleteAppWidgetId(appWidgetId);
				}
			}
		}

		@Override
		public int getRequestCode() { return REQUEST_CREATE_APPWIDGET; }
	};

	/**
	 * The method that is called after the user selected it's widget from
	 * the widget picker list. It will either start widget configuration,
	 * or can directly add the widget view to the World Activity.
	 *
	 * @param data
	 */
	private void addAppWidget(Intent data) {
		int appWidgetId = data.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo appWidget = mAppWidgetManager
				.getAppWidgetInfo(appWidgetId);
		// A provider with a configure activity must finish it first; its result comes back to
		// createAppWidgetResultReceiver.
		if (appWidget.configure != null) {
			// start the configuration of the widet if necessary
			Intent intent = new Intent(
					AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			intent.setComponent(appWidget.configure);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			waitingForWidgetConfig = true;
			world.startActivityForResult(intent,
					REQUEST_CREATE_APPWIDGET);
		} else {
			completeAddAppWidget(data);
		}
	}

	private boolean waitingForWidgetConfig = false;

	/**
	 * This is called when the widget has no configuration action or
	 * the user completed the configuration activity.
	 *
	 * @param data
	 */
	private void completeAddAppWidget(Intent data) {
		int appWidgetId = data.getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

		AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager
				.getAppWidgetInfo(appWidgetId);
		KeeworldAppWidgetHostView hostView = (KeeworldAppWidgetHostView) mAppWidgetHost
				.createView(world, appWidgetId, appWidgetInfo);
		hostView.setAppWidget(appWidgetId, appWidgetInfo);
		hostView.setUpdateListener(this);
		Widget w = new Widget(appWidgetId, hostView, null);
		// Centres the widget on the long-press point using the provider's minimum size. Width and
		// height are still 0 here, so the upper clamp uses the full layer size; the final clamp
		// happens in onUpdateAppWidget().
		w.x = (int)(longPressedX - appWidgetInfo.minWidth/2f);
		w.y = (int)(longPressedY - appWidgetInfo.minHeight/2f);
		if(w.x < 0)
			w.x = 0;
		else if(w.x > width - w.width)
			w.x = width - w.width;

		if(w.y < 0)
			w.y = 0;
		else if(w.y > height - w.height)
			w.y = height - w.height;
		widgets.add(w);
		world.requestRender();
		saveWidgets();
	}

	/**
	 * Sets up the input grid with input handlers for every widget
	 * view in this layer.
	 */
	public void resetWidgetInputGrid(int width, int height) {
		// Replaces the grid with a new one of the new size and re-registers one handler per
		// widget. Widgets pushed past the right or top edge are moved back in, and the index is
		// saved if any moved.
		inputGrid.clear();
		inputHandlers.clear();

		inputGrid = new InputGrid(width, height);

		boolean changed = false;
		for (Widget widget: widgets) {
			if(widget.x > width - widget.width){
				widget.x = width - widget.width;
				changed = true;
			}
			if(widget.y > height - widget.height){
				widget.y = height - widget.height;
				changed = true;
			}
			WidgetInputHandler wih = new WidgetInputHandler(widget);
			inputHandlers.add(wih);
			inputGrid.addHandler(wih,
					widget.x,
					height - widget.y - widget.height,
					widget.x + widget.width,
					height - widget.y);
		}
		if(changed)
			saveWidgets();
	}

	private class WidgetInputHandler implements InputGrid.InputHandler {
		public Widget widget;

		public WidgetInputHandler (Widget w){
			widget = w;
		}

		@Override
		public boolean handleInput(MotionEvent ev) {
			// While a widget is being dragged, the other widgets get no input.
			if(floatingWidget != null)
				return false;

			//take the raw co-ordinates from the event
			//and adjust them for our position
			MotionEvent nev = MotionEvent.obtain(ev);
			// Converts screen coordinates to the widget's own top-left origin. For example, height
			// 800, y 100 and height 200 put the widget top at screen y 500, so raw y 550 becomes
			// 50.
			nev.setLocation(
					ev.getRawX() - widget.x,
					ev.getRawY() - height  + (widget.y+widget.height)
			);

			//what to do with the event
			switch(nev.getAction()){
			case MotionEvent.ACTION_DOWN:
				widget.hostView.dispatchTouchEvent(nev);
				focusedWidget = widget;
				return true;
			case MotionEvent.ACTION_MOVE:
				widget.hostView.dispatchTouchEvent(nev);
				// Moves report as handled only for the widget that took the down event.
				return focusedWidget == widget;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				widget.hostView.dispatchTouchEvent(nev);
				break;
			case MotionEvent.ACTION_UP:
				// we check if we had focus when we went down.
				if(focusedWidget == widget){
					widget.hostView.dispatchTouchEvent(nev);
					return true;
				}else{
					break;
				}
			}
			return false;
		}
	}

	//**************** OnUpdateListener methods *************************************************
	@Override
	public void onUpdateAppWidget(KeeworldAppWidgetHostView hostView, Bitmap b) {
		// Each new bitmap sets the widget size, clamps the position to the layer and moves or
		// creates its grid handler, so touch areas follow the rendered size.
		for(Widget widget: widgets) {
			if(widget.hostView == hostView) {
				widget.texture = TextureLoader.load(widget.texture, b,true, Bitmap.Config.ARGB_8888);
				widget.width = widget.texture.getWidth();
				widget.height = widget.texture.getHeight();
				if(widget.x < 0)
					widget.x = 0;
				else if(widget.x > width - widget.width)
					widget.x = width - widget.width;

				if(widget.y < 0)
					widget.y = 0;
				else if(widget.y > height - widget.height)
					widget.y = height - widget.height;
				boolean found = false;
				for(WidgetInputHandler wih: inputHandlers){
					Widget w = wih.widget;
					if(w == widget){
						inputGrid.removeHandler(wih);
						inputGrid.addHandler(wih, w.x, height - w.y - w.height, w.x + w.width, height - w.y);
						found = true;
						break;
					}
				}
				if(!found){
					WidgetInputHandler wih = new WidgetInputHandler(widget);
					inputHandlers.add(wih);
					inputGrid.addHandler(wih, widget.x, height - widget.y - widget.height, widget.x + widget.width, height - widget.y);
				}

				world.requestRender();
				break;
			}
		}
	}
	//*****************************************************************************************


	@Override
	public void handleMessage(Message msg) {
		// Message codes: 1 creates a host view for a restored widget, 2 forces a redraw, 3 and 4
		// start and stop listening, and 5 reattaches host views.
		if (msg.what == 1) {
			// create the host view of a widget
			final Widget widget = (Widget)msg.obj;

			AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager
					.getAppWidgetInfo(widget.id);
			//If the info is null, we got the wrong component name, or the app package
			//was removed.. if so, release the widget id
			if(appWidgetInfo == null){
				mAppWidgetHost.deleteAppWidgetId(widget.id);
			} else {

				KeeworldAppWidgetHostView hostView = (KeeworldAppWidgetHostView) mAppWidgetHost
						.createView(world, widget.id, appWidgetInfo);
				widget.hostView = hostView;
				hostView.setAppWidget(widget.id, appWidgetInfo);
				hostView.setUpdateListener(this);
			}

		} else if (msg.what == 2) {
			// refresh the widget view so its texture gets updated
			Widget widget = (Widget)msg.obj;
			widget.hostView.requestLayout();
			widget.hostView.invalidate();
		} else if (msg.what == 3) {
			mAppWidgetHost.startListening();
		} else if (msg.what == 4) {
			mAppWidgetHost.stopListening();
		} else if (msg.what == 5) {
			// reattach the host views
			for (Widget w: widgets) {
				if(w.hostView != null)
					w.hostView.attach();
			}
		}
	}

	@Override
	public void receiveIntent(Context context, Intent intent,
			IntentFilter filter) {
		// Removals that are part of an update are skipped; the PACKAGE_REPLACED branch checks
		// those instead.
		if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) &&
				!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
		{
			//removed package, find and remove widgets.
			ArrayList<Widget> widgetsToDelete = new ArrayList<Widget>(0);
			String packageName = intent.getData().getSchemeSpecificPart();
			for(Widget widget: widgets) {
				if (widget.hostView != null) {
					if(widget.hostView.getAppWidgetInfo().provider.getPackageName().equals(packageName))
						widgetsToDelete.add(widget);
				}
			}
			// Deletes run after the scan, because deleteWidget() removes from the list being
			// scanned. The index is saved once at the end.
			for(Widget widget: widgetsToDelete){
				deleteWidget(widget,false);
			}
			if(widgetsToDelete.size() > 0)
				saveWidgets();

		} else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
			//replaced package, lets see if our widget still exists.
			PackageManager pm = context.getPackageManager();
			ArrayList<Widget> widgetsToDelete = new ArrayList<Widget>(0);
			String packageName = intent.getData().getSchemeSpecificPart();

			PackageInfo pi;
			ProviderInfo[] infos = null;
			try {
				pi = pm.getPackageInfo(packageName, 0);
				infos = pi.providers;
			} catch (PackageManager.NameNotFoundException e) {}

			// Widgets whose provider class is no longer declared by the updated package are
			// deleted. If the package cannot be found, nothing is deleted.
			if(infos != null){
				for(Widget widget: widgets) {
					if (widget.hostView != null) {
						ComponentName cn = widget.hostView.getAppWidgetInfo().provider;
						if (cn.getPackageName().equals(packageName)){
							String className = cn.getClassName();
							boolean hasit = false;
							for(ProviderInfo pii: infos) {
								if(pii.name.equals(className)){
									hasit = true;
									break;
								}
							}
							if (!hasit)
								widgetsToDelete.add(widget);
						}
					}
				}
				for(Widget widget: widgetsToDelete)
					deleteWidget(widget,false);

				if(widgetsToDelete.size() > 0)
					saveWidgets();
			}
		}
	}
}
