/*
 * Models one pocket of the pocket layer. It holds its direct pocketins, places them on coordinates
 * computed by the layer, and registers touch and drag areas for them on the layer's input grid and
 * drag controller. updatePocket switches the pocket between open and closed. Opening calls onShow
 * on each pocketin and re-registers input. Closing removes every registered area, hides the
 * pocketins recursively and clears the layer's active pocketins. Layout reads both name and
 * location, so both are set before pocketins are repositioned.
 */
package com.draritix.keeworld.pocket;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.draritix.input.DragController;
import com.draritix.input.InputGrid;
import com.draritix.keeworld.KeeworldApplication;
import com.draritix.keeworld.ThemeManager;
import com.draritix.keeworld.TweenHandler;
import com.draritix.keeworld.layers.Layer;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.layers.TweenLayerType;
import com.draritix.opengl.Texture;

import java.util.ArrayList;

/**
 * 
 * Pocket object, main object of the COLLECTOR pocket system
 */
public class Pocket implements InputGrid.InputHandler, PocketItem {

	/**
	 * Values for location. getItemName maps each one to a theme item name, and the layout switch
	 * picks a texture and a factor for each. Any other value leaves the layout points null.
	 */
	public static final int LOCATION_TOPLEFT  = 1;
	public static final int LOCATION_TOPRIGHT = 2;
	public static final int LOCATION_BOTTOMLEFT = 3; 
	//Pocket locations	
	private int location;
    
    private Texture defaultTexture;
    private Texture activeTexture;
    private Texture notificationTexture; //if a notification message needs to be shown
    private String name;
    
    //controlling layer (PocketLayerType) of this pocket
    private PocketLayerType layer;
    
    /**
     * Holds direct children only; nested pocketins are reached through Pocketin.getPocketins, as
     * removePocketin does.
     */
    private ArrayList<Pocketin> pocketins; //pocketins contained in this pocket
    
    //input handlers and draglisteners
    private ArrayList<PocketinInputHandler> handlers = new ArrayList<PocketinInputHandler>(); //handlers that control the user input for this pocket
    /**
     * Kept parallel to handlers: index i in both lists belongs to the same pocketin. Every add or
     * remove touches both lists at the same index.
     */
    private ArrayList<PocketLayerType.PocketinOnDragListener> pocketinOnDragListeners = new ArrayList<PocketLayerType.PocketinOnDragListener>(); //drag listeners for this pocket
    
    //state bools
    private boolean inputEnabled = false;
    /**
     * True while the pocket is open. Layout changes refresh input only while it is set.
     */
    private boolean isActive;
    
    private ThemeManager themeManager;
    
    /**
     * Runs when a theme animation ends, so the open/close toggle happens after the tween and a new
     * frame is then requested.
     */
    private TweenHandler.OnAfterAnimListener mOnAfterAnimListener = new TweenHandler.OnAfterAnimListener() {
		@Override
		public void onAfterAnimation() {
			updatePocket();
			layer.getWorld().requestRender();
		}
	};
	
    /**
     * The theme manager is read from the layer's application once here, so the layer passed in
     * must already have an application.
     */
    public Pocket(PocketLayerType layer) {
    	pocketins = new ArrayList<Pocketin>();
		isActive = false;
		this.layer = layer;
		
		themeManager = layer.getApplication().getThemeManager();
    }
    
    /**
     * Add a pocketin to the pocket
     * @param pocketin : the pocketin to be added
     * @return boolean : the success of the add operation
     */
    public boolean addPocketin(Pocketin pocketin) {
    	// A pocketin whose onLoad returns false is not added, and the caller sees false.
    	boolean ok = pocketin.onLoad();
    	if(ok)
    		pocketins.add(pocketin);
    	return ok;
    }
    
    /**
     * Add a pocketin to the pocket
     * @param pocketin : the pocketin to be added
     * @param reconfigure : reposition all pocketins to match the new collection
     * @return boolean : the success of the add operation
     */
    public boolean addPocketin(Pocketin pocketin, boolean reconfigure) {
    	boolean ok = pocketin.onLoad();
    	if(ok) {
    		pocketins.add(pocketin);
    		
    		if (reconfigure) {
		    	//Reposition the pocketins
				PointF pocketOffset = layer.getPocketOffset(this);
				// Uses the pocket's fixed capacity from PocketContent, not the number of pocketins
				// held, so every slot gets a point.
				int size = PocketContent.getPocketSize(name);
				float[][] points = null;
				switch(this.getLocation()){
				case Pocket.LOCATION_TOPLEFT: 
					// The centre x is the pocket offset plus half the texture width. The fourth
					// argument adds half the texture size to the pocketin size, and the last
					// factor differs for each corner.
					points = layer.getPocketinCoords( size, 
													  pocketOffset.x+layer.defaultTextureTL.getWidth()*0.50f, 
									   				  pocketOffset.y,
									   				  layer.defaultTextureTL.getHeight()*0.5f+(float)PocketLayerType.POCKETIN_SIZE, 
									   				  0.85);
					
					break;
				case Pocket.LOCATION_TOPRIGHT: 
					points = layer.getPocketinCoords( size, 
													  pocketOffset.x+layer.defaultTextureTR.getWidth()*0.50f,
									   				  pocketOffset.y,
									   				  layer.defaultTextureTR.getWidth()*0.5f+(float)PocketLayerType.POCKETIN_SIZE, 
									   				  0.50);
					break;
				case Pocket.LOCATION_BOTTOMLEFT:
					points = layer.getPocketinCoords( size, 
													  pocketOffset.x+layer.defaultTextureBL.getWidth()*0.50f,
									   				  pocketOffset.y, 
									   				  layer.defaultTextureBL.getHeight()*0.5f+(float)PocketLayerType.POCKETIN_SIZE, 
									   				  0.95);
					break;
				}
				
				int i = 0;
				// The loop runs up to the capacity. When fewer pocketins are held, get(i) throws
				// at the first missing index, and the catch ends the loop with the rest left
				// unpositioned.
				try{
					for(i = 0; i < size; i++) {
						Pocketin pi = pocketins.get(i);
						// A class listed in PocketContent takes its fixed slot, and an unlisted
						// class falls back to its list index. Example: in the actions pocket, a
						// FoldersPocketin stored first still goes to point 2.
						Integer iOrd = PocketContent.getPocketPos(this.name,pi.getClass());
				    	int index;
				    	if(iOrd == null)
				    		index = i;
				    	else
				    		index = iOrd;			    	
				    	
				    	pi.setPosition(points[index][0], points[index][1]);				    			
					}
				}catch(IndexOutOfBoundsException ex){}
				
				// Hit areas stay where they were registered, so an open pocket re-registers them
				// at the new positions and redraws.
				if(this.isActive) {
					this.reenableInput();
					this.layer.requestRender();
				}
    		}
    	}
    	
    	return ok;
    }
    
    
    /**
     * If p.removePocketin returns true, the search stops here with false. Otherwise each child of
     * p is searched depth-first, and the search stops at the first subtree that returns true.
     */
    private boolean findAndRemovePocketin(Pocketin pocketin,Pocketin p) {
    	//look underneath the pocketin for the aimed pocketin
    	Pocketin[] pi = p.getPocketins();
    	if(p.removePocketin(pocketin)) {
    		return false;
    	} else if (pi != null){
    		//search the nested pocketins
    		for(Pocketin pii : pi) {
    			if(findAndRemovePocketin(pocketin,pii))
    				return true;
    		}
    	}
    	return false;
    }
    /**
     * Remove a pocketin from the pocket
     * @param pocketin : the pocketin to be removed
     */
    public void removePocketin(Pocketin pocketin) {
    	// Closes the ribbon if it belongs to the pocketin being removed, and clears this pocket's
    	// active pocketins before onUnload runs.
    	if(layer.openedRibbonPocketin == pocketin)
			layer.closeRibbon();
    	layer.clearActivePocketins(this);
    	pocketin.onUnload();
    	//global remove or local remove
    	if(!pocketins.remove(pocketin)) {
    		// The pocketin is not a direct child, so each child's nested pocketins are searched
    		// until one search returns true.
    		for(Pocketin p : pocketins) {
    			if(findAndRemovePocketin(pocketin,p))
    				break;
    		}
    	}
    	
    	//Reposition the pocketins
		PointF pocketOffset = layer.getPocketOffset(this);
		// Repeats the reconfigure layout of addPocketin after every removal, so the remaining
		// pocketins go back to their slots.
		int size = PocketContent.getPocketSize(name);
		float[][] points = null;
		switch(this.getLocation()){
		case Pocket.LOCATION_TOPLEFT: 
			points = layer.getPocketinCoords( size, 
											  pocketOffset.x+layer.defaultTextureTL.getWidth()*0.50f, 
							   				  pocketOffset.y,
							   				  layer.defaultTextureTL.getHeight()*0.5f+(float)PocketLayerType.POCKETIN_SIZE, 
							   				  0.85);
			
			break;
		case Pocket.LOCATION_TOPRIGHT: 
			points = layer.getPocketinCoords( size, 
											  pocketOffset.x+layer.defaultTextureTR.getWidth()*0.50f,
							   				  pocketOffset.y,
							   				  layer.defaultTextureTR.getWidth()*0.5f+(float)PocketLayerType.POCKETIN_SIZE, 
							   				  0.50);
			break;
		case Pocket.LOCATION_BOTTOMLEFT:
			points = layer.getPocketinCoords( size, 
											  pocketOffset.x+layer.defaultTextureBL.getWidth()*0.50f,
							   				  pocketOffset.y, 
							   				  layer.defaultTextureBL.getHeight()*0.5f+(float)PocketLayerType.POCKETIN_SIZE, 
							   				  0.95);
			break;
		}
		
		int i = 0;
		try{
			for(i = 0; i < size; i++) {
				Pocketin pi = pocketins.get(i);
				Integer iOrd = PocketContent.getPocketPos(this.name,pi.getClass());
		    	int index;
		    	if(iOrd == null)
		    		index = i;
		    	else
		    		index = iOrd;			    	
		    	
		    	pi.setPosition(points[index][0], points[index][1]);				    			
			}
		}catch(IndexOutOfBoundsException ex){}
		
		if(this.isActive) {
			this.reenableInput();
			this.layer.requestRender();
		}
    	
    }
    

    

    public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setLocation(int location) {
		this.location = location;
	}
	
	public int getLocation() {
		return this.location;
	}

	public void setDefaultTexture(Texture defaultTexture) {
		this.defaultTexture = defaultTexture;
	}

	public Texture getDefaultTexture() {
		return this.defaultTexture;
	}


	public void setActiveTexture(Texture activeTexture) {
		this.activeTexture = activeTexture;
	}

	public Texture getActiveTexture() {
		return this.activeTexture;
	}
	
	public void setNotificationTexture(Texture t) {
		this.notificationTexture = t;
	}
	
	public Texture getNotificationTexture() {
		return this.notificationTexture;
	}
	
	public void setPocketins(ArrayList<Pocketin> pocketins) {
		this.pocketins = pocketins;
	}

	public ArrayList<Pocketin> getPocketins() {
		return pocketins;
	}

	public void reenableInput() {
		// Dropping every handler (which clears the flag) makes enableInput register each one anew
		// at its pocketin's current position.
		this.disableInput();
		this.enableInput();
	}
	
	/**
	 * Does nothing while input is already enabled. Otherwise it decides which pocketins get input,
	 * reuses any handler and drag listener already paired for them, creates missing ones, and then
	 * drops every entry outside that set.
	 */
	public void enableInput() {
		
		if(!inputEnabled) {
			inputEnabled = true;
			Pocketin activePocketin = layer.getActivePocketin();
	    	InputGrid grid = layer.getInputGrid();
	    	//add the pocketins, but only their active pocketins if someone is active
	    	ArrayList<PocketinInputHandler> activeList = new ArrayList<PocketinInputHandler>();
	    	PocketinInputHandler h;
	    	int x,y, count, i = 0;
	    	PocketLayerType.PocketinOnDragListener podl;
	    	// With an active pocketin, only that pocketin and its direct children get input, and
	    	// the other pocketins of this pocket lose theirs.
	    	if(activePocketin !=null) {	    		
	    		h = null;
	    		for(count = handlers.size(); i < count; i++) {
	    	    	PocketinInputHandler pih = handlers.get(i);
	    	    	if(pih.pocketin == activePocketin) {
	    	    		h = pih;
	    	    		// The drag listener sits at the same index as its handler.
	    	    		podl = pocketinOnDragListeners.get(i);
	    	    		break;
	    	    	}
				}
	    		if(h == null){
	    			h = new PocketinInputHandler(activePocketin);
	    			handlers.add(h);
	    			podl = layer.new PocketinOnDragListener(activePocketin);
	    			pocketinOnDragListeners.add(podl);
	    			
	    			// Hit areas are registered once, at the position the pocketin had when its
	    			// handler was created; an existing handler is reused without moving its area,
	    			// which is why callers use reenableInput after repositioning.
	    			x = (int)activePocketin.getX();
	    			y = (int)activePocketin.getY();

	    	    	// The rectangle is POCKETIN_SIZE wide and POCKETIN_SIZE times density tall,
	    	    	// starting at the pocketin's truncated position; the drag controller gets the
	    	    	// same rectangle.
	    	    	grid.addHandler(h, x, 
	    	    			y, 
	    	    			x
	    	    			+(int)PocketLayerType.POCKETIN_SIZE, 
	    	    			y
	    	    			+(int)(PocketLayerType.POCKETIN_SIZE
	    	    			*PocketLayerType.density));

	    			layer.getDragController().addDragListener(podl, 
			    			x, 
			    			y, 
			    			x+(int)PocketLayerType.POCKETIN_SIZE, 
			    			y+(int)(PocketLayerType.POCKETIN_SIZE*PocketLayerType.density));
	    		}
	    		activeList.add(h);
	    		
	    		// getPocketins returns null in the base class: an active pocketin without
	    		// children adds none.
	    		Pocketin[] children = activePocketin.getPocketins();
	    		for(Pocketin p : children != null ? children : new Pocketin[0]) {
	    			h = null;
		    		for(i = 0, count = handlers.size(); i < count; i++) {
		    	    	PocketinInputHandler pih = handlers.get(i);
		    	    	if(pih.pocketin == p) {
		    	    		h = pih;
		    	    		podl = pocketinOnDragListeners.get(i);
		    	    		break;
		    	    	}
	    			}
		    		if(h == null){
		    			h = new PocketinInputHandler(p);
		    			handlers.add(h);
		    			podl = layer.new PocketinOnDragListener(p);
		    			pocketinOnDragListeners.add(podl);
		    			
		    			x = (int)p.getX();
		    			y = (int)p.getY();

		    	    	grid.addHandler(h, x, 
		    	    			y, 
		    	    			x
		    	    			+(int)PocketLayerType.POCKETIN_SIZE, 
		    	    			y
		    	    			+(int)(PocketLayerType.POCKETIN_SIZE
		    	    			*PocketLayerType.density));
	    	    	
		    	    	layer.getDragController().addDragListener(podl, 
				    			x, 
				    			y, 
				    			x+(int)PocketLayerType.POCKETIN_SIZE, 
				    			y+(int)(PocketLayerType.POCKETIN_SIZE*PocketLayerType.density));
		    		}
		    		activeList.add(h);
	    		}
	    		i = 0;	    		
	    		for(count = handlers.size(); i < count; i++) {
    	    		PocketinInputHandler pih = handlers.get(i);
	    	    	// Removing at i shifts later entries down, so i and count are decremented to
	    	    	// revisit that index. Both lists are removed at i so they stay paired.
	    	    	if(!activeList.contains(pih)) {
	    	    		handlers.remove(i); //not active
		    	    	grid.removeHandler(pih);
		    	    	podl = pocketinOnDragListeners.remove(i);
		    	    	layer.getDragController().removeDragListener(podl);
		    	    	i--;	
		    	    	count--;
		    	    }	    	    	
				}
	    		
	    	} else {
				// No active pocketin, so every direct pocketin of this pocket gets input.
				for(Pocketin p : this.pocketins) {
					
		    		h = null;
		    		for(i = 0, count = handlers.size(); i < count; i++) {
		    	    	PocketinInputHandler pih = handlers.get(i);
		    	    	if(pih.pocketin == p) {
		    	    		h = pih;
		    	    		podl = pocketinOnDragListeners.get(i);
		    	    		break;
		    	    	}
	    			}

		    		if(h == null){
		    			h = new PocketinInputHandler(p);
		    			handlers.add(h);
		    			podl = layer.new PocketinOnDragListener(p);
		    			pocketinOnDragListeners.add(podl);
		    			
		    			x = (int)p.getX();
		    			y = (int)p.getY();

		    	    	grid.addHandler(h, x, 
		    	    			y, 
		    	    			x
		    	    			+(int)PocketLayerType.POCKETIN_SIZE, 
		    	    			y
		    	    			+(int)(PocketLayerType.POCKETIN_SIZE
		    	    			*PocketLayerType.density));
		    	    	
		    	    	layer.getDragController().addDragListener(podl, 
				    			x, 
				    			y, 
				    			x+(int)PocketLayerType.POCKETIN_SIZE, 
				    			y+(int)(PocketLayerType.POCKETIN_SIZE*PocketLayerType.density));
		    		}

		    		activeList.add(h);
				}
	    		// Same pruning as the active branch; it drops handlers whose pocketins are no
	    		// longer in the list.
	    		for(i = 0, count = handlers.size(); i < count; i++) {
    	    		PocketinInputHandler pih = handlers.get(i);
	    	    	if(!activeList.contains(pih)) {
	    	    		handlers.remove(i); //not active
		    	    	grid.removeHandler(pih);
		    	    	podl = pocketinOnDragListeners.remove(i);
		    	    	layer.getDragController().removeDragListener(podl);
		    	    	i--;		    	    	
		    	    	count--;
		    	    }	    	    	
				}
	    	}
		}

	}
	
	/**
	 * Removes every registered area from the grid and the drag controller and empties both lists,
	 * so the next enableInput registers everything again. A second call in a row finds nothing to
	 * remove.
	 */
	public void disableInput() {
    	InputGrid grid = layer.getInputGrid();
		
		for(PocketinInputHandler h : handlers) {
			grid.removeHandler(h);
		}
		DragController dc = layer.getDragController();
		for(PocketLayerType.PocketinOnDragListener podl : pocketinOnDragListeners)
			dc.removeDragListener(podl);
		
		handlers.clear();
		pocketinOnDragListeners.clear();
		this.inputEnabled = false;
	}

	
	/**
	 * The ribbon is closed in both directions. Opening shows each direct pocketin and re-registers
	 * input. Closing unregisters input before hiding the pocketins and their nested children, then
	 * clears the layer's active pocketins.
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
		layer.closeRibbon();
		if(isActive) {
			for(Pocketin p : pocketins)
				p.onShow();
			reenableInput();
		} else {
			disableInput();
			for(Pocketin p : pocketins)
				recursiveHide(p);
			layer.clearActivePocketins(this);
		}
	}
	
	/**
	 * Hides the children depth-first before their parent.
	 */
	private void recursiveHide(Pocketin p) {
		Pocketin[] ppocketins = p.getPocketins();
		if(ppocketins != null)
			for(Pocketin pp : ppocketins) {
				recursiveHide(pp);
			}
		p.onHide();
	}
	
	
	public boolean isActive() {
		return this.isActive;
	}
	@Override
	public String getItemName() {
		String item;
		// Theme item name for each corner; any other location gives null, which the theme lookups
		// then receive.
		switch(this.location) {
		case LOCATION_TOPLEFT: item = "pocket_tl"; break;
		case LOCATION_TOPRIGHT: item = "pocket_tr"; break;
		case LOCATION_BOTTOMLEFT: item = "pocket_bl"; break;
		default: item = null;
		}
		return item;
	}
	
	/**
	 * A pocket returns no item in any direction.
	 */
	@Override
	public PocketItem getItemTop(Direction dir) {
		return null;
	}
	
	/**
	 * Looks up the theme action for this corner. Without an action or frames, the pocket toggles
	 * at once; otherwise mOnAfterAnimListener toggles it and redraws when the animation ends.
	 */
	private void showTween3(ThemeManager.ThemeAction.Action action) {
		KeeworldApplication app = layer.getApplication();
		String itemName = this.getItemName();
		ThemeManager.ThemeAction taction = app.getThemeManager().getThemeAction(itemName, action, null);

		if(taction == null || taction.frames == null) {
			updatePocket();
			return;
		}
		
		layer.getWorld().mTweenHandler.playAnimation(app, location, false, taction, mOnAfterAnimListener);
	}
	
	/**
	 * Without a theme action, the pocket toggles at once. Otherwise a tween layer for this pocket
	 * is added to the application and its animation is started.
	 */
	private void showTween(MotionEvent ev,ThemeManager.ThemeAction.Action action) {
		
		ThemeManager.ThemeAction ta = themeManager.getThemeAction(this.getItemName(), action, null);
		if(ta == null) { 
			updatePocket();
			return;
		}
		
		TweenLayerType tlt = new TweenLayerType(layer.getWorld(),layer.getApplication(),this,this,action);
		Layer tweenLayer = new Layer(layer.getApplication(),this.getItemName(),tlt,1.0f); 
		layer.getApplication().addLayer(tweenLayer,false);
		
		tlt.runAnimation();
	}
	
	/**
	 * Toggles the pocket open or closed
	 */
	@Override
	public void updatePocketItem() {
		updatePocket();
	}
	
	/**
	 * An open ribbon is closed and the layer reset; otherwise all active pocketins are cleared.
	 * Then the state flips: a closed pocket opens with pocket-open dragging set on the layer, and
	 * an open pocket closes.
	 */
	public void updatePocket() {
		if (this.layer.isRibbonOpen()) {
			this.layer.closeRibbon();
			this.layer.reset();
		} else {
			this.layer.clearAllActivePocketins();
		}

		boolean opening;
		if(isActive) {
			opening = false;
		} else {
			opening = true;
		}
		
		if (opening)
			this.layer.setPocketOpenDragging(true);
		
		setActive(opening);
	}
	
	@Override
	public boolean handleInput(MotionEvent ev) {
		// Touches count only when no ribbon is open from a pocketin of this pocket. A down event
		// toggles the pocket and is consumed, an up event is consumed only while open, and
		// everything else is left unhandled.
		if(layer.openedRibbonPocketin == null || layer.openedRibbonPocketin.getPocket() !=this) {
			if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				updatePocket();
				return true;
			} else if(isActive && ev.getAction() == MotionEvent.ACTION_UP) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Later input, layout and theme-action calls go to this layer, while themeManager keeps the
	 * one read in the constructor.
	 */
	public void setLayer(PocketLayerType layer) {
		this.layer = layer;
	}
	
	public PocketLayerType getLayer() {
		return this.layer;
	}
}
