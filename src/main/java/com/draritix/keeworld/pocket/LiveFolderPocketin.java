package com.draritix.keeworld.pocket;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.LiveFolders;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.ActivityResultReceiver;
import com.draritix.keeworld.WorldActivity;
import com.draritix.opengl.TextureLoader;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One live folder of the Folders pocketin. On its first show it asks the folder's provider
 * activity for the folder, keeps the folder's URI and base intent in the preferences, and from
 * then on lists the rows of the folder.
 */
public class LiveFolderPocketin extends Pocketin {
	/**
	 * Shared by every live folder. waitingForFolder tells which one asked.
	 */
	private static final int REQUEST_CREATE_LIVE_FOLDER = 233347;
	
	private Intent providerIntent;
	private Drawable iconDrawable;
	private String name;
	/** Prefix of the preference keys, one per provider activity */
	private String prefKey;
	
	/** The folder made by the provider activity; null until it is made */
	private Uri folderUri;
	/** Opens a row without an intent of its own, with the row id appended to its data */
	private Intent baseIntent;
	
	private QueryHandler mQueryHandler;
	private LiveFolderPocketin self;
	
	/** The rows of the folder */
	private ArrayList<ActionItem> orderedItems = null;
	/** Guards orderedItems and isHidden */
	private Object[] itemsLock = new Object[0];
	
	private boolean isHidden = true;
	private boolean isRibbonLoading;
	/**
	 * Set by onRibbonShow when it starts the provider activity, and cleared by the first result
	 * that arrives.
	 */
	private boolean waitingForFolder = false;
	
	/**
	 * Every live folder answers to the same request code, so only the one that started the
	 * provider activity takes the result.
	 */
	private ActivityResultReceiver folderResultReceiver = new ActivityResultReceiver() {
		@Override
		public void handleActivityResult(int requestCode, int resultCode, Intent data) {
			if (!waitingForFolder) return;
			// Cleared before the result is checked, so a cancelled activity also ends the wait.
			waitingForFolder = false;
			
			// A cancelled provider activity leaves the folder unmade, and the next show asks again.
			if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
			
			folderUri = data.getData();
			// May be null. Rows then open only through their own INTENT column.
			baseIntent = data.getParcelableExtra(LiveFolders.EXTRA_LIVE_FOLDER_BASE_INTENT);
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
			editor.putString(prefKey + ".uri", folderUri.toString());
			if (baseIntent != null) {
				// Written with toUri(0) to match parseUri(base, 0) in onLoad.
				editor.putString(prefKey + ".baseIntent", baseIntent.toUri(0));
			} else {
				// Removed so onLoad does not read a base intent left over from an earlier folder.
				editor.remove(prefKey + ".baseIntent");
			}
			editor.commit();
		}
		
		@Override
		public int getRequestCode() { return REQUEST_CREATE_LIVE_FOLDER; }
	};
	
	/**
	 * The lite edition lists the folder, but a tap shows the demo message instead of opening the
	 * row.
	 */
	private ActionItem.OnClickListener demoOnClickListener = new ActionItem.OnClickListener() {
		@Override
		public boolean onActionItemClick(ActionItem ai, RectF iconScreenPosition) {
			mApp.getWorld().showDemoMessage(R.string.demo_livefolder);
			return false;
		}
	};
	
	public LiveFolderPocketin(Pocket pocket, float x, float y, Context context, Intent providerIntent) {
		super(pocket, x, y);
		this.providerIntent = providerIntent;
		// For example, provider component com.example/.Folder gives the prefix
		// "liveFolderPocketin.com.example/.Folder".
		prefKey = "liveFolderPocketin." + providerIntent.getComponent().flattenToString();
		self = this;
	}
	
	private final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (token == 1) {
				// Every row becomes an item; the cursor is not kept. A folder that cannot be
				// queried shows an empty ribbon.
				ArrayList<ActionItem> orderedItemsTmp = new ArrayList<ActionItem>();
				if (cursor != null) {
					try {
						// All columns are optional. A missing name gives a null title.
						int idColumn = cursor.getColumnIndex(LiveFolders._ID);
						int nameColumn = cursor.getColumnIndex(LiveFolders.NAME);
						int intentColumn = cursor.getColumnIndex(LiveFolders.INTENT);
						while (cursor.moveToNext()) {
							String title = nameColumn > -1 ? cursor.getString(nameColumn) : null;
							String intentUri = intentColumn > -1 ? cursor.getString(intentColumn) : null;
							// The id is null when the column is missing or the value is NULL. Such
							// a row cannot use the base intent.
							Long id = idColumn > -1 && !cursor.isNull(idColumn) ? cursor.getLong(idColumn) : null;
							orderedItemsTmp.add(createItem(title, intentUri, id));
						}
					} finally {
						cursor.close();
					}
				}
				// Sorting follows setSorted and uses ActionItem's own ordering. Otherwise the rows
				// keep the provider's order.
				if (sortedItems) {
					Collections.sort(orderedItemsTmp);
				}
				
				// The ribbon may have been hidden while the query ran; the result is dropped then.
				synchronized (itemsLock) {
					if (isHidden) {
						return;
					}
					orderedItems = orderedItemsTmp;
					isRibbonLoading = false;
				}
				self.getPocket().getLayer().notifyActionItemReload(self);
			}
		}
	}
	
	/**
	 * A row opens the intent in its INTENT column. A row without one opens the folder's base
	 * intent with the row id appended to the data URI, and without a base intent or an id it
	 * opens nothing.
	 */
	private ActionItem createItem(String title, String intentUri, Long id) {
		ActionItem item;
		// mode 2 is the demo mode
		if (mApp.getMode() == 2) {
			item = new ActionItem(title, mTexture, null);
			item.setOnClickListener(demoOnClickListener);
		} else {
			Intent intent = null;
			if (intentUri != null) {
				try {
					// A malformed intent URI leaves the row without an intent, so it opens nothing
					// and cannot be dragged.
					intent = Intent.parseUri(intentUri, 0);
				} catch (URISyntaxException e) {}
			} else if (baseIntent != null && id != null) {
				// Copied so that setData and setFlags do not change the stored base intent.
				intent = new Intent(baseIntent);
				Uri data = baseIntent.getData();
				if (data != null) {
					intent.setData(data.buildUpon().appendPath(Long.toString(id)).build());
				}
			}
			if (intent != null) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			item = new ActionItem(title, mTexture, intent);
			// Only an item that opens something can be dragged, since the Customizer launches
			// the intent it carries.
			if (intent != null) {
				item.isDraggable = true;
				item.dragAction = ActionItem.DRAG_ACTION_COPY;
				item.data.put("vnd.android/intent", intent);
				item.data.put("text/plain", title);
			}
		}
		return item;
	}
	
	/**
	 * The icon of the folder, also shown by each of its rows. FoldersPocketin sets a placeholder
	 * first and the provider's icon later, from a background thread.
	 */
	public void setIconDrawable(Drawable drawable) {
		iconDrawable = drawable;
		// ARGB_8888 keeps the icon's alpha channel.
		mTexture = TextureLoader.load(mTexture, drawable, Bitmap.Config.ARGB_8888);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSorted(boolean sorted) {
		sortedItems = sorted;
	}
	
	@Override
	public boolean isRibbonLoading() {
		return isRibbonLoading;
	}
	
	@Override
	public int getActionItemCount() {
		ArrayList<ActionItem> items = orderedItems;
		return items != null ? items.size() : 0;
	}
	
	/**
	 * Returns null until the rows are loaded, and for a position out of range.
	 */
	@Override
	public ActionItem getActionItem(int position) {
		ArrayList<ActionItem> items = orderedItems;
		if (items == null || position < 0 || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}
	
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Reads the folder kept from an earlier show. The icon is loaded by setIconDrawable.
	 */
	@Override
	public boolean onLoad() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
		String uri = sp.getString(prefKey + ".uri", null);
		// With no stored URI, the next show asks the provider activity again.
		folderUri = uri != null ? Uri.parse(uri) : null;
		String base = sp.getString(prefKey + ".baseIntent", null);
		baseIntent = null;
		if (base != null) {
			try {
				// A stored base intent that no longer parses is dropped, and rows without an
				// intent then open nothing.
				baseIntent = Intent.parseUri(base, 0);
			} catch (URISyntaxException e) {}
		}
		
		// Removed again in onUnload.
		mPocket.getLayer().getWorld().addActivityResultReceiver(folderResultReceiver);
		return true;
	}
	
	@Override
	public void onRibbonHide() {
		synchronized (itemsLock) {
			isHidden = true;
			orderedItems = null;
		}
	}
	
	/**
	 * Before the folder is made, this starts the provider activity and keeps the ribbon closed;
	 * the result arrives in folderResultReceiver.
	 */
	@Override
	public boolean onRibbonShow() {
		if (folderUri == null) {
			WorldActivity world = mPocket.getLayer().getWorld();
			waitingForFolder = true;
			world.waitingForShortResult = true;
			world.startActivityForResult(providerIntent, REQUEST_CREATE_LIVE_FOLDER);
			return false;
		}
		
		synchronized (itemsLock) {
			isHidden = false;
			isRibbonLoading = true;
		}
		// Made here, on the UI thread: FoldersPocketin may build its live folders on the GL
		// thread, which has no looper for the handler.
		if (mQueryHandler == null) mQueryHandler = new QueryHandler(mApp.getContentResolver());
		// A null projection fetches every column, and a null sort order leaves the order to the
		// provider.
		mQueryHandler.startQuery(1, null, folderUri, null, null, null, null);
		return true;
	}
	
	@Override
	public void onUnload() {
		mPocket.getLayer().getWorld().removeActivityResultReceiver(folderResultReceiver);
		synchronized (itemsLock) {
			orderedItems = null;
		}
		TextureLoader.unload(mTexture);
	}
	
	@Override
	public void onReloadGL() {
		mTexture = TextureLoader.load(mTexture, iconDrawable, Bitmap.Config.ARGB_8888);
	}
}
