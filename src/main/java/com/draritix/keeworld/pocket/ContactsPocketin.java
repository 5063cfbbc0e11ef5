/*
 * Shows the device's contacts as a list of ActionItems in a pocket ribbon, each with the contact's
 * photo as its icon. onRibbonShow starts an asynchronous query, and QueryHandler.onQueryComplete
 * keeps the cursor and builds one item per row through getActionItem. It then sorts the items into
 * orderedItems and tells the layer to reload. Photos are loaded through the Thumbnailer created in
 * onRibbonShow, whose Getter (thumbnailerGetter) decodes, scales and uploads each photo.
 * actionItems and thumbnailedIds are guarded by the actionItems monitor, and the cursor by
 * cursorLock; onRibbonHide and onUnload close the cursor and drop all items.
 */
package com.draritix.keeworld.pocket;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;

import com.draritix.keeworldlstar.R;
import com.draritix.CompatUtils4;
import com.draritix.CompatUtilsCurrent;
import com.draritix.keeworld.ActionItem;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContactsPocketin extends Pocketin implements ActionItem.OnClickListener {
	/**
	 * Chooses the contacts URI by SDK level; before Eclair the CompatUtils4 variant is used.
	 */
	private static final Uri BASE_CONTACTS_URI = Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
			? CompatUtils4.ContactsContract.Contacts.CONTENT_URI
			: CompatUtilsCurrent.ContactsContract.Contacts.CONTENT_URI;
	private ContentResolver resolver;
	private QueryHandler mQueryHandler;
	/**
	 * Lets the inner QueryHandler reach this pocketin.
	 */
	private ContactsPocketin self;
	/**
	 * Shared placeholder icon for items without a photo, compared by identity so that it is never
	 * unloaded as a per-item icon.
	 */
	private Texture defaultTexture;
	/**
	 * Exists only between onRibbonShow and onRibbonHide or onUnload; getActionItem uses it without
	 * a null check.
	 */
	private Thumbnailer thumbnailer;
	private Context context;
	
	/** Map associating ContactContracts.Contacts._ID column to an ActionItem */
	private HashMap<Long, ActionItem> actionItems = new HashMap<Long, ActionItem>(40);
	/** Ids of the contacts whose thumbnail has already been loaded */
	private ArrayList<Long> thumbnailedIds = new ArrayList<Long>(40);
	/** Array storing all actionItems, sorted */
	private ArrayList<ActionItem> orderedItems = null;
	
	/** The cursor */
	private Cursor cursor;
	/**
	 * Zero-length array used only as the monitor for the cursor, its column indices and the
	 * isHidden check in onQueryComplete.
	 */
	private Object[] cursorLock = new Object[0];
	
	/** Column indices */
	private int idColumn;
	/**
	 * Stays -1 when the cursor has no display-name column, and the item title is then null.
	 */
	private int displayNameColumn;
	
	/**
	 * setTexture finds the item's id by an identity scan over actionItems and records it in
	 * thumbnailedIds before decoding, so getActionItem does not queue it again.
	 */
	private Thumbnailer.Getter thumbnailerGetter = new Thumbnailer.Getter() {
		public void setTexture(ActionItem actionItem) {
			Long id = null;
			synchronized (actionItems) {
				for (Map.Entry<Long, ActionItem> entry : actionItems.entrySet()) {
			        if (actionItem != entry.getValue()) continue;
			        id = entry.getKey();
			        thumbnailedIds.add(id);
			        break;
			    }	
			}
			// An item that onRibbonHide or onUnload dropped meanwhile is shown no more.
			if (id == null) return;
			
	        InputStream input = null;
	        Uri contactUri = contactsUri.buildUpon()
			.appendPath(Long.toString(id)).build();
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) input = CompatUtils4.ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
	        else input = CompatUtilsCurrent.ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
	        Bitmap bitmap = null;
	        if (input != null) {
	        	BitmapFactory.Options options = new BitmapFactory.Options();
	        	options.outWidth = (int) (OpenGLContext.density * 64);
	        	bitmap = BitmapFactory.decodeStream(input, null, options);
	        	try {
					input.close();
				} catch (IOException e) {}
	        }
	        if (bitmap != null) {
	        	// The old per-item texture is freed before it is replaced; the shared placeholder
	        	// is kept.
	        	if (actionItem.getIcon() != defaultTexture) {
	        		TextureLoader.unload(actionItem.getIcon());
	        	}
	        	// For a 96x128 photo at density 1.5, ratio is 0.75, giving a 72x96 scaled bitmap:
	        	// the height is always 64 * density and the width follows the aspect ratio.
	        	float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
	            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap,
	            		(int) (64 * OpenGLContext.density * ratio), (int) (64 * OpenGLContext.density), true);
	            // createScaledBitmap can return its input unchanged, so the original is recycled
	            // only when a new bitmap was made.
	            if (bitmap2 != bitmap) bitmap.recycle();
	            actionItem.setIcon(TextureLoader.load(null, bitmap2, true));
	            mPocket.getLayer().notifyActionItemChange(actionItem);
	        } else {
	        	// Without a photo the item falls back to the placeholder.
	        	if (actionItem.getIcon() != defaultTexture) {
	        		TextureLoader.unload(actionItem.getIcon());
	        	}
	        	actionItem.setIcon(defaultTexture);
	        	mPocket.getLayer().notifyActionItemChange(actionItem);
	        }
		}
	};
	
	 
	/**
	 * Neither loads textures nor queries; onLoad and onRibbonShow do that.
	 */
	public ContactsPocketin(Pocket pocket, float x, float y, Context context) {
		super(pocket, x, y);
		this.context = context;
		resolver = context.getContentResolver();
		mQueryHandler = new QueryHandler(resolver);
		self = this;
		mApp = pocket.getLayer().getApplication();
		sortedItems = true;
	}
	
	/**
	 * onRibbonShow clears it and onRibbonHide sets it; onQueryComplete reads it to discard cursors
	 * that arrive after a hide.
	 */
	private boolean isHidden = true;
	private Uri contactsUri = BASE_CONTACTS_URI;
	/**
	 * Index 0 is the id column, 1 the display name, and 2 and 3 are the descending sort columns
	 * used in onRibbonShow.
	 */
	private String[] contactsUsefulColumns =
		Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ? CompatUtils4.ContactsContract.Contacts.USEFUL_COLUMNS : CompatUtilsCurrent.ContactsContract.Contacts.USEFUL_COLUMNS;
	
	/**
	 * True from the query start in onRibbonShow until onQueryComplete has built and sorted the
	 * items.
	 */
	private boolean isRibbonLoading;
	public boolean isRibbonLoading() {
		return isRibbonLoading;
	}
	
	private final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null cursor means the query failed, and the whole pocketin is removed from its
			// pocket.
			if (cursor == null) {
				self.getPocket().removePocketin(self);
				return;
			}
			if (token == 1) {
				synchronized (self.cursorLock) {
					// Any earlier cursor is closed before it is replaced.
					if (self.cursor != null && !self.cursor.isClosed()) {
						self.cursor.close();
					}
					
					// The ribbon was hidden while the query ran, so the result is discarded.
					if (self.isHidden) {
						cursor.close();
						return;
					}			
					
					self.cursor = cursor;
					// A missing id column throws here, while a missing name column only yields -1.
					idColumn = cursor.getColumnIndexOrThrow(contactsUsefulColumns[0]);
					displayNameColumn = cursor.getColumnIndex(contactsUsefulColumns[1]);
				}
				
				// orderedItems is still null here, so each call takes the cursor branch of
				// getActionItem, creating the row's item and queueing its thumbnail.
				int count = cursor.getCount();
				for (int i = 0; i < count; ++i) {
					getActionItem(i);
				}
				
				// Items are sorted by ActionItem's own ordering into a temporary list, which is
				// published only when complete.
				ArrayList<ActionItem> orderedItemsTmp = new ArrayList<ActionItem>(actionItems.values());
				Collections.sort(orderedItemsTmp);
				orderedItems = orderedItemsTmp;
				isRibbonLoading = false;
				self.getPocket().getLayer().notifyActionItemReload(self);
			}
		}
	}
	
	@Override
	public int getActionItemCount() {
		// The count comes from the sorted list once built, from the cursor while loading, and is
		// otherwise 0.
		return orderedItems != null ? orderedItems.size() :
			cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
	}
	
	
	@Override
	public ActionItem getActionItem(int position) {
		ActionItem item = null;
		String displayName = null;
		if (orderedItems != null) {
			try {
			// An out-of-range position is caught and leaves item null.
			item = orderedItems.get(position);
			} catch (Exception e) {}
			// As below, an item whose thumbnail was cleared by onReloadGL is queued again.
			synchronized (actionItems) {
				if (item != null && !thumbnailedIds.contains(item.id) && !thumbnailer.contains(item)) {
					thumbnailer.add(item);
				}
			}
		} else {
			
			long id;
			
			synchronized (cursorLock) {
				// null is returned for a missing or closed cursor or a position outside the rows.
				if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position))
					return null;
				
				id = cursor.getLong(idColumn);
				if (displayNameColumn > -1) {
					displayName = cursor.getString(displayNameColumn);
				}
			}
			
			synchronized (actionItems) {
				if (actionItems.containsKey(id)) {
					item = actionItems.get(id);
					if (!thumbnailedIds.contains(id) && !thumbnailer.contains(item)) {
		        		thumbnailer.add(item);
		        	}
				} else {
					// Before Eclair the item carries a VIEW intent on the contact URI; later the
					// intent is null, and onActionItemClick shows QuickContact instead.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
						Uri intentUri = contactsUri.buildUpon()
						.appendPath(Long.toString(id)).build();

						Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				                 | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						item = new ActionItem(displayName, defaultTexture, intent);
						item.data.put("vnd.android/intent", intent);
					} else {
						item = new ActionItem(displayName, defaultTexture, null);
					}
					// Dragging copies the item with its contact id and title attached as data.
					item.isDraggable = true;
					item.dragAction = ActionItem.DRAG_ACTION_COPY;
					item.data.put("vnd.android/contact", id);
					item.data.put("text/plain", item.title);
					item.setOnClickListener(this);
					item.id = id;
					actionItems.put(id, item);
		        	// Each new item is queued for its photo at once.
		        	thumbnailer.add(item);	        	
				}
			}
		}
		return item;
	}
	
	@Override
	public void onActionItemHide(ActionItem item) {
		// Takes the item out of the thumbnail queue when it leaves view.
		thumbnailer.remove(item);
	}
	
	@Override
	public int getActionItemHeight() {
		// 64 density-independent pixels, e.g. 128 at density 2.0.
		return (int) (64 * OpenGLContext.density);
	}
	
	@Override
	public String getName() {
		return "Contacts";
	}

	@Override
	public boolean onLoad() {
		// Loads the themed drawable, falling back to the bundled resource.
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable(
				"pocketin_contacts", R.drawable.pocketin_contacts));
		defaultTexture = TextureLoader.load(defaultTexture, mThemeManager.getDrawable(
				"pocketin_contacts_loading", R.drawable.pocketin_contacts_loading));
		return true;
	}
	
	/**
	 * The cursor is closed under cursorLock so a query completing at the same time sees isHidden
	 * and discards its cursor. The items are dropped at once, so a ribbon shown again right away
	 * queries anew; their icons are unloaded on a separate thread.
	 */
	@Override
	public void onRibbonHide() {
		synchronized (cursorLock) {
			isHidden = true;
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		thumbnailer.destroy();
		thumbnailer = null;
		final ArrayList<ActionItem> hiddenItems;
		synchronized (actionItems) {
			// Items are copied out before clearing, so the unloading thread works on its own list.
			hiddenItems = new ArrayList<ActionItem>(actionItems.values());
			actionItems.clear();
			thumbnailedIds.clear();
			orderedItems = null;
		}
		(new Thread(new Runnable() {
			public void run() {
				for (ActionItem actionItem : hiddenItems) {
					if (actionItem.getIcon() != defaultTexture) {
	            		TextureLoader.unload(actionItem.getIcon());
	            	}
				}
			}
        })).start();
	}
	
	@Override
	public boolean onRibbonShow() {
		// Cleared before querying so that onQueryComplete keeps the cursor.
		isHidden = false;
		// Items that are still sorted from an earlier show need no new query.
		if (orderedItems == null) {
			isRibbonLoading = true;
			thumbnailer = new Thumbnailer(thumbnailerGetter);
			// Only the id and name columns are fetched; rows are ordered by columns 2 and 3, both
			// descending.
			mQueryHandler.startQuery(1, null, contactsUri,
	        		new String[] {contactsUsefulColumns[0], contactsUsefulColumns[1]}, null, null,
	        		contactsUsefulColumns[2] + " DESC, " + contactsUsefulColumns[3] + " DESC");
		}
		
        return true;
	}
	
	@Override
	public void onUnload() {
		// Besides what onRibbonHide does, this also frees the pocketin's own icon and the
		// placeholder.
		synchronized (cursorLock) {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		if (thumbnailer != null) {
			thumbnailer.destroy();
			thumbnailer = null;
		}
		
		TextureLoader.unload(defaultTexture);
		TextureLoader.unload(mTexture);
		
		synchronized (actionItems) {
			actionItems.clear();
			thumbnailedIds.clear();
			orderedItems = null;
		}
	}
	
	@Override
	public void onReloadGL() {
		// Clearing thumbnailedIds makes getActionItem queue each item again as it is requested, so
		// photos are uploaded anew.
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable(
				"pocketin_contacts", R.drawable.pocketin_contacts));
		defaultTexture = TextureLoader.load(defaultTexture, mThemeManager.getDrawable(
				"pocketin_contacts_loading", R.drawable.pocketin_contacts_loading));
		synchronized (actionItems) {
			thumbnailedIds.clear();
		}
	}
	
	@Override
	public boolean onActionItemClick(ActionItem item, RectF rect) {
		synchronized (actionItems) {
			// The item is found by identity; an item with an intent only reports true.
			for (Map.Entry<Long, ActionItem> entry : actionItems.entrySet()) {
		        if (entry.getValue() != item) continue;
		        if (item.getIntent() != null) {
		        	return true;
		        } else {
		        	Rect screenRect = new Rect();
		        	rect.round(screenRect);
		        	// The y coordinates are mirrored against the layer height: with height 800, a
		        	// rect with top 500 and bottom 436 becomes top 300 and bottom 364.
		        	screenRect.bottom = (int) (mPocket.getLayer().height - screenRect.bottom);
        			screenRect.top = (int) (mPocket.getLayer().height - screenRect.top);
        			mPocket.getLayer().getWorld().waitingForShortResult = true;
        			// The contact's id URI is turned into a lookup URI for the QuickContact
        			// window.
        			CompatUtilsCurrent.ContactsContract.QuickContact.showQuickContact(context, screenRect,
        					CompatUtilsCurrent.ContactsContract.Contacts.getLookupUri(resolver, Uri.withAppendedPath(contactsUri, entry.getKey().toString())),
        							CompatUtilsCurrent.ContactsContract.QuickContact.MODE_MEDIUM, null);
				}
		    }
		}
		// Reached when the item is unknown or after QuickContact has been shown.
		return false;
	}
	
	@Override
	public void onPause() {
		// Pause and resume are forwarded only while a Thumbnailer exists.
		if (thumbnailer != null) thumbnailer.pause();
	}
	
	@Override
	public void onResume() {
		if (thumbnailer != null) thumbnailer.unpause();
	}
	
	@Override
	public String getItemName() {
		return "pocket_bl.pocketin_contacts";
	}
}
