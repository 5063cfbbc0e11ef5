package com.draritix.keeworld.pocket;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.ActionItem;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.util.ArrayList;

/**
 * Lists the recent calls, newest first. Each item shows the type of the call as its icon and a
 * tap dials the number. The badge counts the new missed calls.
 */
public class CallLogPocketin extends Pocketin {
	private ContentResolver resolver;
	/**
	 * The handler binds to the looper of the thread that runs this constructor, and query results
	 * come back on that thread.
	 */
	private QueryHandler mQueryHandler;
	private CallLogPocketin self;
	private Texture incomingTexture;
	private Texture outgoingTexture;
	private Texture missedTexture;
	
	/** The calls in the order of the query, newest first */
	private ArrayList<ActionItem> orderedItems = null;
	/** Guards orderedItems and isHidden */
	private Object[] itemsLock = new Object[0];
	
	private boolean isHidden = true;
	private boolean isRibbonLoading;
	/**
	 * Stays 0 until the first count query returns a cursor.
	 */
	private int numOfNotifications = 0;
	
	/**
	 * Any change to the call log counts the new missed calls again. With no handler it runs on
	 * the thread that reports the change; the count itself is queried in the background.
	 */
	private ContentObserver callsObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			countMissedCalls();
		}
	};
	
	public CallLogPocketin(Pocket pocket, float x, float y, Context context) {
		super(pocket, x, y);
		resolver = context.getContentResolver();
		mQueryHandler = new QueryHandler(resolver);
		self = this;
	}
	
	private final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Token 2 is the badge count. A call log that cannot be queried leaves the count as it
			// was.
			if (token == 2) {
				if (cursor != null) {
					numOfNotifications = cursor.getCount();
					cursor.close();
					self.getPocket().getLayer().requestRender();
				}
				return;
			}
			// A null cursor for the calls means the provider could not be queried, so this
			// pocketin removes itself from its pocket.
			if (cursor == null) {
				self.getPocket().removePocketin(self);
				return;
			}
			if (token == 1) {
				// Every row becomes an item in the order of the query; the cursor is not kept.
				ArrayList<ActionItem> orderedItemsTmp = new ArrayList<ActionItem>(cursor.getCount());
				try {
					// Only the id is required. The other columns give -1 when absent and fall back
					// to null or 0.
					int idColumn = cursor.getColumnIndexOrThrow(CallLog.Calls._ID);
					int numberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
					int nameColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
					int typeColumn = cursor.getColumnIndex(CallLog.Calls.TYPE);
					while (cursor.moveToNext()) {
						long id = cursor.getLong(idColumn);
						String number = numberColumn > -1 ? cursor.getString(numberColumn) : null;
						String name = nameColumn > -1 ? cursor.getString(nameColumn) : null;
						// A missing type column gives 0, which createItem shows with the incoming
						// icon.
						int type = typeColumn > -1 ? cursor.getInt(typeColumn) : 0;
						orderedItemsTmp.add(createItem(id, number, name, type));
					}
				} finally {
					cursor.close();
				}
				
				// The ribbon may have been hidden while the query ran; the result is dropped then.
				synchronized (itemsLock) {
					if (isHidden) {
						return;
					}
					// The whole list is swapped in at once, so readers see either the old list or
					// the complete new one.
					orderedItems = orderedItemsTmp;
					isRibbonLoading = false;
				}
				self.getPocket().getLayer().notifyActionItemReload(self);
			}
		}
	}
	
	/**
	 * The title is the cached name, or the number when the call has no name. Missed and outgoing
	 * calls get their own icon; every other type shows the incoming one.
	 */
	private ActionItem createItem(long id, String number, String name, int type) {
		// An empty or missing name falls back to the number, which may itself be null.
		String title = (name != null && name.length() > 0) ? name : number;
		Texture icon;
		switch (type) {
		case CallLog.Calls.OUTGOING_TYPE:
			icon = outgoingTexture;
			break;
		case CallLog.Calls.MISSED_TYPE:
			icon = missedTexture;
			break;
		default:
			icon = incomingTexture;
			break;
		}
		
		// A call without a number opens the dialer empty.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		if (number != null && number.length() > 0) {
			intent.setData(Uri.fromParts("tel", number, null));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		ActionItem item = new ActionItem(title, icon, intent);
		item.isDraggable = true;
		item.dragAction = ActionItem.DRAG_ACTION_COPY;
		item.data.put("vnd.android/intent", intent);
		item.data.put("text/plain", title);
		// The call id is kept both in the item's data and as the item's own id.
		item.data.put("number/id", id);
		item.id = id;
		return item;
	}
	
	/**
	 * Starts the background count of the missed calls not yet seen; the result arrives as token 2.
	 */
	private void countMissedCalls() {
		// Only the ids are fetched, because the badge uses just the row count. For example, three
		// missed calls still marked new give a badge of 3.
		mQueryHandler.startQuery(2, null, CallLog.Calls.CONTENT_URI,
				new String[] {CallLog.Calls._ID},
				CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
				new String[] {Integer.toString(CallLog.Calls.MISSED_TYPE), "1"},
				null);
	}
	
	@Override
	public int getNumOfNotifications() {
		return numOfNotifications;
	}
	
	@Override
	public boolean isRibbonLoading() {
		return isRibbonLoading;
	}
	
	@Override
	public int getActionItemCount() {
		// The field is read once into a local, so a hide that nulls it between the check and
		// size() cannot throw.
		ArrayList<ActionItem> items = orderedItems;
		return items != null ? items.size() : 0;
	}
	
	/**
	 * Returns null until the calls are loaded, and for a position out of range.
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
		return "Call log";
	}

	@Override
	public boolean onLoad() {
		onReloadGL();
		
		// Descendants are observed too. Registering before the first count means a change made
		// right after the count starts still triggers another count.
		resolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, callsObserver);
		countMissedCalls();
		return true;
	}
	
	@Override
	public void onRibbonHide() {
		synchronized (itemsLock) {
			isHidden = true;
			// isHidden is set in the same lock as the clear, so a query still running drops its
			// result.
			orderedItems = null;
		}
	}
	
	@Override
	public boolean onRibbonShow() {
		synchronized (itemsLock) {
			// Cleared before the query starts, so the result is accepted when it arrives.
			isHidden = false;
			isRibbonLoading = true;
		}
		mQueryHandler.startQuery(1, null, CallLog.Calls.CONTENT_URI,
				new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE},
				null, null,
				CallLog.Calls.DATE + " DESC");
		return true;
	}
	
	@Override
	public void onUnload() {
		// Unregistered first, so no new counts start once unloading begins.
		resolver.unregisterContentObserver(callsObserver);
		synchronized (itemsLock) {
			orderedItems = null;
		}
		
		TextureLoader.unload(incomingTexture);
		TextureLoader.unload(outgoingTexture);
		TextureLoader.unload(missedTexture);
		TextureLoader.unload(mTexture);
	}
	
	@Override
	public void onReloadGL() {
		// Also run by onLoad, so the icons exist before any query makes items.
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable(
				"pocketin_calllog", R.drawable.pocketin_calllog));
		incomingTexture = TextureLoader.load(incomingTexture, mThemeManager.getDrawable(
				"call_log_incoming", R.drawable.call_log_incoming));
		outgoingTexture = TextureLoader.load(outgoingTexture, mThemeManager.getDrawable(
				"call_log_outgoing", R.drawable.call_log_outgoing));
		missedTexture = TextureLoader.load(missedTexture, mThemeManager.getDrawable(
				"call_log_missed", R.drawable.call_log_missed));
	}
	
	@Override
	public String getItemName() {
		return "pocket_bl.pocketin_calllog";
	}
}
