/*
 * Keeps a user-arranged strip of shortcuts (apps, contacts, images, videos and music) that can be
 * dropped in, moved and removed. readConfig rebuilds the items from a per-layer file, or seeds a
 * phone and a browser shortcut when no file exists, and onDrop and removeActionItem change the
 * list and then call saveConfig. Icons start as the shared defaultTexture, and getActionItem
 * either fills them from the app's bitmap cache or queues them with the Thumbnailer, whose getter
 * builds a bitmap per item type and swaps in a texture. The Thumbnailer only exists between
 * onRibbonShow and onRibbonHide or onUnload, and code that changes or iterates actionItems
 * synchronizes on the list itself.
 */
package com.draritix.keeworld.pocket;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import com.draritix.keeworldlstar.R;
import com.draritix.CompatUtils4;
import com.draritix.CompatUtilsCurrent;
import com.draritix.Utils;
import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.WorldActivity;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomizerPocketin extends Pocketin
{
	/**
	 * The type tag picks both the thumbnail branch and the drag payload. id is the media or
	 * contact row id for those types, and albumId is only meaningful for music; otherwise it is
	 * -1.
	 */
	private class CustomActionItem extends ActionItem {
		public CustomActionItem(long id, long albumId, int type, String title, Texture icon, Intent intent) {
			super(title, icon, intent);

			this.id = id;
			this.albumId = albumId;
			this.type = type;
		}

		public long id;
		public long albumId;
		public int type;
	}

	/**
	 * Evaluated once when the class loads; these flags choose between the CompatUtilsCurrent and
	 * CompatUtils4 helpers.
	 */
	private final static boolean IMAGE_NEW_THUMBNAILS = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR;
	private final static boolean VIDEO_THUMBNAILS = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR;
	private final static boolean CONTACTS_NEW = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR;

	/**
	 * These codes are written into the saved config by saveConfig, so changing a value would make
	 * existing files decode as a different type.
	 */
	private final static int TYPE_INTENT = 1;
	private final static int TYPE_CONTACT = 2;
	private final static int TYPE_IMAGE = 3;
	private final static int TYPE_VIDEO = 4;
	private final static int TYPE_MUSIC = 5;

	private ArrayList<CustomActionItem> actionItems = new ArrayList<CustomActionItem>(12);
	private Thumbnailer thumbnailer;

	/**
	 * Maps an audio id to its album id; populateItem fills it for music items, and the thumbnail
	 * getter gives up on a song with no entry here.
	 */
	private HashMap<Long, Long> albumIds = new HashMap<Long, Long>(40);
	/**
	 * Placeholder shared by every item without its own icon; code compares against it by identity
	 * so the shared texture is never unloaded per item.
	 */
	private Texture defaultTexture;

	/**
	 * For each queued item, builds a bitmap according to its type, replaces the item's texture and
	 * tells the layer the item changed. recycle stays true unless the bitmap was handed to the app
	 * cache, which must keep it alive.
	 */
	private Thumbnailer.Getter thumbnailerGetter = new Thumbnailer.Getter() {
		public void setTexture (ActionItem actionItem) {
			CustomActionItem item = (CustomActionItem) actionItem;
			Bitmap b = null, bitmap = null;
			boolean recycle = true;

			switch (item.type) {
			case TYPE_INTENT:
				try {
					Drawable d = mPackageManager.getActivityIcon(item.intent);
					b = Bitmap.createBitmap(d.getIntrinsicWidth(),
							d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(b);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					d.draw(canvas);

					float w = b.getWidth();
					float h = b.getHeight();

					// The break leaves the switch, not just the try, so bitmap stays null and the
					// icon falls back to defaultTexture below.
					if (w <= 0 && h <= 0) {
						b.recycle();
						break;
					}

					// A missing dimension takes the other one, giving a square ratio of 1.
					if (w <= 0) {w = h;}
					else if (h <= 0) {h = w;}

					float ratio = w/h;

					// Height is fixed at appHeight and width keeps the aspect ratio; with density
					// 1.5, appHeight is 72, so a 96x64 icon (ratio 1.5) becomes 108x72.
					bitmap = Bitmap.createScaledBitmap(b, (int)(appHeight*ratio), (int)appHeight, true);
					b.recycle();
					
					// Cached by component so getActionItem can later build the texture without the
					// thumbnailer; the cache owns this bitmap, hence recycle is cleared.
					mApp.putBitmapCache(item.intent.getComponent(), bitmap);
					recycle = false;
				} catch (OutOfMemoryError e) {
					Log.e("keeworld", "Ran out of memory while trying to get bitmap for Customizer Pocketin.", e);
				} catch (PackageManager.NameNotFoundException e) {
				}
				break;
			case TYPE_IMAGE:
				if (IMAGE_NEW_THUMBNAILS) {
					b = CompatUtilsCurrent.MediaStore.Images.Thumbnails.getThumbnail(resolver, item.id, android.provider.MediaStore.Images.Thumbnails.MICRO_KIND, null);
				} else {
					b = CompatUtils4.MediaStore.Images.Thumbnails.getThumbnail(resolver, item.id, android.provider.MediaStore.Images.Thumbnails.MICRO_KIND, new String[]{"_data"});
				}
				
				if (b != null) {
					float ratio = (float)b.getWidth()/b.getHeight();
					// Height is 64 scaled by density and width follows the ratio; with density 2,
					// a 640x480 thumbnail becomes about 170x128.
					bitmap = Bitmap.createScaledBitmap(b, (int)(OpenGLContext.density * 64 * ratio), (int)(OpenGLContext.density * 64), true);
					b.recycle();
				}
				break;
			case TYPE_CONTACT:
				Uri curi = contactsUri.buildUpon().appendPath(Long.toString(item.id)).build();
				InputStream is;
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR) {
					is = CompatUtils4.ContactsContract.Contacts.openContactPhotoInputStream(resolver, curi);
				} else {
					is = CompatUtilsCurrent.ContactsContract.Contacts.openContactPhotoInputStream(resolver, curi);
				}
				if (is != null) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.outWidth = (int)(OpenGLContext.density * 64);
					b = BitmapFactory.decodeStream(is, null, opts);

					try {
						is.close();
					} catch (IOException e) {}
				}

				if (b != null) {
					float ratio = (float)b.getWidth()/b.getHeight();
					bitmap = Bitmap.createScaledBitmap(b, (int)(OpenGLContext.density * 64 * ratio), (int)(OpenGLContext.density * 64), true);
					b.recycle();
				}
				break;
			case TYPE_VIDEO:
				// The video thumbnail is used as returned, without rescaling.
				bitmap = CompatUtilsCurrent.MediaStore.Video.Thumbnails.getThumbnail(resolver, item.id, CompatUtilsCurrent.MediaStore.Video.Thumbnails.MICRO_KIND, null);
				break;
			case TYPE_MUSIC:
				// Music without a known album, or whose artwork file is not found, returns before
				// the icon swap, so the current icon stays and no change is reported.
				if (albumIds.containsKey(item.id)) {
					long albumId = albumIds.get(item.id);

					try {
						Uri sArtworkUri = Uri
								.parse("content://media/external/audio/albumart");
						Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);

						BufferedInputStream bis = new BufferedInputStream(resolver.openInputStream(uri));
						b = BitmapFactory.decodeStream(bis);
						bis.close();
					} catch (FileNotFoundException e) {
						return;
					} catch (IOException e) {}

					if (b != null) {
						float ratio = (float)b.getWidth()/b.getHeight();
						bitmap = Bitmap.createScaledBitmap(b, (int)(OpenGLContext.density * 64 * ratio), (int)(OpenGLContext.density * 64), true);
						b.recycle();
					}
				} else {
					return;
				}
				break;
			}

			// Any previous non-default texture is unloaded before being replaced so its GL memory
			// is released.
			Texture t = item.getIcon();
			if (bitmap == null) {
				if (t != defaultTexture) {
					TextureLoader.unload(t);
					item.setIcon(defaultTexture);
				}
			} else {
				if (t != defaultTexture) TextureLoader.unload(t);
				item.setIcon(TextureLoader.load(null, bitmap, recycle, Bitmap.Config.ARGB_8888));
			}

			mPocket.getLayer().notifyActionItemChange(item);
		}
	};

	private Uri contactsUri = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR ?
			CompatUtils4.ContactsContract.Contacts.CONTENT_URI :
			CompatUtilsCurrent.ContactsContract.Contacts.CONTENT_URI;
	/**
	 * Used for contact items on newer SDKs. An item that carries an intent returns true right
	 * away, so no quick-contact card is shown; otherwise the card opens beside the item and the
	 * method returns false.
	 */
	private ActionItem.OnClickListener contactTypeOnClickListener = new ActionItem.OnClickListener() {
		public boolean onActionItemClick (ActionItem actionItem, RectF rect) {
			synchronized (actionItems) {
				for (CustomActionItem item : actionItems) {
					if (item == actionItem) {
						if (item.getIntent() != null) {
							return true;
						}

						Rect rRect = new Rect();
						rect.round(rRect);

						// The layer's y axis is flipped relative to the screen, so top and bottom
						// are mirrored against the layer height. For example, with a height of
						// 800, the caller's rect with top 164 and bottom 100 becomes top 636 and
						// bottom 700.
						rRect.bottom = (int)(mPocket.getLayer().height - rRect.bottom);
						rRect.top = (int)(mPocket.getLayer().height - rRect.top);

						// Flag on the world activity set just before the quick-contact UI is
						// launched.
						mPocket.getLayer().getWorld().waitingForShortResult = true;
						CompatUtilsCurrent.ContactsContract.QuickContact.showQuickContact(
								mApp,
								rRect,
								CompatUtilsCurrent.ContactsContract.Contacts.getLookupUri(mApp.getContentResolver(), Uri.withAppendedPath(contactsUri, Long.toString(item.id))),
								CompatUtilsCurrent.ContactsContract.QuickContact.MODE_MEDIUM, null);
					}
				}
			}
			return false;
		}
	};

	/**
	 * Part of the config file name together with the layer id; it stays 1 in this class.
	 */
	private int id = 1;

	/**
	 * Offered through getDropMimeTypes; onDrop additionally understands the id and title keys that
	 * populateItem writes.
	 */
	private String[] dropMimeTypes = new String[]{
		"vnd.android/intent",
		"vnd.android/contact",
		"image/*",
		"video/*",
		"audio/*"
		};

	/**
	 * These initializers read mApp, so they depend on the superclass constructor having set it,
	 * because Java runs field initializers after super() returns.
	 */
	private PackageManager mPackageManager = mApp.getPackageManager();
	private android.content.ContentResolver resolver = mApp.getContentResolver();
	private float itemHeight = 64*OpenGLContext.density;
	private float appHeight = 48*OpenGLContext.density;

	public CustomizerPocketin (Pocket pocket, float x, float y) {
		super (pocket, x, y);
	}

	public void onPause () {
		if (thumbnailer != null) thumbnailer.pause();
	}

	public void onResume () {
		if (thumbnailer != null) thumbnailer.unpause();
	}

	/**
	 * Returns null when pos is past the end. Intent items whose icon and label are both in the app
	 * cache get their texture here; everything else is queued, so the thumbnailer must exist,
	 * meaning the ribbon is shown.
	 */
	public ActionItem getActionItem (int pos) {
		CustomActionItem item = null;
		synchronized (actionItems) {
			if (pos < actionItems.size()) {
				item = actionItems.get(pos);
				switch (item.type) {
				case TYPE_INTENT:
					ComponentName comp = item.intent.getComponent();

					Bitmap b = mApp.getBitmapCache(comp);
					String s = mApp.getTextCache(comp);
					if (b == null || s == null) {
						thumbnailer.add (item);
					} else {
						item.title = s;
						Texture t = item.icon;
						// Passing null makes the loader allocate a new texture instead of
						// overwriting the shared placeholder.
						if (t == defaultTexture) t = null;

						// recycle is false because the bitmap belongs to the app cache.
						item.setIcon(TextureLoader.load(t, b, false, Bitmap.Config.ARGB_8888));
					}
					break;
				case TYPE_VIDEO:
					if (VIDEO_THUMBNAILS) {
						thumbnailer.add (item);
					}
					break;
				default:
					thumbnailer.add (item);
					break;
				}
			}
		}
		return item;
	}

	public String getName () {return "Customizer";}

	/**
	 * Rebuilds the pocket and default textures after the GL context is recreated, passing the old
	 * handles so they are reused; unlike onLoad it leaves the item list alone.
	 */
	public void onReloadGL () {
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_customizer", R.drawable.pocketin_customizer), Bitmap.Config.ARGB_8888);
		Drawable d = mPackageManager.getDefaultActivityIcon();
		try {
			Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(),
					d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			d.draw(canvas);

			defaultTexture = TextureLoader.load(defaultTexture, b, true, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			Log.e("keeworld", "Ran out of memory while trying to get default bitmap for Customizer Pocketin.", e);
		}
	}

	public boolean onLoad () {
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_customizer", R.drawable.pocketin_customizer), Bitmap.Config.ARGB_8888);
		Drawable d = mPackageManager.getDefaultActivityIcon();
		try {
			Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(),
					d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			d.draw(canvas);

			defaultTexture = TextureLoader.load(defaultTexture, b, true, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			Log.e("keeworld", "Ran out of memory while trying to get default bitmap for Customizer Pocketin.", e);
		}

		readConfig();

		return true;
	}

	public void onReconfigure () {
		readConfig();
	}

	/**
	 * Writes every item while holding the list lock. Errors are swallowed, so a failed write can
	 * leave a truncated file that readConfig will read only up to the break.
	 */
	private void saveConfig () {
		long gid = mPocket.getLayer().getLayer().getId();
		WorldActivity world = mPocket.getLayer().getWorld();

		if (world != null) {
			DataOutputStream out = null;

			synchronized (actionItems) {
				try {
					// Record layout per item: id, albumId, type, title (empty string for null),
					// byte count, then the marshalled Intent bytes. readConfig must read the
					// fields in exactly this order.
					out = new DataOutputStream(world.openFileOutput("CustomizerPocketin"+gid+"_"+id, Context.MODE_PRIVATE));

					Parcel p;
					for (CustomActionItem item : actionItems) {
						out.writeLong(item.id);
						out.writeLong(item.albumId);
						out.writeInt(item.type);
						// A null title is stored as the empty string, and readConfig maps it back
						// to null, so a genuinely empty title also comes back as null.
						out.writeUTF(item.title==null ? "" : item.title);

						if (item.intent != null) {
							p = Parcel.obtain();
							item.intent.writeToParcel(p, 0);

							byte[] parcelled = p.marshall();
							out.writeInt(parcelled.length);
							out.write(parcelled);
							p.recycle();
						} else {
							out.writeInt(0);
						}
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} finally {
					try {
						out.close();
					} catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Unloads current icons, clears the list and reads records until the stream ends; the
	 * resulting EOFException is an IOException, so it ends the loop and keeps every item read so
	 * far.
	 */
	private void readConfig () {
		long gid = mPocket.getLayer().getLayer().getId();
		WorldActivity world = mPocket.getLayer().getWorld();

		if (world != null) {
			DataInputStream in = null;

			synchronized (actionItems) {
				for (CustomActionItem item : actionItems) {
					if (item.icon != defaultTexture) TextureLoader.unload(item.icon);
				}
				actionItems.clear();

				try {
					in = new DataInputStream(world.openFileInput("CustomizerPocketin"+gid+"_"+id));

					while (true) {
						// This local id shadows the field used in the file name.
						long id = in.readLong();
						long albumId = in.readLong();
						int type = in.readInt();
						String title = in.readUTF();
						if (title.equals("")) title=null;
						int size = in.readInt();
						Intent intent = null;
						if (size > 0) {
							Parcel p = Parcel.obtain();
							byte[] d = new byte[size];
							in.read(d, 0, size);
							p.unmarshall(d, 0, size);
							// unmarshall leaves the read position at the end, so it must be
							// rewound before the Intent is read back.
							p.setDataPosition(0);
							intent = Intent.CREATOR.createFromParcel(p);
							p.recycle();
						}

						CustomActionItem item = new CustomActionItem(id, albumId, type, title, defaultTexture, intent);
						item.dragAction = ActionItem.DRAG_ACTION_MOVE;
						item.isDraggable = true;
						populateItem(item);
						actionItems.add(item);
					}
				} catch (FileNotFoundException e) {
					// No saved configuration yet: start with the phone and browser shortcuts
					Intent phoneIntent = new Intent("android.intent.action.CALL_BUTTON");
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse("http://www.google.com/"));

					// The phone shortcut is only added when some activity handles the call-button
					// action, while the browser shortcut is always added. Neither is written to
					// disk until the next saveConfig.
					ResolveInfo resolveInfo = mPackageManager.resolveActivity(phoneIntent, 0);
					if (resolveInfo != null) {
						String phoneName = resolveInfo.loadLabel(mPackageManager).toString();
						CustomActionItem item;
						item = new CustomActionItem(0, -1, TYPE_INTENT, phoneName, defaultTexture, phoneIntent);
						item.isDraggable = true;
						item.dragAction = ActionItem.DRAG_ACTION_MOVE;
						item.data.put("vnd.android/intent", item.intent);
						actionItems.add(item);
					}

					CustomActionItem item = new CustomActionItem(0, -1, TYPE_INTENT, mApp.getText(R.string.browser).toString(), defaultTexture, browserIntent);
					item.isDraggable = true;
					item.dragAction = ActionItem.DRAG_ACTION_MOVE;
					item.data.put("vnd.android/intent", item.intent);
					actionItems.add(item);
				} catch (IOException e) {
				} finally {
					try {
						in.close();
					} catch (Exception e) {}
				}
			}
		}
	}

	public String[] getDropMimeTypes () {return dropMimeTypes;}

	/**
	 * The item is dropped from the thumbnail queue first so no pending request can reload an icon
	 * after it has been unloaded.
	 */
	public void removeActionItem (ActionItem actionItem) {
		if (thumbnailer != null) thumbnailer.remove (actionItem);

		synchronized (actionItems) {
			actionItems.remove(actionItem);
			if (actionItem.icon != defaultTexture) TextureLoader.unload(actionItem.icon);

			getPocket().getLayer().notifyActionItemReload(this);
		}

		saveConfig();
	}

	/**
	 * Fills the item's drag payload with the same keys onDrop parses, so an item dragged elsewhere
	 * carries its type, id and title.
	 */
	private void populateItem (CustomActionItem item) {
		switch (item.type) {
		case TYPE_INTENT:
			item.data.put("vnd.android/intent", item.intent);
			break;
		case TYPE_IMAGE:
			item.data.put("vnd.android/intent", item.intent);
			item.data.put("image/id", item.id);
			break;
		case TYPE_CONTACT:
			item.data.put("vnd.android/contact", item.id);
			item.data.put("text/plain", item.title);
			// On newer SDKs a tap goes through contactTypeOnClickListener instead of an intent.
			if (CONTACTS_NEW) {
				item.setOnClickListener(contactTypeOnClickListener);
			} else {
				item.data.put("vnd.android/intent", item.intent);
			}
			break;
		case TYPE_VIDEO:
			item.data.put("vnd.android/intent", item.intent);
			item.data.put("text/plain", item.title);
			item.data.put("video/id", item.id);
			break;
		case TYPE_MUSIC:
			item.data.put("vnd.android/intent", item.intent);
			item.data.put("text/plain", item.title);
			item.data.put("audio/id", item.id);
			item.data.put("audio/album.id", item.albumId);
			albumIds.put(item.id, item.albumId);
			break;
		}
	}

	/**
	 * Scans the parallel type and data arrays; a later key overwrites an earlier one, and the type
	 * defaults to an intent shortcut. For example, ["audio/id", "audio/album.id", "text/plain"]
	 * yields a music item with both ids and a title.
	 */
	public void onDrop (int pos, int type, Object[] data, String[] dataType) {		
		Intent intent = null;
		String title = null;
		int itemType = TYPE_INTENT;
		long id = -1;
		long albumId = -1;

		int l = dataType.length;
		for (int i=0;i<l;i++) {
			if (dataType[i].equals("vnd.android/intent")) {
				intent = (Intent)data[i];
			} else if (dataType[i].equals("vnd.android/contact")) {
				itemType = TYPE_CONTACT;
				id = (Long)data[i];
			} else if (dataType[i].equals("text/plain")) {
				title = (String)data[i];
			} else if (Utils.mimeTypeMatches("image/id", dataType[i])) {
				itemType = TYPE_IMAGE;
				id = (Long)data[i];
			} else if (Utils.mimeTypeMatches("video/id", dataType[i])) {
				itemType = TYPE_VIDEO;
				id = (Long)data[i];
			} else if (Utils.mimeTypeMatches("audio/id", dataType[i])) {
				itemType = TYPE_MUSIC;
				id = (Long)data[i];
			} else if (Utils.mimeTypeMatches("audio/album.id", dataType[i])) {
				albumId = (Long)data[i];
			} else if (dataType[i].equals("number/id")) {
				id = (Long)data[i];
			}
		}

		// Without a dropped title, non-image items take the label of the activity the intent
		// resolves to, if any.
		if (itemType != TYPE_IMAGE && title == null && intent != null) {
			ResolveInfo resolveInfo = mPackageManager.resolveActivity(intent, 0);

			if (resolveInfo != null) {
				title = resolveInfo.loadLabel(mPackageManager).toString();
			}
		}

		CustomActionItem item = new CustomActionItem(id, albumId, itemType, title, defaultTexture, intent);
		item.isDraggable = true;
		item.dragAction = ActionItem.DRAG_ACTION_MOVE;
		populateItem (item);

		synchronized (actionItems) {
			int size = actionItems.size();
			// An out-of-range position appends; with 3 items, pos 7 or -1 becomes 3.
			if (pos > size || pos < 0) pos = size;
			actionItems.add(pos, item);
		}

		saveConfig();
	}

	public int getActionItemHeight () {
		return (int)itemHeight;
	}

	/**
	 * Stops thumbnailing before unloading so the getter cannot install new textures afterwards.
	 */
	public void onUnload () {
		if (thumbnailer != null) {
			thumbnailer.destroy();
			thumbnailer = null;
		}

		synchronized (actionItems) {
			for (CustomActionItem item : actionItems) {
				if (item.icon != defaultTexture) TextureLoader.unload(item.icon);
			}
		}

		TextureLoader.unload(mTexture);
	}

	/**
	 * Each showing creates a fresh thumbnailer, which getActionItem and onActionItemHide rely on.
	 */
	public boolean onRibbonShow () {
		thumbnailer = new Thumbnailer (thumbnailerGetter);

		return true;
	}

	/**
	 * Releases per-item textures while hidden; getActionItem queues them again when the items are
	 * next requested.
	 */
	public void onRibbonHide () {
		thumbnailer.destroy();
		thumbnailer = null;

		synchronized (actionItems) {
			for (CustomActionItem item : actionItems) {
				if (item.icon != defaultTexture) {
					TextureLoader.unload(item.icon);
					item.setIcon(defaultTexture);
				}
			}
		}
	}

	/**
	 * Cancels any pending thumbnail and reverts the icon; it expects the thumbnailer to exist.
	 */
	public void onActionItemHide (ActionItem item) {
		thumbnailer.remove(item);

		Texture t = item.getIcon();
		if (t != defaultTexture) {
			TextureLoader.unload(t);
			item.setIcon(defaultTexture);
		}
	}

	public String getItemName() {return "pocket_tl.pocketin_customizer";}
}
