/*
 * Lists the device's external-storage videos, newest added first, as ribbon action items that open
 * the video when clicked and load micro thumbnails in the background. onRibbonShow and onResume
 * start an asynchronous MediaStore query. QueryHandler keeps the returned cursor, builds one
 * cached ActionItem per row through getActionItem, sorts them into orderedItems and asks the layer
 * to reload. The Thumbnailer getter searches the actionItems cache to find the video id of the
 * item it is given. The cursor and isHidden are shared across threads under cursorLock, and hiding
 * the ribbon closes the cursor, frees thumbnails and clears both lists so the next show queries
 * again.
 */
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
import com.draritix.CompatUtilsCurrent;
import com.draritix.keeworld.ActionItem;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VideosPocketin extends Pocketin {
	
	
	/**
	 * Thumbnails are requested only on Eclair (API 5) or later; below that every item keeps the
	 * loading texture.
	 */
	private static final boolean THUMBNAILS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	
	/**
	 * Null until a query result has been turned into items; once set, it answers
	 * getActionItemCount and getActionItem instead of the cursor.
	 */
	private ArrayList<ActionItem> orderedItems = null;
	/**
	 * One item per MediaStore video id, so repeated lookups for a row return the same instance;
	 * guarded by its own monitor.
	 */
	private HashMap<Long,ActionItem> actionItems = new HashMap<Long,ActionItem>(40);
	private Cursor cursor;
	private int idColumn;
	private int titleColumn;
	private QueryHandler mQueryHandler;
	private boolean isRibbonLoading;
	/**
	 * Shared loading placeholder used as every item's first icon; it is never unloaded per item,
	 * only in onUnload.
	 */
	private Texture defaultTexture;
	private Thumbnailer thumbnailer;
	private ActionItem demoItem;
	private Context context;
	private ContentResolver resolver;
	@SuppressWarnings("unchecked")
	private Thumbnailer.Getter thumbnailerGetter = new Thumbnailer.Getter() {
		// Recovers the video id by scanning the cache for this exact instance, then swaps in the
		// micro thumbnail, freeing the previous texture unless it is the shared placeholder. If no
		// thumbnail comes back the item keeps its current icon.
		public void setTexture(ActionItem actionItem) {
			Long id = null;
			synchronized (actionItems) {
				for (Map.Entry<Long, ActionItem> e: actionItems.entrySet()) {
					if (actionItem == e.getValue()) {
						id = e.getKey();
						break;
					}
				}
			}
			Bitmap thumbnail = CompatUtilsCurrent.MediaStore.Video.Thumbnails
				.getThumbnail(resolver, id,
						CompatUtilsCurrent.MediaStore.Video.Thumbnails.MICRO_KIND,
						null);
			if (thumbnail != null) {
				if (actionItem.getIcon() != defaultTexture)
					TextureLoader.unload(actionItem.getIcon());
				actionItem.setIcon(TextureLoader.load(null, thumbnail, true));
				mPocket.getLayer().notifyActionItemChange(actionItem);
			}
		}
	};

	private boolean isHidden = false;
	/**
	 * Guards cursor and isHidden between the query callback, lifecycle calls and getActionItem; in
	 * this class it is never held together with the actionItems lock.
	 */
	private Object[] cursorLock = new Object[0];
	
	private final class QueryHandler extends AsyncQueryHandler {
		private VideosPocketin pocketin;
		public QueryHandler(ContentResolver cr, VideosPocketin pocketin) {
			super(cr);
			this.pocketin = pocketin;
		}
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor == null) {
				// A null cursor drops this pocketin from the pocket entirely.
				pocketin.getPocket().removePocketin(pocketin.self);
				return;
			}
			// Check whether pocketin is still active - user might have hidden
			// the pocketin while the AsyncQuery was executing.
			if (token == 1 && pocketin.isActive()) {
				synchronized(pocketin.cursorLock) {
					// onRibbonHide sets isHidden under the same lock, so a result arriving after
					// the ribbon closed is discarded rather than stored.
					if (pocketin.isHidden) {
						cursor.close();
						return;
					}
					
					if (token == 1) {
						if (pocketin.cursor != null && !pocketin.cursor.isClosed())
							pocketin.cursor.close();
						pocketin.cursor = cursor;
						pocketin.idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID);
						pocketin.titleColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE);
						pocketin.isRibbonLoading = false;
					}
				}
				// Walking every row fills the actionItems cache; in mode 2 only indices 0 to 9
				// reach the caching path, so at most ten real videos are kept.
				int count = cursor.getCount();
				for (int i = 0; i<count; i++)
					getActionItem(i);
				// The list is built from the cache and ordered by ActionItem's own compareTo, not
				// by the cursor's row order.
				ArrayList<ActionItem> arr = new ArrayList(actionItems.values());
				Collections.sort(arr);
				orderedItems = arr;
				pocketin.getPocket().getLayer().notifyActionItemReload(pocketin);
			} else {
				// Not shown, e.g. the query that onResume starts before the ribbon opens: the
				// result is dropped and closed, and onRibbonShow queries again.
				cursor.close();
			}
		}
	}
	/**
	 * Only stores the context and resolver; textures come from onLoad and the thumbnailer from
	 * onRibbonShow.
	 */
	public VideosPocketin(Pocket pocket, float x, float y, Context context) {
		super(pocket, x, y);
		this.context = context;
		this.resolver = context.getContentResolver();
		mQueryHandler = new QueryHandler(context.getContentResolver(), this);
		sortedItems = true;
	}

	public int getActionItemCount() {
		// The built list wins; before it exists the open cursor's row count is used, and a missing
		// or closed cursor counts as zero.
		return (orderedItems!=null)?orderedItems.size():(cursor==null || cursor.isClosed())?0:cursor.getCount();
	}

	/**
	 * With the cursor closed, the cursor path of getActionItem returns null until a new query
	 * result arrives.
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

	public void onResume() {
		if (thumbnailer != null)
			thumbnailer.unpause();
		if (!isHidden) {
			try {
				// Token 1 is the only token onQueryComplete accepts; an IllegalArgumentException
				// from starting the query is ignored and leaves the current state as it is.
				mQueryHandler.startQuery(1,
						null,
	                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
	                    new String[] {
	                        MediaStore.Video.VideoColumns._ID,
	                        MediaStore.Video.VideoColumns.TITLE
	                    },
	                    null,null,
	                    MediaStore.Video.VideoColumns.DATE_ADDED + " DESC");
			} catch (IllegalArgumentException ex) { }
		}
	}

	public ActionItem getActionItem(int index) {
		// Mode 2 shows at most ten videos plus a placeholder at index 10 whose title carries the
		// number of remaining videos: with 25 rows the template receives 15; indices past 10
		// return null.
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
				if (THUMBNAILS && item.getIcon() == defaultTexture)
					thumbnailer.add(item);
				return item;
			} catch (Exception ex) {
				return null;
			}
		}
		
		long videoId;
		String title = null;
		synchronized (cursorLock) {
			if (cursor == null || cursor.isClosed())
				return null;
			if (!cursor.moveToPosition(index))
				return null;
			// Column indexes are looked up again for each row; a missing TITLE column gives -1 and
			// leaves the title null.
			idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID);
			titleColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE);
			videoId = cursor.getLong(idColumn);
			if (titleColumn > -1)
				title = cursor.getString(titleColumn);
		}
		
		synchronized (actionItems) {
			if (actionItems.containsKey(videoId)) {
				ActionItem item = actionItems.get(videoId);
				// A cached item whose icon is not loaded is queued again for its thumbnail.
				if (THUMBNAILS && !item.getIcon().isLoaded())
					thumbnailer.add(item);
				return item;
			} else {
				// Clicking opens the video's content URI with its id appended, e.g.
				// .../video/media/42 for id 42; FLAG_ACTIVITY_NEW_TASK is required to start an
				// activity from a non-Activity context.
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Long.toString(videoId)).build());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ActionItem item = new ActionItem(title, defaultTexture, intent);
				item.isDraggable = true;
				item.dragAction = ActionItem.DRAG_ACTION_COPY;
				// The data map lets a drag copy carry the intent, id and title under MIME-like
				// keys.
				item.data.put("vnd.android/intent", intent);
				item.data.put("video/id", videoId);
				item.data.put("text/plain", title);
				actionItems.put(videoId, item);
				if (THUMBNAILS)
					thumbnailer.add(item);
				
				return item;
			}
		}
	}

	public int getActionItemHeight() {
		// 64 density-independent pixels, truncated: at density 1.5 this is 96.
		return (int)(64 * OpenGLContext.density);
	}

	public String getName() {
		return "Videos";
	}

	public boolean onLoad() {
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_videos", R.drawable.pocketin_videos));
		defaultTexture =  TextureLoader.load(defaultTexture, mThemeManager.getDrawable("pocketin_videos_loading", R.drawable.pocketin_videos_loading));

		// demoItem exists only in mode 2, the only mode in which getActionItem returns it.
		if (mApp.getMode() == 2) {
			demoItem = new ActionItem(context.getText(R.string.demo_images_item_title).toString(), defaultTexture, null);
			demoItem.setOnClickListener(new ActionItem.OnClickListener() {
				public boolean onActionItemClick(ActionItem actionItem, RectF rect) {
						mApp.getWorld().showDemoMessage(R.string.demo_videos);
					return false;
				}
			});
		}
		
		return true;
	}
	
	public boolean isRibbonLoading() {
		return isRibbonLoading;
	}
	/**
	 * Frees a scrolled-off item's own texture and drops pending thumbnail work for it;
	 * getActionItem queues it again when it is next requested with the placeholder icon.
	 */
	public void onActionItemHide(ActionItem actionItem) {
		thumbnailer.remove(actionItem);
		Texture t = actionItem.getIcon();
		if (t != defaultTexture)
			TextureLoader.unload(t);
		actionItem.setIcon(defaultTexture);
	}
	
	/**
	 * Tears down everything built for the ribbon: closes the cursor, stops the thumbnailer,
	 * unloads each item's own texture and empties both lists, so the next onRibbonShow starts a
	 * fresh query.
	 */
	public void onRibbonHide() {
		synchronized(cursorLock) {
			isHidden = true;
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		thumbnailer.destroy();
		thumbnailer = null;
		synchronized(actionItems) {
			for (ActionItem item : actionItems.values()) {
				if (item.getIcon() != defaultTexture)
					TextureLoader.unload(item.getIcon());
			}
			actionItems.clear();
		}
		orderedItems = null;
	}
	
	public boolean onRibbonShow() {
		isHidden = false;
		// Items survive a show while orderedItems is set; only the first show, or one after
		// onRibbonHide, queries again.
		if (orderedItems == null) {
			isRibbonLoading = true;
			// Created before the query so getActionItem has a queue to add to when the result
			// arrives; its thread starts only when THUMBNAILS is true.
			thumbnailer = new Thumbnailer(thumbnailerGetter);
			try {
				mQueryHandler.startQuery(1,
						null,
	                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
	                    new String[] {
	                        MediaStore.Video.VideoColumns._ID,
	                        MediaStore.Video.VideoColumns.TITLE
	                    },
	                    null,null,
	                    MediaStore.Video.VideoColumns.DATE_ADDED + " DESC");
				} catch (IllegalArgumentException ex) { }
			if (THUMBNAILS)
				synchronized (this.thumbnailer) {
					if (!this.thumbnailer.isAlive())
						this.thumbnailer.start();
				}
		}
		return true;
	}
	
	
	
	/**
	 * Unlike onRibbonHide, this also frees the pocketin icon and the shared placeholder.
	 */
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
		TextureLoader.unload(defaultTexture);
		TextureLoader.unload(mTexture);
	}

	/**
	 * Reloads the same two textures onLoad creates, passing the current ones back to
	 * TextureLoader.load.
	 */
	public void onReloadGL() {
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_videos", R.drawable.pocketin_videos));
		defaultTexture =  TextureLoader.load(defaultTexture, mThemeManager.getDrawable("pocketin_videos_loading", R.drawable.pocketin_videos_loading));
	}
	
	public String getItemName() {
		return "pocket_tr.pocketin_videos";
	}

}
