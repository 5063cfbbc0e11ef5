package com.draritix.keeworld.pocket;

import android.content.Intent;

import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.KeeworldApplication;
import com.draritix.keeworld.ThemeManager;
import com.draritix.opengl.OpenGLContext;
import com.draritix.opengl.Texture;

/**
 * Base class for the items shown inside a pocket
 */
public abstract class Pocketin implements PocketItem {
	//the pocket containing this pocketin
    protected Pocket mPocket;
    
    //the icon of the pocketin
    protected Texture mTexture;
    
    //the application
    protected KeeworldApplication mApp;
    
    //the theme manager
    protected ThemeManager mThemeManager;
    //the state of the pocketin
    protected boolean mLocked;
    protected boolean mActive;
    //the coordinated of the pocketin
    protected float mXPoint, mYPoint;
    
    protected boolean sortedItems = false;
    
    //reference to this instance
    protected Pocketin self;
    
    public Pocketin(Pocket pocket, float x, float y) {
    	mPocket = pocket;
        mApp = pocket.getLayer().getApplication();
        mThemeManager = mApp.getThemeManager();
        
        mLocked = false;
        mActive = false;
        mXPoint = x;
        mYPoint = y;
        self = this;
    }
    
    /**
     * Returns the name of this pocketin ("Applications",Folders", etc.)
     * The item might not be static so the name has to be a method and not a field.
     * @return String : the name of the pocketin
     */
    public abstract String getName();
    
    /**
     * Loads any pocketin related data
     * @return boolean : whether the pocketin was loaded
     */
    public abstract boolean onLoad();
    
    public void onReconfigure() {}

    
	/**
	 * Called when the pocketin is removed from its pocket
	 */
    public void onUnload() {}
    
    public void onUninstall() {}
    
    public void onShow() {}
    public void onHide() {}
    
    public boolean isRibbonLoading() { return false; }
    public int getItemsSizeLite() {
    	return getActionItemCount();
    }
    public <T>T getItemDataLite(int position,T dataObject) {
    	return null;
    }
    public boolean areActionItemsSorted() {
    	return sortedItems;
    }
    
    public boolean hasRibbon() { return true; }
    public boolean onRibbonShow() { return false; }
    public void onRibbonHide() {}
    public boolean isRibbonRevolving() { return false; }
    public int getActionItemCount() { return 0; }
    public int getActionItemsSize() {
    	int size;
    	// Counts action items by probing positions from 0 until the first null, so a null in the
    	// middle cuts the count short.
    	for(size = 0;getActionItem(size) != null;size++);
    	return size;
    }
    public void onResume() {}
    public void onPause() {}
    public void onReloadGL() {}
    public int getNumOfNotifications() { return 0; }
    /**
     * Setters and getters
     */
    public void setIcon(Texture texture) { mTexture = texture; }
    public Texture getIcon() { return mTexture; }
    public void setPocket(Pocket pocket) { mPocket = pocket; }
    public Pocket getPocket() { return mPocket; }

    public void setLocked(boolean locked) { mLocked = locked; }
    public boolean isLocked() { return mLocked; }
    
    public void removeActionItem(int position) {}
    public void removeActionItem(ActionItem ai) {}
    
    public void onDrop(int position, int action, Object[] data, String[] mimeTypes) {}
    public String[] getDropMimeTypes() { return null; }
    public void dropActionItem(int position, Intent intent) {}
    
    public ActionItem getActionItem(int position) { return null; }
    public boolean hasActionItem(int position) { return getActionItem(position) != null; }
    public void onActionItemHide(ActionItem item) {}
    public int getActionItemHeight() { return (int)(OpenGLContext.density*48); }
    
    public Pocketin[] getPocketins() { return null; }
    
    /**
     * The base class has no children yet reports success, which ends the nested search in Pocket
     * after the first node visited.
     */
    public boolean removePocketin(Pocketin pocketin) { return true; }
    private boolean tmpActive;
    /**
     * The requested state is held in tmpActive and applied only when updatePocketItem runs, after
     * any tween.
     */
    public void setActive(boolean active) {
    	this.tmpActive = active;
    	showTween(this.tmpActive);
    }
    public void setActiveLite(boolean active) {
    	this.mActive = active;
    }
    public boolean isActive() {
    	return this.mActive;
    }
    public void setPosition(float x, float y) {
    	mXPoint = x;
    	mYPoint = y;
    }
    public float getX() {
    	return this.mXPoint;
    }
    public float getY() {
    	return this.mYPoint;
    }
    
    @Override
	public String getItemName() {
		return null;
	}
    
    @Override
    public void updatePocketItem() {
    	mActive = tmpActive;
    	mPocket.getLayer().setActivePocketin(tmpActive?this:null);
    }
    
    /**
     * The base class has no animation and applies the state at once.
     */
    protected void showTween(final boolean openState) {
    	updatePocketItem();
    }
    
    @Override
	public PocketItem getItemTop(Direction dir) { return null; }
}
