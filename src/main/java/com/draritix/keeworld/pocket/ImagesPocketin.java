package com.draritix.keeworld.pocket;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.draritix.keeworldlstar.R;
import com.draritix.CompatUtils4;
import com.draritix.CompatUtilsCurrent;
import com.draritix.keeworld.ActionItem;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the images of the external media store with their thumbnails, sorted by title; the lite
 * edition lists the ten newest.
 */
public class ImagesPocketin extends Pocketin {
	
	
	/**
	 * Chooses which compat helper fetches the thumbnails.
	 */
	private static final boolean IMAGE_NEW_THUMBNAILS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	
	private ArrayList<ActionItem> orderedItems = null;
	/**
	 * Keyed by image id and guarded by synchronizing on the map itself.
	 */
	private HashMap<Long,ActionItem> actionItems = new HashMap<Long,ActionItem>(40);
	private Cursor cursor;
	private int idColumn;
	private int titleColumn;
	private QueryHandler mQueryHandler;
	private boolean isRibbonLoading;
	private Texture defaultTexture;
	private Thumbnailer thumbnailer;
	private ActionItem demoItem;
	private Context context;
	private ContentResolver resolver;
	private Thumbnailer.Getter thumbnailerGetter = new Thumbnailer.Getter() {
		public void setTexture(ActionItem actionItem) {
			// Looks up the image id by identity, because the map is keyed by id and the
			// thumbnailer hands back only the item.
			Long id = null;
			synchronized (actionItems) {
				for (Map.Entry<Long, ActionItem> e: actionItems.entrySet()) {
					if (actionItem == e.getValue()) {
						id = e.getKey();
						break;
					}
				}
			}
			Bitmap b;
			if (IMAGE_NEW_THUMBNAILS) {
				b = CompatUtilsCurrent.MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			} else {
				b = CompatUtils4.MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, new String[]{"_data"});
			}
			if (b != null) {
				// Scaled to a height of 64dp keeping the aspect ratio, as the Customizer does.
				// createScaledBitmap hands back the same bitmap when the size already fits, and
				// that one must not be recycled.
				float ratio = (float)b.getWidth()/b.getHeight();
				// Example: a 100x50 thumbnail at density 1.5 has ratio 2 and becomes 192x96.
				Bitmap thumbnail = Bitmap.createScaledBitmap(b, (int)(OpenGLContext.density * 64 * ratio), (int)(OpenGLContext.density * 64), true);
				if (thumbnail != b)
					b.recycle();
				// The shared default texture is never unloaded, only textures loaded for a single
				// item.
				if (actionItem.getIcon() != defaultTexture)
					TextureLoader.unload(actionItem.getIcon());
				actionItem.setIcon(TextureLoader.load(null, thumbnail, true));
				mPocket.getLayer().notifyActionItemChange(actionItem);
			}
		}
	};

	/**
	 * Starts true, so onResume queries only while the ribbon is shown and a thumbnailer exists.
	 */
	private boolean isHidden = true;
	/**
	 * Guards cursor, isHidden in the query handler, and the column indexes.
	 */
	private Object[] cursorLock = new Object[0];
	
	private final class QueryHandler extends AsyncQueryHandler {
		private ImagesPocketin pocketin;
		public QueryHandler(ContentResolver cr, ImagesPocketin pocketin) {
			super(cr);
			this.pocketin = pocketin;
		}
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null cursor means the query failed, so this pocketin removes itself from the
			// pocket instead of showing an empty ribbon.
			if (cursor == null) {
				pocketin.getPocket().removePocketin(pocketin.self);
				return;
			}
			if (token == 1) {
				synchronized(pocketin.cursorLock) {
					// Checked under cursorLock because onRibbonHide sets isHidden and closes the
					// cursor under the same lock; a result that arrives after hiding is closed
					// here rather than leaked.
					if (pocketin.isHidden) {
						cursor.close();
						return;
					}
					
					// Closes the previous cursor before replacing it, since onResume and
					// onRibbonShow can both start a query and each delivers a fresh cursor.
					if (pocketin.cursor != null && !pocketin.cursor.isClosed())
						pocketin.cursor.close();
					pocketin.cursor = cursor;
					pocketin.idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
					pocketin.titleColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
					pocketin.isRibbonLoading = false;
				}
				// Every row is turned into an item before orderedItems is set, because
				// getActionItem reads the cursor only while orderedItems is null. Once the list
				// exists, lookups go to the sorted list.
				int count = cursor.getCount();
				for (int i = 0; i<count; i++)
					getActionItem(i);
				// Items are copied out of the map and sorted, so the final order comes from
				// ActionItem's compareTo and not from the DATE_ADDED DESC order of the query.
				ArrayList<ActionItem> arr = new ArrayList<ActionItem>(actionItems.values());
				Collections.sort(arr);
				// Set only after every row has an item, because getActionItem switches from the
				// cursor to this list as soon as it is non-null.
				orderedItems = arr;
				pocketin.getPocket().getLayer().notifyActionItemReload(pocketin);
			}
		}
	}
	public ImagesPocketin(Pocket pocket, float x, float y, Context context) {
		super(pocket, x, y);
		this.context = context;
		this.resolver = context.getContentResolver();
		mQueryHandler = new QueryHandler(context.getContentResolver(), this);
		sortedItems = true;
	}

	public int getActionItemCount() {
		// Before the sorted list exists, the count comes straight from the cursor. A missing or
		// closed cursor counts as zero.
		return (orderedItems!=null)?orderedItems.size():(cursor==null || cursor.isClosed())?0:cursor.getCount();
	}

	/**
	 * Only the cursor is closed. orderedItems stays, so a shown ribbon keeps its items, and
	 * onResume queries again while the ribbon is shown.
	 */
	public void onPause() {
		synchronized (cursorLock) {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
			
		if (thumbnailer != null) {
			thumbnailer.pause();
		}
	}

	/** Asks for the images, newest first; the result arrives as token 1. */
	private void queryImages() {
		// If startQuery throws IllegalArgumentException, no token 1 result arrives and
		// isRibbonLoading keeps its value.
		try {
			mQueryHandler.startQuery(1,
					null,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] {
						MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.TITLE
					},
					null,null,
					MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
		} catch (IllegalArgumentException ex) { }
	}

	public void onResume() {
		if (thumbnailer != null)
			thumbnailer.unpause();
		if (!isHidden) {
			queryImages();
		}
	}

	public ActionItem getActionItem(int index) {
		// In mode 2 only the first ten items are real. Index 10 becomes a demo item titled with
		// the number of remaining images, for example 25 images give 15, and any index past 10
		// gives null.
		if (mApp.getMode() == 2) {
			if (index > 10)
				return null;
			if (index == 10)
				synchronized (cursorLock) {
					if (cursor == null || cursor.isClosed())
						return null;
					else
						demoItem.setTitle(TextUtils.expandTemplate(mApp.getText(R.string.demo_images_item_title), Integer.toString(cursor.getCount()-10)).toString());
					return demoItem;
				}
		}

		if (orderedItems != null) {
			try {
				// An index outside the list returns null instead of throwing. An item that
				// onActionItemHide set back to the loading icon is queued for its thumbnail again.
				ActionItem item = orderedItems.get(index);
				if (item.getIcon() == defaultTexture)
					thumbnailer.add(item);
				return item;
			} catch (Exception ex) {
				return null;
			}
		}
		
		long imageId;
		String title = null;
		synchronized (cursorLock) {
			if (cursor == null || cursor.isClosed())
				return null;
			// A position out of range makes moveToPosition return false, and the lookup gives
			// null.
			if (!cursor.moveToPosition(index))
				return null;
			// Column indexes are read again on each call, because a new cursor may have replaced
			// the old one since the last lookup.
			idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
			titleColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
			imageId = cursor.getLong(idColumn);
			if (titleColumn > -1)
				title = cursor.getString(titleColumn);
		}
		
		synchronized (actionItems) {
			// Items are cached by image id, so the same image keeps one item across calls. A
			// cached item whose icon is not loaded is queued for a thumbnail again.
			if (actionItems.containsKey(imageId)) {
				ActionItem item = actionItems.get(imageId);
				if (!item.getIcon().isLoaded())
					thumbnailer.add(item);
				return item;
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Long.toString(imageId)).build());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ActionItem item = new ActionItem(title, defaultTexture, intent);
				item.isDraggable = true;
				item.dragAction = ActionItem.DRAG_ACTION_COPY;
				item.data.put("vnd.android/intent", intent);
				item.data.put("image/id", imageId);
				item.data.put("text/plain", title);
				// The item is cached before it is queued, so the thumbnail getter can find its id
				// in the map.
				actionItems.put(imageId, item);
				thumbnailer.add(item);
				
				return item;
			}
		}
	}

	public int getActionItemHeight() {
		// Matches the 64dp thumbnail height. At density 2 this gives 128 pixels.
		return (int)(64 * OpenGLContext.density);
	}

	public String getName() {
		return "Images";
	}

	public boolean onLoad() {
		onReloadGL();

		if (mApp.getMode() == 2) {
			// The demo item has no intent and shows the loading icon. Tapping it shows the demo
			// message.
			demoItem = new ActionItem(context.getText(R.string.demo_images_item_title).toString(), defaultTexture, null);
			demoItem.setOnClickListener(new ActionItem.OnClickListener() {
				public boolean onActionItemClick(ActionItem actionItem, RectF rect) {
						mApp.getWorld().showDemoMessage(R.string.demo_images);
					return false;
				}
			});
		}
		
		return true;
	}
	
	public boolean isRibbonLoading() {
		return isRibbonLoading;
	}
	public void onActionItemHide(ActionItem actionItem) {
		// Takes the item off the thumbnail queue, frees its own texture and puts the loading icon
		// back. getActionItem queues it again later.
		thumbnailer.remove(actionItem);
		Texture t = actionItem.getIcon();
		if (t != defaultTexture)
			TextureLoader.unload(t);
		actionItem.setIcon(defaultTexture);
	}
	
	public void onRibbonHide() {
		synchronized(cursorLock) {
			// Set under cursorLock, the same lock the query handler checks, so a late result is
			// closed rather than kept.
			isHidden = true;
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		// The thumbnailer is destroyed and set to null here, and onRibbonShow builds a new one.
		thumbnailer.destroy();
		thumbnailer = null;
		synchronized(actionItems) {
			for (ActionItem item : actionItems.values()) {
				if (item.getIcon() != defaultTexture)
					TextureLoader.unload(item.getIcon());
			}
			// Cleared so the next show builds fresh items. Their own textures were unloaded just
			// above.
			actionItems.clear();
		}
		orderedItems = null;
	}
	
	public boolean onRibbonShow() {
		isHidden = false;
		// A new query and thumbnailer are started only when no sorted list is held. onRibbonHide
		// clears that list, so every show after a hide reloads.
		if (orderedItems == null) {
			isRibbonLoading = true;
			thumbnailer = new Thumbnailer(thumbnailerGetter);
			queryImages();
		}
		return true;
	}
	
	
	
	public void onUnload() {
		synchronized(cursorLock) {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		if (thumbnailer != null) {
			thumbnailer.destroy();
			thumbnailer = null;
		}
		orderedItems = null;
		// Shared textures are released only on unload. onRibbonHide keeps them so that they can be
		// reused.
		TextureLoader.unload(defaultTexture);
		TextureLoader.unload(mTexture);
	}

	public void onReloadGL() {
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_images", R.drawable.pocketin_images));
		defaultTexture =  TextureLoader.load(defaultTexture, mThemeManager.getDrawable("pocketin_images_loading", R.drawable.pocketin_images_loading));
	}
	
	public String getItemName() {
		return "pocket_tr.pocketin_images";
	}

}
