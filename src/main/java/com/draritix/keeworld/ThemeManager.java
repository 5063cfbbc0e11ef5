/*
 * Loads visual and sound overrides from separately installed theme packages and serves them to the
 * app, falling back to the app's own resources. query and queryTheme find activities that answer
 * the theme intent and build ThemeInfo records from their meta-data. setTheme then reads the
 * chosen theme's config XML into a name-to-resource-id map, creates a KeeffectManager for its
 * sounds, parses its action definitions into ThemeAction entries, and notifies listeners. The
 * typed getters read that map under a shared lock. They fall back to a default resource id when no
 * theme is active or the key is not overridden.
 */
package com.draritix.keeworld;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the active theme's resources and lookup tables; setTheme must run before any getter can
 * return themed values.
 */
public class ThemeManager {
    /**
     * Item keys are dotted paths built by concatenation, so PKT_BL_PKTIN_MSG_SMS is
     * "pocket_bl.pocketin_messages.pocketin_sms"; these strings are compared with the item
     * attribute of action definitions.
     */
    public static final String PKT_BL = "pocket_bl";
    public static final String PKT_BL_PKTIN_MSG = PKT_BL + ".pocketin_messages";
    public static final String PKT_BL_PKTIN_MSG_GMAIL = PKT_BL_PKTIN_MSG + ".pocketin_gmail";
    public static final String PKT_BL_PKTIN_MSG_SMS = PKT_BL_PKTIN_MSG + ".pocketin_sms";
    public static final String PKT_BL_PKTIN_MSG_CHAT = PKT_BL_PKTIN_MSG + ".pocketin_chat";
    public static final String PKT_BL_PKTIN_CALLLOG = PKT_BL + ".pocketin_calllog";
    public static final String PKT_BL_PKTIN_CONTACTS = PKT_BL + ".pocketin_contacts";
    public static final String PKT_BL_PKTIN_FACEBOOK = PKT_BL + ".pocketin_facebook";
    public static final String PKT_BL_PKTIN_TWITTER = PKT_BL + ".pocketin_twitter";
    public static final String PKT_BL_PKTIN_GOOGLE_PLUS = PKT_BL + ".pocketin_google+";
    
    public static final String PKT_TL = "pocket_tl";
    public static final String PKT_TL_PKTIN_CUSTOM = PKT_TL + ".pocketin_customizer";
    public static final String PKT_TL_PKTIN_FOLDERS = PKT_TL + ".pocketin_folders";
    public static final String PKT_TL_PKTIN_APPS = PKT_TL + ".pocketin_applications";
    public static final String PKT_TL_PKTIN_FOLDERS_PKTIN_CALLLOG = PKT_TL_PKTIN_FOLDERS + ".pocketin_calllog";
    public static final String PKT_TL_PKTIN_FOLDERS_PKTIN_CONTACTS = PKT_TL_PKTIN_FOLDERS + ".pocketin_contacts";
    public static final String PKT_TL_PKTIN_FOLDERS_PKTIN_BLUETOOTH = PKT_TL_PKTIN_FOLDERS + ".pocketin_bluetooth";
    public static final String PKT_TL_PKTIN_FOLDERS_PKTIN_FAVOURITES = PKT_TL_PKTIN_FOLDERS + ".pocketin_favourites";
    
    public static final String PKT_TR = "pocket_tr";
    public static final String PKT_TR_PKTIN_IMG = PKT_TR + ".pocketin_images";
    public static final String PKT_TR_PKTIN_VIDEOS = PKT_TR + ".pocketin_videos";
    public static final String PKT_TR_PKTIN_MUSIC = PKT_TR + ".pocketin_music";
    
	/**
	 * Theme activities must declare this action and category for query to find them; the meta-data
	 * names below hold the resource ids of their config, action and position XML files.
	 */
	public static final String INTENT_ACTION = "com.draritix.keeworld.theme.action.details";
	public static final String INTENT_CATEGORY = "com.draritix.keeworld.theme";
	public static final String CONFIG_RESOURCE = "com.draritix.keeworld.theme.configresource";
	public static final String RES_ACTION_DEFS = "com.draritix.keeworld.theme.actiondefs";
	public static final String RES_POSITION_DEFS = "com.draritix.keeworld.theme.positiondefs";
	
	public static final String XML_ATTR_MULTIPLE_DEL = "|";
	/**
	 * Splits an action's subitems attribute, so "a,b" becomes the two subitems "a" and "b" of its
	 * Key.
	 */
	public static final String XML_ATTR_LIST_DEL = ",";
	
	public Context mContext;
	private Resources mResources;
	private Resources mDefaultResources;
	/**
	 * Filled by loadThemeActions and cleared on every setTheme; a Key matches only when its item,
	 * action set and subitem set are all equal.
	 */
	private HashMap<ThemeAction.Key, ThemeAction> mThemeActions;
	/**
	 * Maps the name attribute of each config XML tag to the theme-package resource id given in its
	 * value attribute.
	 */
	private HashMap<String, Integer> mResourceIds;
	private KeeffectManager mKeeffectManager;
	
	/**
	 * Empty array used only as a monitor; setTheme and the typed getters synchronize on it while
	 * replacing or reading the resource map.
	 */
	private Object[] mLock = new Object[0];
	
	private Intent mQueryIntent;
	private PackageManager pm;

	/**
	 * Starts with no theme, so mResources is null and every getter returns the default resource
	 * until setTheme succeeds.
	 */
	public ThemeManager(final Resources defaultResources, final PackageManager pm) {
		this.pm = pm;
		mQueryIntent = new Intent(INTENT_ACTION);
		mQueryIntent.addCategory(INTENT_CATEGORY);
		mResourceIds = new HashMap<String, Integer>();
		mDefaultResources = defaultResources;
		mThemeActions = new HashMap<ThemeAction.Key, ThemeAction>();
	}
	
	public KeeffectManager getKeeffectManager(){
		return mKeeffectManager;
	}
	
	/**
	 * Returns the first entry whose key has the same item and whose action set contains the
	 * action; HashMap iteration order is unspecified, so when several keys match, which one comes
	 * back is not defined.
	 */
	public ThemeAction getThemeAction(String item, ThemeAction.Action action, String[] subitems){
		for (ThemeAction.Key key : mThemeActions.keySet()) {
			if(key.item.equals(item) && key.actions.contains(action))
				return mThemeActions.get(key);
		}
		return null;
	}

	/**
	 * Matches on item alone and returns any one action for it, or null when the theme defines
	 * none.
	 */
	public ThemeAction getFirstThemeAction(String item){
		for (ThemeAction.Key key : mThemeActions.keySet()) {
			if(item.equals(key.item))
				return mThemeActions.get(key);
		}
		return null;
	}
	
	/**
	 * Example: with a theme active and "bg" mapped to a theme id, getDrawable("bg", R.drawable.x)
	 * loads from the theme package; with "bg" absent or no theme set, it loads R.drawable.x from
	 * the app.
	 */
	public Drawable getDrawable(String key, int defaultResId) {
		Drawable res;
		if (mResources == null) {
			res = mDefaultResources.getDrawable(defaultResId);
		} else {
			synchronized (mLock) {
				Integer resId = mResourceIds.get(key);
				if (resId != null) {
					res = mResources.getDrawable(resId);
				} else {
					res = mDefaultResources.getDrawable(defaultResId);
				}
			}
		}
		return res;
	}
	
	/**
	 * The id is looked up in the theme package's resources, not the app's; returns null while no
	 * theme is active.
	 */
	public Drawable tryGetDrawable(int id) {
		if(mResources != null)
			return mResources.getDrawable(id);
		return null;
	}

	public XmlResourceParser getAnimation(String key, int defaultResId) {
		XmlResourceParser res;
		if (mResources == null) {
			res = mDefaultResources.getAnimation(defaultResId);
		} else {
			synchronized (mLock) {
				Integer resId = mResourceIds.get(key);
				if (resId != null) {
					res = mResources.getAnimation(resId);
				} else {
					res = mDefaultResources.getAnimation(defaultResId);
				}
			}
		}
		return res;
	}

	/**
	 * Same lookup order as getDrawable: theme value when the key is mapped, default resource
	 * otherwise.
	 */
	public boolean getBoolean(String key, int defaultResId) {
		boolean res;
		if (mResources == null) {
			res = mDefaultResources.getBoolean(defaultResId);
		} else {
			synchronized (mLock) {
				Integer resId = mResourceIds.get(key);
				if (resId != null) {
					res = mResources.getBoolean(resId);
				} else {
					res = mDefaultResources.getBoolean(defaultResId);
				}
			}
		}
		return res;
	}

	public int getColor(String key, int defaultResId) {
		int res;
		if (mResources == null) {
			res = mDefaultResources.getColor(defaultResId);
		} else {
			synchronized (mLock) {
				Integer resId = mResourceIds.get(key);
				if (resId != null) {
					res = mResources.getColor(resId);
				} else {
					res = mDefaultResources.getColor(defaultResId);
				}
			}
		}
		return res;
	}

	public float getDimension(String key, int defaultResId) {
		float res;
		if (mResources == null) {
			res = mDefaultResources.getDimension(defaultResId);
		} else {
			synchronized (mLock) {
				Integer resId = mResourceIds.get(key);
				if (resId != null) {
					res = mResources.getDimension(resId);
				} else {
					res = mDefaultResources.getDimension(defaultResId);
				}
			}
		}
		return res;
	}

	public int getInteger(String key, int defaultResId) {
		int res;
		if (mResources == null) {
			res = mDefaultResources.getInteger(defaultResId);
		} else {
			synchronized (mLock) {
				Integer resId = mResourceIds.get(key);
				if (resId != null) {
					res = mResources.getInteger(resId);
				} else {
					res = mDefaultResources.getInteger(defaultResId);
				}
			}
		}
		return res;
	}

	public void setPackageManager(final PackageManager pm) {
		this.pm = pm;
	}

	public PackageManager getPackageManager() {
		return this.pm;
	}
	
	/**
	 * Reads the map without taking mLock, so it reflects whatever setTheme has stored so far.
	 */
	public boolean currentThemeHasResource(String key){
		return mResourceIds.containsKey(key);
	}
	
	/**
	 * Replaces the active theme while holding the lock, so the lookups never see half-filled maps.
	 * A null theme clears all overrides, so every getter falls back to the default resources, and
	 * listeners are still notified. A theme that fails to load gives the default theme likewise.
	 */
	public void setTheme(final ThemeInfo theme) {
		try {
			synchronized (mLock) {
				// Both tables are emptied before loading, so nothing from the previous theme
				// survives into the new one, even if loading fails.
				mResourceIds.clear();
				mThemeActions.clear();
				if (theme == null) {
					mResources = null;
					for (OnThemeChangedListener listener : themeChangedListeners)
						listener.onThemeChanged(theme);
					return;
				}

				// The theme's package and activity name select which package's Resources the
				// config and action ids belong to.
				ComponentName component = new ComponentName(theme.packageName,
						theme.name);
				Resources res = pm.getResourcesForActivity(component);
				XmlResourceParser xrp = res.getXml(theme.configXmlId);
				// Advances past START_DOCUMENT; the loop then handles the current event and calls
				// next at the bottom until END_DOCUMENT.
				xrp.next();
				int eventType;
				while (true) {
					eventType = xrp.getEventType();
					if (eventType == XmlResourceParser.END_DOCUMENT)
						break;
					switch (eventType) {
					case XmlResourceParser.START_TAG:
						String key = null;
						int resId = 0;
						int count = xrp.getAttributeCount();
						// Every start tag is examined, whatever its name; only its name and value
						// attributes matter.
						for (int i = 0; i < count; i++) {
							String name = xrp.getAttributeName(i);
							if (name.equals("name")) {
								key = xrp.getAttributeValue(i);
							} else if (name.equals("value")) {
								// A value that is not a resource reference yields 0, and the tag
								// is then skipped below.
								resId = xrp.getAttributeResourceValue(i, 0);
							}
						}
						// A repeated name overwrites the earlier id, so the last tag with that
						// name wins.
						if (key != null && resId != 0) {
							mResourceIds.put(key, resId);
						}
						break;
					}
					xrp.next();
				}
				// Releases the previous theme's MediaPlayer before a new manager allocates its
				// own.
				if (mKeeffectManager != null) mKeeffectManager.mPlayer.release();
				mKeeffectManager = new KeeffectManager(this, pm, theme);
				// Runs before mResources is set; a failure in the action file is caught inside
				// loadThemeActions and still leaves the theme applied.
				loadThemeActions(res, theme);
				// Set last, so getters keep using the defaults until the resource map is fully
				// filled.
				mResources = res;

				for (OnThemeChangedListener listener : themeChangedListeners)
					listener.onThemeChanged(theme);
			}
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e("keeworld",
					"Theme failed to load since the theme seems to not exist.",
					ex);
			// Falls back to no theme: the maps are cleared, mResources becomes null and listeners
			// receive null.
			setTheme(null);
		} catch (XmlPullParserException ex) {
			Log.e("keeworld",
					"Theme failed to load due to config XML parse error.", ex);
			setTheme(null);
		} catch (IOException ex) {
			Log.e("keeworld",
					"Theme failed to load due to an error reading the config XML file.",
					ex);
			setTheme(null);
		}
	}
    
    /**
     * Parses the action XML in document order. An item tag before any action sets the static
     * interrupt-anim and on-too-large-frame options. An item tag after an action adds a frame to
     * that most recent action.
     */
    private void loadThemeActions(final Resources res, final ThemeInfo theme){
        try {
            // A configActionsId of 0 or a missing resource throws Resources.NotFoundException,
            // which is logged below as a theme without action definitions.
            XmlResourceParser xrp = res.getXml(theme.configActionsId);
            xrp.next();
            int eventType;
            ThemeAction prvThemeAction = null;
            while (true) {
                eventType = xrp.getEventType();
                if (eventType == XmlResourceParser.END_DOCUMENT)
                    break;

                if (eventType == XmlResourceParser.START_TAG) {
                    String tag = xrp.getName();
                    
                    if ("item".equals(tag)) {
                        // No action has been read yet, or the last one was rejected, so this item
                        // is treated as a global setting.
                        if (prvThemeAction == null) {
                            String name = null, value = null;
                            int count = xrp.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String key = xrp.getAttributeName(i);
                                if (key.equals("name")) {
                                    name = xrp.getAttributeValue(i);
                                } else if (key.equals("value")) {
                                    value = xrp.getAttributeValue(i);
                                }
                                // Checked after each attribute, so a setting is applied once both
                                // name and value have been seen, in either order.
                                if(name != null && value != null){
                                    if("interrupt-anim".equals(name)) ThemeAction.setInterruptAnim(value);
                                    else if("on-too-large-frame".equals(name)) ThemeAction.setOnFrameTooLarge(value);
                                }
                            }
                        } else {
                            // Takes the first attribute as the frame's resource id, whatever its
                            // name; a non-reference gives frame id 0.
                            int iRes = xrp.getAttributeResourceValue(0, 0);
                            prvThemeAction.addFrame(iRes);
                        }
                    } else if ("action".equals(tag)) {
                        String name = null, sDuration = null, item = null, subitems = null;
                        int resSoundId = 0;
                        int count = xrp.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String key = xrp.getAttributeName(i);
                            if (key.equals("name")) {
                                name = xrp.getAttributeValue(i);
                            } else if (key.equals("speed-dependent")) {
                                xrp.getAttributeValue(i);
                            } else if (key.equals("sound-id")) {
                                resSoundId = xrp.getAttributeResourceValue(i, 0);
                            } else if(key.equals("frame-time")) {
                                sDuration = xrp.getAttributeValue(i);
                            } else if (key.equals("item")) {
                                item = xrp.getAttributeValue(i);
                            } else if (key.equals("subitems")) {
                                subitems = xrp.getAttributeValue(i);
                            }
                        }
                        // Requires name and item; an action name that does not map to an Action
                        // constant throws in the ThemeAction constructor and ends parsing through
                        // the generic catch, keeping the actions already stored.
                        if (name != null && item != null) {
                            ThemeAction tAction = new ThemeAction(theme.packageName, name, item, subitems, sDuration, resSoundId);
                            prvThemeAction = tAction;
                            ThemeAction.Key key = new ThemeAction.Key(item, tAction.action);
                            // Subitems become part of the key, so the same item and action with
                            // different subitem lists are stored as separate entries.
                            if(subitems != null)  key.addSubitems(subitems.split(ThemeManager.XML_ATTR_LIST_DEL));
                            mThemeActions.put(key, tAction);
                        } else {
                            // Clearing the previous action here makes the item tags that follow
                            // count as global settings instead of frames.
                            Log.w("keeworld", "Action definition without 'name' or 'item' in theme: " + theme.packageName);
                            prvThemeAction = null;
                        }
                    }
                }

                xrp.next();
            }
            
        } catch(Resources.NotFoundException nfe) {
        	Log.i("keeworld", "Theme '" + theme.name + "' does not have action definitions.");
        } catch (Exception ex) {
            // Actions parsed before the failure stay in mThemeActions.
            Log.e("keeworld", "Theme failed to load the action definitions.", ex);
        }
    }

	/**
	 * Builds a ThemeInfo for one known component, or returns null when it is missing, has no
	 * meta-data, or has no config resource id.
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	public ThemeInfo queryTheme(ComponentName componentName) {
		ThemeInfo theme = null;
		try {
			ActivityInfo activityInfo = pm.getActivityInfo(componentName,
					PackageManager.GET_META_DATA);
			String pkg = activityInfo.packageName;
			String cls = activityInfo.name;
			Bundle metaData = activityInfo.metaData;
			
			// Returns 0 when the key is absent, which also marks the activity as not a theme.
			int configId = metaData == null ? 0 : metaData.getInt(CONFIG_RESOURCE);
			if (configId != 0) {
				ComponentName component = new ComponentName(pkg, cls);
				Resources res = pm.getResourcesForActivity(component);
				int nameId = activityInfo.labelRes;
				CharSequence name = nameId == 0 ? null : res.getText(nameId);
				int descriptionId = 0;
				// descriptionId is 0, so description is null and only the label is looked up.
				CharSequence description = descriptionId == 0 ? null : res
						.getText(descriptionId);

				int configActionsId = metaData.getInt(RES_ACTION_DEFS, 0);
				int configPositionsId = metaData.getInt(RES_POSITION_DEFS, 0);
                
				theme = new ThemeInfo(pkg, cls, configId, configActionsId, configPositionsId,
				        name, description);
			}
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return theme;
	}

	/**
	 * Lists every installed activity that answers the theme intent and carries a config resource,
	 * skipping those whose package resources cannot be loaded.
	 */
	@SuppressWarnings("deprecation")
	public List<ThemeInfo> query() {
		Resources res;

		int configId;
		int configActionsId;
		int configPositionsId;
		
		String pkg;
		String cls;
		CharSequence label;
		CharSequence description;
		ArrayList<ThemeInfo> themeInfos = new ArrayList<ThemeInfo>();
		List<ResolveInfo> infos = pm.queryIntentActivities(mQueryIntent,
				PackageManager.GET_META_DATA);
		for (ResolveInfo info : infos) {
			pkg = info.activityInfo.packageName;
			cls = info.activityInfo.name;

			Bundle metaData = info.activityInfo.metaData;
			configId = metaData == null ? 0 : metaData.getInt(CONFIG_RESOURCE);
			if (configId != 0) {
				try {
					ComponentName component = new ComponentName(pkg, cls);
					res = pm.getResourcesForActivity(component);
				} catch (PackageManager.NameNotFoundException ex) {
					continue;
				}
				label = info.activityInfo.loadLabel(pm);
				// The condition is constant, so description is always null here.
				description = 0 == 0 ? null : res.getText(0);
				// Missing action or position definitions give 0; setTheme still applies such a
				// theme, and loadThemeActions logs that no actions exist.
				configActionsId = metaData.getInt(RES_ACTION_DEFS, 0);
				configPositionsId = metaData.getInt(RES_POSITION_DEFS, 0);
				themeInfos.add(new ThemeInfo(pkg, cls, configId, configActionsId, configPositionsId, label, description));
			}
		}
		return themeInfos ;
	}
	
	/**
	 * Called from setTheme while mLock is held, with null when the default appearance is restored.
	 */
	public interface OnThemeChangedListener {
		public void onThemeChanged(ThemeInfo theme);
	}

	/**
	 * The list is used without synchronization, so adding or removing listeners is expected on the
	 * same thread as setTheme.
	 */
	private ArrayList<OnThemeChangedListener> themeChangedListeners = new ArrayList<OnThemeChangedListener>(
			1);
	
	public void addOnThemeChangedListener(OnThemeChangedListener listener) {
		themeChangedListeners.add(listener);
	}
	
	public void removeOnThemeChangedListener(OnThemeChangedListener listener) {
		themeChangedListeners.remove(listener);
	}
	
	/**
	 * Describes one installed theme: the activity that hosts it and the resource ids of its
	 * config, action and position XML files in that package.
	 */
	public static class ThemeInfo {

		/**
		 * Leaves the action and position ids at 0, so setTheme finds no action definitions for
		 * such a theme.
		 */
		public ThemeInfo(String packageName, String name, int configId, CharSequence label, CharSequence description) {
		    this(packageName, name, configId, 0, 0, label, description);
		}

		public ThemeInfo(String packageName, String name,
				int configId, 
				int cfgActionsId, int cfgPositionsId,
				CharSequence label,
				CharSequence description) {
			this.packageName = packageName;
			this.name = name;
			configXmlId = configId;
            configActionsId = cfgActionsId;
            configPositionsId = cfgPositionsId;
			this.label = label;
			this.description = description;
		}

		public String packageName;
		public String name;
		public CharSequence label;
		public CharSequence description;

		public int configXmlId;
		public int configActionsId;
		public int configPositionsId;
	}
	
	/**
	 * Plays a theme's sound resources through one MediaPlayer that lives as long as the active
	 * theme; setTheme releases it when the theme changes.
	 */
	public static class KeeffectManager {
		private ThemeInfo mTheme;
        private ThemeManager mThemeManager;
        private PackageManager mPkgManager;
        private MediaPlayer mPlayer;
		
        public KeeffectManager(ThemeManager themeManager, PackageManager pm, ThemeInfo theme){
            mTheme = theme;
            mThemeManager = themeManager;
            mPkgManager = pm;
            mPlayer = new MediaPlayer();
        }
		
        /**
         * An id of 0 means no sound and is ignored. Otherwise the theme package's resources are
         * resolved on each call and playback is prepared on a background task.
         */
        public void play(int id, boolean loop){
            if(id != 0) {
                try {
                    Resources res = mPkgManager.getResourcesForActivity(new ComponentName(mTheme.packageName, mTheme.name));
                    new SoundTask(mPlayer, res, mTheme.packageName).execute(id);
                } catch(Exception ex){
                    Log.d("test", "Cannot Play sound:", ex);
                }
            }
        }
        
         public void stop(){
             mPlayer.stop();
        }
         
         public static String createResourcePath(String pkg, int resId) { return "android.resource://" + pkg + "/" + resId ; }
         public static Uri createResourceUri(String pkg, int resId) { return Uri.parse(createResourcePath(pkg, resId)); }
         
         /**
          * Each task reuses the manager's shared player, so a later sound resets and replaces one
          * still playing.
          */
         protected class SoundTask extends AsyncTask<Integer,Void,Void>{
             private MediaPlayer mMediaPlayer;
             private String mPkg;
             private Resources mResources;
             SoundTask(MediaPlayer mediaPlayer, Resources res, String pkg){
                 mMediaPlayer = mediaPlayer;
                 mPkg = pkg;
                 // With no theme resources given, the id is read from the host app's resources
                 // through the ThemeManager's context.
                 if(res == null) mResources = mThemeManager.mContext.getResources();
                 else mResources = res;
             }
             
            @Override
            protected Void doInBackground(Integer... params) {
                int id = params[0];
                if(id != 0){
                    // Opens the raw resource as a descriptor over the package file; an id of
                    // another resource type throws here, before the try block.
                    AssetFileDescriptor afd = mResources.openRawResourceFd(id);
                    try{
                        // Resetting returns the shared player to its idle state, which
                        // setDataSource requires after an earlier sound.
                        mMediaPlayer.reset();
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                player.seekTo(0);
                                player.start();
                            }
                        });
                        // Prepares synchronously on the background thread; the prepared listener
                        // rewinds to the start and begins playback.
                        mMediaPlayer.prepare();
                        afd.close();
                    }catch (Exception e) {
                        Log.e("keeworld", e.getMessage(), e);
                    }
                }
                return null;
            }
             
         }
	}
	
	/**
	 * One animation or sound step for an item: which event triggers it, its frame resource ids,
	 * frame time and optional sound.
	 */
	public static class ThemeAction {
	    public String packageName;
	    public Action action;
	    public SpeedDependency speedDependency;
	    public String item;
	    public String subitems;
	    public int resSoundId;
	    public int frameTime;
	    public ArrayList<Integer> frames;
        /**
         * Static, so the values are shared by every action and every theme, and they persist
         * across theme changes unless a new action file sets them again.
         */
        public static OnFrameTooLarge onFrameTooLarge;
	    public static boolean interruptAnim;
	    static {
            onFrameTooLarge = OnFrameTooLarge.CUT;
	        interruptAnim = false;
	    }
	    
	    /**
	     * Null gives null and an empty array gives an empty array; each string must match a
	     * constant name exactly, or valueOf throws IllegalArgumentException.
	     */
	    public static Action[] convert2actions(String... strings){
	        if(strings == null) return null;
	        if(strings.length == 0) return new Action[0];
	        Action[] arr = new Action[strings.length];
	        for(int i = 0; i < strings.length ; i++)
	            arr[i] = Action.valueOf(strings[i]);
	        return arr;
	    }
	    
	    /**
	     * Null or non-numeric text gives 0, so "120" becomes 120 and "abc" becomes 0.
	     */
	    private static int convert2int(String string) {
	        int val = 0 ;
	        if(string != null) {
	            try { val = Integer.parseInt(string); } catch(Exception ex){}
	        }
	        return val;
	    }

	    public enum Action {
	        UNDEF,
	        OPEN, 
	        CLOSE, RIBBON_SCROLL_UP,
	        RIBBON_SCROLL_DOWN, RIBBON_SCROLL_STOP,
	        RIBBON_ITEM_ONFOCUS,
	        RIBBON_ITEM_FOCUSED;
	    }
	    
	    public enum SpeedDependency{
	        TRUE, FALSE, FAST, MEDIUM, SLOW;
	    }
	    
	    public enum OnFrameTooLarge {
	        CUT, SCALE;
	    }
	    
	    /**
	     * Starts with the defaults: speed dependency FALSE, a 200 ms frame time, no sound and no
	     * frames.
	     */
	    public ThemeAction(final String pkgName, final String action, final String item) {
	        this.packageName = pkgName;
	        // Turns XML names into constant names, so "ribbon-scroll-up" becomes RIBBON_SCROLL_UP;
	        // an unknown name throws IllegalArgumentException.
	        this.action = Action.valueOf(action.replace('-', '_').toUpperCase());
	        this.speedDependency = SpeedDependency.FALSE;
            this.frameTime = 200;
	        this.resSoundId = 0;
	        this.frames = null;
	        this.item = item;
	    }

	    public ThemeAction(final String pkgName, final String action, final String item, 
	            final String subitems, final String frameTime, final int resSoundId) {
	        this(pkgName, action, item);
	        this.subitems = subitems;
	        // Replaces the 200 ms default, so a missing or invalid frame-time attribute gives a
	        // frame time of 0.
	        this.frameTime = convert2int(frameTime);
	        this.resSoundId = resSoundId;
	    }
	    
	    /**
	     * Creates the list on the first frame, so frames stays null for an action that has no item
	     * tags after it.
	     */
	    public void addFrame(int iRes) {
            if(frames == null)
                frames = new ArrayList<Integer>();
            frames.add(iRes);
        }
	    
	    /**
	     * Case-insensitive, so "scale" selects SCALE; any other value throws
	     * IllegalArgumentException.
	     */
	    public static void setOnFrameTooLarge(String value) { onFrameTooLarge = OnFrameTooLarge.valueOf(value.toUpperCase()); }
        /**
         * Only "true" in any letter case enables interruption; every other value disables it.
         */
        public static void setInterruptAnim(String value) { interruptAnim = Boolean.parseBoolean(value); }
	    
	    /**
	     * Map key for ThemeAction entries; equality and hash depend on item, the action set and
	     * the subitem set, so none of these may change while the key is in a map.
	     */
	    public static class Key{
	        public String item;
	        public HashSet<Action> actions;
	        public HashSet<String> subitems;
	        
	        public Key(String item, Action... actions) {
	            this.item = item;
	            this.actions = new HashSet<Action>();
	            this.subitems = new HashSet<String>();
                if (actions != null && actions.length > 0)
                    for (Action action : actions)
                        this.actions.add(action);
	        }
	        
	        public void addSubitems(String... subs) {
                if (subs != null && subs.length > 0)
                    for (String sub : subs)
                        this.subitems.add(sub);
            }
	        
	        /**
	         * Sets compare by content, so keys built with the same item, actions and subitems in
	         * any order are equal.
	         */
	        @Override
	        public boolean equals(Object o){
	            if(o == null) return false;
	            else if(! (o instanceof Key)) return false;
	            Key k = (Key) o;
	            if(! item.equals(k.item)) return false;
	            else if(! actions.equals(k.actions)) return false;
	            else return subitems.equals(k.subitems);
	        }
	        
	        @Override
	        public int hashCode(){
	            // Consistent with equals, because equal sets have equal hash codes; item must be
	            // non-null, or this throws.
	            return item.hashCode() ^ actions.hashCode() ^ subitems.hashCode();
	        }
	    }

	}
}
