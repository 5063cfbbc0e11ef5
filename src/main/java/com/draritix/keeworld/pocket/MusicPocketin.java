/*
 * Lists the device's music tracks as action items in a pocket ribbon and loads album art for them
 * in the background. Showing the ribbon creates a Thumbnailer and starts an async media store
 * query. When the query completes, the cursor is stored under cursorLock and getActionItem is
 * called for every row, which builds one item per track and caches it by track id. The cached
 * items are then sorted into orderedItems, which later lookups read instead of the cursor. Items
 * whose album has no cached texture show the loading texture and are queued with the thumbnailer,
 * whose getter decodes, scales and shares one texture per album.
 */
package com.draritix.keeworld.pocket;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.ActionItem;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MusicPocketin extends Pocketin{
    private Cursor cursor;
    private int idColumn;
    private int titleColumn;
    private QueryHandler mQueryHandler;
    private int albumColumn;
    private Thumbnailer thumbnailer;
    private Texture defaultTexture;
    private ActionItem demoItem;
    private ArrayList<ActionItem> orderedItems = null;
    private boolean initialized = false;
    /**
     * Built items keyed by media store track id; its monitor also guards albumIds, albumTextures
     * and orderedItems in several methods.
     */
    private HashMap<Long, ActionItem> actionItems = new HashMap<Long, ActionItem>(40);
    /**
     * Track id to album id, filled only for items queued with the thumbnailer, so the getter can
     * find which artwork to load.
     */
    private HashMap<Long, Long> albumIds = new HashMap<Long, Long>(40);
    /**
     * One texture per album id, shared by every track of that album, so each album's artwork is
     * decoded once until the caches are cleared.
     */
    private HashMap<Long, Texture> albumTextures = new HashMap<Long, Texture>(16);
    /**
     * Called by the thumbnailer for a queued item. It recovers the track id by scanning
     * actionItems for the same instance; if none matches, id stays null,
     * albumIds.containsKey(null) is false, and nothing changes.
     */
    private Thumbnailer.Getter thumbnailerGetter = new Thumbnailer.Getter() {
        @Override
        public void setTexture(ActionItem ai) {
        	Long id = null;
        	synchronized(actionItems){
        		for(Map.Entry<Long, ActionItem> e : actionItems.entrySet()){
        			if(ai == e.getValue()){
        				id = e.getKey();
        				break;
        			}
        		}
        	}
        		
            if (albumIds.containsKey(id)) {
                long albumId = albumIds.get(id);
                if (albumTextures.containsKey(albumId)) {
                	// An earlier icon is unloaded before replacement, but never the shared loading
                	// texture, which other items still use.
                	if(ai.getIcon() != defaultTexture)
                		TextureLoader.unload(ai.getIcon());
                    ai.setIcon(albumTextures.get(albumId));
                } else {
                    Bitmap artwork = null;
                    try {
                        Uri sArtworkUri = android.net.Uri.parse("content://media/external/audio/albumart");
                        Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
                        BufferedInputStream bis = new BufferedInputStream(contentResolver.openInputStream(uri));
                        artwork = BitmapFactory.decodeStream(bis);
                        bis.close();
                    } catch(FileNotFoundException e){
                    	return;
                    } catch (IOException e) {
                    }
                    if (artwork != null) {
                    	if(ai.getIcon() != defaultTexture)
                    		TextureLoader.unload(ai.getIcon());
                    	
                    	// Scales to 64 dp high and keeps the aspect ratio, e.g. a 600x300 image at
                    	// density 2 becomes 256x128 pixels.
                    	float ratio = (float) artwork.getWidth() / artwork.getHeight();
                        Bitmap scaled = Bitmap.createScaledBitmap(artwork, (int)((64.0F*OpenGLContext.density)*ratio), (int)(64.0F*OpenGLContext.density), true);
                        artwork.recycle();
                        Texture texture = TextureLoader.load(null, scaled, true);
                        ai.setIcon(texture);
                        albumTextures.put(albumId, texture);
                        // Tells the layer the icon changed so the new artwork is drawn.
                        mPocket.getLayer().notifyActionItemChange(ai);
                    }
                }
            }
        }
    };
    private ContentResolver contentResolver;
    private boolean isHidden = false;
    private boolean isRibbonLoading;
    /**
     * Guards swapping, closing and reading of cursor between the lifecycle callbacks, the query
     * callback and getActionItem.
     */
    private Object[] cursorLock = new Object[]{};


    public MusicPocketin(Pocket pocket, float x, float y, Context context) {
        super(pocket, x, y);
        contentResolver = context.getContentResolver();
        mQueryHandler = new QueryHandler(contentResolver, this);
        sortedItems = true;
    }

    @Override
    public int getItemsSizeLite(){
    	// Stays 0 until the first query result has been installed and processed.
    	if(!initialized || cursor == null || cursor.isClosed() )
    		return 0;
    	else
    		return cursor.getCount();
    } 
    
    @SuppressWarnings("unchecked")
	@Override
    public <T extends Object> T getItemDataLite(int position, T type){
    	T rt = null;
    	if(initialized && cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)){
	    	if(type instanceof String){
	    		rt = (T) cursor.getString(position);
	    	}
    	}
    	return rt;
    }

    @Override
    public int getActionItemCount() {
        // Once loading finishes, the sorted list defines the count; before that, the live cursor's
        // row count is used.
        if (orderedItems != null) {
            return orderedItems.size();
        } else if (cursor == null || cursor.isClosed()) {
            return 0;
        } else {
            return cursor.getCount();
        }
    }

    @Override
    public void onPause() {
        if (thumbnailer != null)
            thumbnailer.pause();
        // Only the cursor is closed; orderedItems survives, so items stay available from the list
        // while paused.
        synchronized(cursorLock){
	        if (cursor != null && !cursor.isClosed()) {
	        	cursor.close();
	        }
        }
    }

    @Override
    public void onResume() {
        if (thumbnailer != null)
            thumbnailer.unpause();
        // Queries music rows only, newest first, unless the ribbon is hidden; token 1 is the only
        // token onQueryComplete handles. An IllegalArgumentException is ignored and the current
        // items are kept.
        if(!isHidden) {
	        try { 
	        	mQueryHandler.startQuery(1, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
	                    BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID
	            }, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
    		} catch (IllegalArgumentException e) {
    		}
        }
    }

    @Override
    public ActionItem getActionItem(int position) {
        ActionItem ai = null;
        long id = -1;
        String title = null;
        long albumId = -1;
        // mode 2 is the demo mode
        if(mApp.getMode() == 2){
        	// In demo mode only the first 30 tracks are listed; position 30 is a summary item
        	// whose title counts the rest, e.g. 45 tracks give 15.
        	if(position > 30)
        		return null;
        	if(position == 30){
        		synchronized (cursorLock) {
        			if (cursor == null || cursor.isClosed()) {
        	            return null;
        	        } else {
        	            demoItem.setTitle(TextUtils.expandTemplate(mApp.getText(R.string.demo_images_item_title), Integer.toString(cursor.getCount()-30)).toString());
        	            return demoItem;
        	        }
        		}
        	}
        }
        // After loading, items come only from the sorted list; a position past its end leaves ai
        // null through the caught exception.
        if (orderedItems != null) {
        	try{
        		ai = orderedItems.get(position);
        	} catch (Exception e) {
        		//Silent, don't worry, no icon for position
        	}
        } else {
        	synchronized (cursorLock) {
        		if (cursor == null || cursor.isClosed()) {
                    return null;
                }
                if (cursor.moveToPosition(position)) {
                    id = cursor.getLong(idColumn);
                    // Title and album columns may be absent (index -1); the id column was required
                    // through getColumnIndexOrThrow.
                    if (titleColumn > -1)
                        title = cursor.getString(titleColumn);
                    if (albumColumn > -1)
                        albumId = cursor.getLong(albumColumn);
                }else{
                	return null;
                }
			}
            synchronized(actionItems){
	            // A cached item's icon is refreshed only when its texture is not loaded, using the
	            // album texture if cached or else queuing the album for loading.
	            if (actionItems.containsKey(id)) {
	                ai = actionItems.get(id);
	                if(!ai.getIcon().isLoaded()){
	                    if (albumId > -1) {
	                        if (albumTextures.containsKey(albumId)) {
	                            ai.setIcon(albumTextures.get(albumId));
	                        } else {
	                            ai.setIcon(defaultTexture);
	                            albumIds.put(id, albumId);
	                            thumbnailer.add(ai);
	                        }
	                    } else {
	                        ai.setIcon(defaultTexture);
	                    }
	                }
	            } else {
	            	// In demo mode a track opens a demo message instead of an intent.
	            	if(mApp.getMode() == 2){
	            		ai = new ActionItem(title, defaultTexture, null);
	            		ai.setOnClickListener(new ActionItem.OnClickListener() {
							@Override
							public boolean onActionItemClick(ActionItem ai, RectF iconScreenPosition) {
								mApp.getWorld().showDemoMessage(R.string.demo_music);
								return false;
							}
						});
	            	}else{
	            		// Opens the track's content URI, e.g. id 7 becomes the external audio URI
	            		// with /7 appended.
	            		Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build());
	            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                ai = new ActionItem(title, defaultTexture, intent);
	            	}
	            	// The data entries let a copy-drag carry the track's intent, ids and title.
	            	ai.isDraggable   = true;
            		ai.dragAction = ActionItem.DRAG_ACTION_COPY;
	            	ai.data .put("vnd.android/intent", ai.intent);
	            	ai.data .put("audio/id", id);
	            	ai.data .put("audio/album.id", albumId);
	            	ai.data .put("text/plain", ai.title);
	                actionItems.put(id, ai);
	                // An albumId of -1 means no album column was present, so the item keeps the
	                // loading texture and no artwork is queued.
	                if (albumId > -1) {
	                    if (albumTextures.containsKey(albumId)) {
	                        ai.setIcon(albumTextures.get(albumId));
	                    } else {
	                        albumIds.put(id, albumId);
	                        thumbnailer.add(ai);
	                    }
	                } 
	            }
           }
        }
        return ai;
    }

    @Override
    public void onActionItemHide(ActionItem actionItem) {
        // Takes the item out of the thumbnailer so it no longer gets artwork loaded for it.
        thumbnailer.remove(actionItem);
    }

    @Override
    public int getActionItemHeight() {
        // 64 dp in pixels, the same height that album artwork is scaled to.
        return (int) (64.0F*OpenGLContext.density);
    }

    @Override
    public String getName() {
        return "Music";
    }

    @Override
    public boolean onLoad() {
        // Loads the pocket icon and the shared loading texture from the theme; in demo mode it
        // also builds the summary item that getActionItem returns at position 30.
        mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_music", R.drawable.pocketin_music));
        defaultTexture = TextureLoader.load(defaultTexture, mThemeManager.getDrawable("pocketin_music_loading", R.drawable.pocketin_music_loading));
        if(mApp.getMode() == 2){
            demoItem = new ActionItem(mApp.getText(R.string.demo_images_item_title).toString(), defaultTexture, null);
            demoItem.setOnClickListener(new ActionItem.OnClickListener() {
				@Override
				public boolean onActionItemClick(ActionItem ai, RectF iconScreenPosition) {
					mApp.getWorld().showDemoMessage(R.string.demo_music);
					return false;
				}
			});
        }
        return true;
    }

    @Override
    public boolean isRibbonLoading() {
        return isRibbonLoading;
    }
    
    @Override
    public void onRibbonHide() {
        synchronized (cursorLock) {
        	// isHidden is set under cursorLock so a query that completes later closes its cursor
        	// instead of installing it.
        	isHidden = true;
        	if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
		}
    	thumbnailer.destroy();
        // onRibbonShow creates a fresh thumbnailer before the next load.
        thumbnailer = null;
    	// Textures are unloaded and caches cleared on a separate thread under the actionItems
    	// monitor; a null orderedItems makes the next onRibbonShow query again.
    	new Thread(new Runnable() {
            public void run() {
            	synchronized(actionItems){
	                for (Texture t : albumTextures.values()){
	                    TextureLoader.unload(t);
	                }
	                actionItems.clear();
	                albumIds.clear();
	                albumTextures.clear();
	                orderedItems = null;
            	}
            }
        }).start();
    }
    
    @Override
    public boolean onRibbonShow() {
    	isHidden = false;
        // Loading starts only when no sorted list exists; otherwise the earlier items are shown as
        // they are.
        if (orderedItems == null) {
            isRibbonLoading = true;
            thumbnailer = new Thumbnailer(thumbnailerGetter);
            try { 
            	mQueryHandler.startQuery(1, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
            			BaseColumns._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID
            	}, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
            } catch (IllegalArgumentException e) {
			}
            // Starts the new thumbnailer thread once; isAlive guards against a second start.
            synchronized(thumbnailer){
            	if (!thumbnailer.isAlive())
            		thumbnailer.start(); 
			}
           }
        return true;
    }

    @Override
    public void onUnload() {
        // Closes the cursor, stops artwork loading and unloads both base textures; the item cache
        // and sorted list are emptied so a later load rebuilds them.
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
        synchronized(actionItems){
        	actionItems.clear();
    	}
        orderedItems = null;
    }

    @Override
    public void onReloadGL() {
    	// Reloads the base textures into their existing objects and clears the album caches, so
    	// artwork is decoded again when items next ask for it.
    	mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_music", R.drawable.pocketin_music));
        defaultTexture = TextureLoader.load(defaultTexture, mThemeManager.getDrawable("pocketin_music_loading", R.drawable.pocketin_music_loading));
        synchronized(actionItems){
	    	albumTextures.clear();
	    	albumIds.clear();
    	}
    }
    
    @Override
    public String getItemName(){
    	return "pocket_tr.pocketin_music";
    }


    /**
     * Receives results of the media store query off the UI thread and installs them into the given
     * pocketin.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        private MusicPocketin pocketin;

       
        public QueryHandler(ContentResolver cr, MusicPocketin pocketin) {
            super(cr);
            this.pocketin = pocketin;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cur) {
            // A null cursor means the query failed, and the pocketin removes itself from its
            // pocket.
            if (cur == null) {
               getPocket().removePocketin(self);
            } else if (token == 1) {
                if (isActive()) {
                	synchronized (cursorLock) {
		            	if(isHidden) {
		            		cur.close();
		            		return;
		            	} else{
		            		// The previous cursor is closed before the new one replaces it, so
		            		// only one stays open.
		            		if (pocketin.cursor != null && !pocketin.cursor.isClosed()) {
			                	pocketin.cursor.close();
							}
		                    pocketin.cursor = cur;
		                    pocketin.idColumn = cur.getColumnIndexOrThrow(BaseColumns._ID);
		                    pocketin.titleColumn = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
		                    pocketin.albumColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID); 
		            	}
				}
                    // While orderedItems is null, each call goes through the cursor path and
                    // caches one item per track; the sorted list is then built from that cache
                    // using ActionItem's own ordering.
                    int count = cur.getCount();
                    for (int i = 0; i < count; i++) {
                        getActionItem(i);
                    }
                    ArrayList<ActionItem> sorted = new ArrayList<ActionItem>(actionItems.values());
                    Collections.sort(sorted);
                    orderedItems = sorted;
                    // initialized enables the Lite accessors, and clearing isRibbonLoading plus
                    // the reload notice let the layer show the finished list.
                    initialized = true;
                    pocketin.isRibbonLoading = false;
                    getPocket().getLayer().notifyActionItemReload(pocketin);
                } else {
                    // Not shown, e.g. the query that onResume starts before the ribbon opens: the
                    // result is dropped and closed, and onRibbonShow queries again.
                    cur.close();
                }
            }
        }
    }

}
