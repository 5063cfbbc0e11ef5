package com.draritix.keeworld.pocket;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.RectF;
import android.net.Uri;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.ThemeManager;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.util.ArrayList;

/**
 * Lists the messages of the SMS inbox, newest first. A tap opens the conversation of the message;
 * the badge counts the unread messages.
 */
public class SMSPocketin extends Pocketin {
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
	private static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
	
	private ContentResolver resolver;
	private QueryHandler mQueryHandler;
	private SMSPocketin self;
	private Texture itemTexture;
	
	/** The messages in the order of the query, newest first */
	private ArrayList<ActionItem> orderedItems = null;
	/** Guards orderedItems and isHidden */
	private Object[] itemsLock = new Object[0];
	
	private boolean isHidden = true;
	private boolean isRibbonLoading;
	private int numOfNotifications = 0;
	
	/**
	 * Any change to the messages counts the unread ones again. Observing content://sms with its
	 * descendants also catches changes reported for the inbox alone.
	 */
	private ContentObserver smsObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			countUnreadMessages();
		}
	};
	
	/**
	 * The lite edition lists the messages, but a tap shows the demo message instead of opening
	 * the conversation.
	 */
	private ActionItem.OnClickListener demoOnClickListener = new ActionItem.OnClickListener() {
		@Override
		public boolean onActionItemClick(ActionItem ai, RectF iconScreenPosition) {
			mApp.getWorld().showDemoMessage(R.string.demo_sms);
			return false;
		}
	};
	
	public SMSPocketin(Pocket pocket, float x, float y, Context context) {
		super(pocket, x, y);
		resolver = context.getContentResolver();
		// The handler binds to the looper of the thread that runs this constructor, and query
		// results come back on that thread.
		mQueryHandler = new QueryHandler(resolver);
		self = this;
	}
	
	private final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Token 2 is the badge count. An inbox that cannot be queried leaves the count as it
			// was.
			if (token == 2) {
				if (cursor != null) {
					numOfNotifications = cursor.getCount();
					cursor.close();
					// Only a redraw is needed, because the badge reads numOfNotifications when it
					// draws.
					self.getPocket().getLayer().requestRender();
				}
				return;
			}
			// A null cursor for the messages means the provider could not be queried, so this
			// pocketin removes itself from its pocket.
			if (cursor == null) {
				self.getPocket().removePocketin(self);
				return;
			}
			if (token == 1) {
				// Every row becomes an item in the order of the query; the cursor is not kept.
				ArrayList<ActionItem> orderedItemsTmp = new ArrayList<ActionItem>(cursor.getCount());
				try {
					// The columns are looked up by name. Each is optional and gives null when
					// absent.
					int addressColumn = cursor.getColumnIndex("address");
					int bodyColumn = cursor.getColumnIndex("body");
					int threadColumn = cursor.getColumnIndex("thread_id");
					while (cursor.moveToNext()) {
						String address = addressColumn > -1 ? cursor.getString(addressColumn) : null;
						String body = bodyColumn > -1 ? cursor.getString(bodyColumn) : null;
						// The thread id is null when the column is missing or NULL. createItem
						// then falls back to the sender.
						Long threadId = threadColumn > -1 && !cursor.isNull(threadColumn) ? cursor.getLong(threadColumn) : null;
						orderedItemsTmp.add(createItem(address, body, threadId));
					}
				} finally {
					cursor.close();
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
	 * The title is the sender on the first line and the text on the second; either may be
	 * missing. A tap opens the conversation of the thread, or without a thread the conversation
	 * with the sender.
	 */
	private ActionItem createItem(String address, String body, Long threadId) {
		String title;
		if (address == null) {
			// With neither sender nor text, the title is null.
			title = body;
		} else if (body == null) {
			title = address;
		} else {
			// For example, sender 555 and text "Hi" give the two-line title "555\nHi".
			title = address + '\n' + body;
		}
		
		ActionItem item;
		// mode 2 is the demo mode
		if (mApp.getMode() == 2) {
			item = new ActionItem(title, itemTexture, null);
			item.setOnClickListener(demoOnClickListener);
		} else {
			Intent intent = null;
			if (threadId != null) {
				intent = new Intent(Intent.ACTION_VIEW, 
						CONVERSATIONS_URI.buildUpon().appendPath(Long.toString(threadId)).build());
			} else if (address != null) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", address, null));
			}
			if (intent != null) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			item = new ActionItem(title, itemTexture, intent);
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
	 * Starts the background count of the unread messages in the inbox; the result arrives as
	 * token 2.
	 */
	private void countUnreadMessages() {
		// Only ids are fetched, because the badge uses just the row count of unread inbox
		// messages.
		mQueryHandler.startQuery(2, null, SMS_INBOX_URI,
				new String[] {"_id"},
				"read = ?",
				new String[] {"0"},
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
	 * Returns null until the messages are loaded, and for a position out of range.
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
		return "SMS";
	}

	@Override
	public boolean onLoad() {
		onReloadGL();
		
		// Registered before the first count, so a change made right after the count starts still
		// triggers another count.
		resolver.registerContentObserver(SMS_URI, true, smsObserver);
		countUnreadMessages();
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
			isHidden = false;
			// Cleared before the query starts, so the result is accepted when it arrives.
			isRibbonLoading = true;
		}
		// Only the inbox is listed, newest first by date.
		mQueryHandler.startQuery(1, null, SMS_INBOX_URI,
				new String[] {"_id", "address", "body", "thread_id"},
				null, null,
				"date DESC");
		return true;
	}
	
	@Override
	public void onUnload() {
		// Unregistered first, so no new counts start once unloading begins.
		resolver.unregisterContentObserver(smsObserver);
		synchronized (itemsLock) {
			orderedItems = null;
		}
		
		TextureLoader.unload(itemTexture);
		TextureLoader.unload(mTexture);
	}
	
	@Override
	public void onReloadGL() {
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable(
				"pocketin_sms", R.drawable.pocketin_sms));
		itemTexture = TextureLoader.load(itemTexture, mThemeManager.getDrawable(
				"pocketin_sms_item", R.drawable.pocketin_sms_item));
	}
	
	@Override
	public String getItemName() {
		return ThemeManager.PKT_BL_PKTIN_MSG_SMS;
	}
}
