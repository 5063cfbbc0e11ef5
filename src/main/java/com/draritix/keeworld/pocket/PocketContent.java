package com.draritix.keeworld.pocket;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores the pocketin positions of each pocket in a static manner
 */
public class PocketContent {
	public final static String POCKET_NAME_ACT = "pocket.actions";
	public final static String POCKET_NAME_XPR = "pocket.expressions";
	public final static String POCKET_NAME_CON = "pocket.connections";
	
	private final static Map<Class<? extends Pocketin>, Integer> positionsAct = new HashMap<Class<? extends Pocketin>, Integer>();
	private final static Map<Class<? extends Pocketin>, Integer> positionsXpr = new HashMap<Class<? extends Pocketin>, Integer>();
	private final static Map<Class<? extends Pocketin>, Integer> positionsCon = new HashMap<Class<? extends Pocketin>, Integer>();
	/**
	 * Each count equals the number of fixed slots in its map, and Pocket uses it as the number of
	 * layout positions.
	 */
	public final static int NUM_ACT_ITEMS;
	public final static int NUM_XPR_ITEMS;
	public final static int NUM_CON_ITEMS;
	
	static{
		positionsAct.put(CustomizerPocketin.class, 0); //Customizer
		positionsAct.put(ApplicationsPocketin.class, 1); //Applications
		positionsAct.put(FoldersPocketin.class, 2); //Folders
    	NUM_ACT_ITEMS = positionsAct.size();
    	
    	positionsXpr.put(ImagesPocketin.class, 0); //Images
		positionsXpr.put(VideosPocketin.class, 1); //Video
		positionsXpr.put(MusicPocketin.class, 2); //Music
    	NUM_XPR_ITEMS = positionsXpr.size();
  
		positionsCon.put(CallLogPocketin.class, 0); //CallLog
		positionsCon.put(ContactsPocketin.class, 1); //Contacts
		positionsCon.put(SMSPocketin.class, 2); //SMS
		positionsCon.put(FacebookPocketin.class, 3); //Facebook
		positionsCon.put(TwitterPocketin.class, 4); //Twitter
		NUM_CON_ITEMS = positionsCon.size();
    }

	/**
	 * Return the size of the specified pocket
	 * @param pocket : PocketContent.POCKET_NAME_ACT/POCKET_NAME_XPR/POCKET_NAME_CON
	 * @return Integer : the size of the pocket (null if invalid)
	 */
	public static Integer getPocketSize(String pocket) {
		if(POCKET_NAME_ACT.equals(pocket))
			return NUM_ACT_ITEMS;
		
		else if(POCKET_NAME_XPR.equals(pocket))
			return NUM_XPR_ITEMS;
		
		else if(POCKET_NAME_CON.equals(pocket))
			return NUM_CON_ITEMS;
		
		else //something wrong
			return null;
	}
	
	/**
	 * Return the index of the pocketin within the pocket
	 * @param pocket : PocketContent.POCKET_NAME_ACT/POCKET_NAME_XPR/POCKET_NAME_CON
	 * @param pocketinClass : The class that the pocketin is an instance of. ex: pocketin.class
	 * @return Integer : the index position 
	 */
	public static Integer getPocketPos(String pocket, Class<? extends Pocketin> pocketinClass) {
		if(POCKET_NAME_ACT.equals(pocket))
			return positionsAct.get(pocketinClass);
		
		else if(POCKET_NAME_XPR.equals(pocket))
			return positionsXpr.get(pocketinClass);
		
		else if(POCKET_NAME_CON.equals(pocket))
			return positionsCon.get(pocketinClass);
		
		else //something wrong
			return null;
	}
}
