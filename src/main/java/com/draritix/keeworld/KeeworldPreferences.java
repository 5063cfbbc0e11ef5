/*
 * Builds the launcher's settings screen entirely in code. onCreate assembles a root
 * PreferenceScreen from categories for themes, layers, wallpaper, orientation, tools, UI
 * components and version info, and attaches it with setPreferenceScreen only after every entry has
 * been added. Several change listeners push the new value straight into the running WorldActivity
 * held by KeeworldApplication, so those changes reach the screen only while a world exists.
 * Themes, layers, pocketins and dock open their own activities through intents. onResume looks up
 * the clear-defaults entry by its key and enables it only while this package is the current home
 * app.
 */
package com.draritix.keeworld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.draritix.keeworldlstar.R;

public class KeeworldPreferences extends PreferenceActivity {
	private static final int DIALOG_COMINGSOON = 1;
	/**
	 * Kept so the anonymous wheel listener can reach the default SharedPreferences.
	 */
	Context context;
	KeeworldApplication mApp;
	
	/**
	 * Keys into the default SharedPreferences; the wheel key serves both as the checkbox key and
	 * as the key its listener writes.
	 */
	public static final String PREFERENCE_KEY_DOCK_ENABLED = "dock.show";
	public static final String PREFERENCE_KEY_SHOW_APP_NAMES = "dock.app.names.show";
	public static final String PREFERENCE_KEY_FACEBOOK_SHOW = "facebookPocketin.show";
	public static final String PREFERENCE_KEY_TWITTER_SHOW = "twitterPocketin.show";
	public static final String PREFERENCE_KEY_WHEEL_ON_RIGHT_SIDE = "wheel.isRight";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	context = this;
    	// The application object gives the listeners access to the current WorldActivity, which
    	// may be null.
    	mApp = (KeeworldApplication)this.getApplication();
    	
        PreferenceManager manager = this.getPreferenceManager();
        PreferenceScreen rootScreen = manager.createPreferenceScreen(this);
        
        // Themes
        Preference themeScreen = createThemesScreen();
    	rootScreen.addPreference(themeScreen);
		
    	// Layers
		Preference layersPreference = createLayersScreen();
		rootScreen.addPreference(layersPreference);
        
        // wallpaper
    	PreferenceCategory wallpaperCategory = new PreferenceCategory(this);
    	wallpaperCategory.setTitle(R.string.preference_wallpaper_category);
    	rootScreen.addPreference(wallpaperCategory);
    	
    	CheckBoxPreference wallpaperPreference = new CheckBoxPreference(this);
    	wallpaperPreference.setKey("showwallpaper");
    	wallpaperPreference.setDefaultValue(false);
    	wallpaperPreference.setTitle(R.string.showwallpaper);
    	wallpaperPreference.setSummary(R.string.showwallpaper_summary);
    	// Always returns true, so the checkbox value is stored under "showwallpaper" even when no
    	// world is running; only the live world's flags depend on a world being present.
    	wallpaperPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener () {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				WorldActivity world = mApp.getWorld();
				boolean v = (Boolean)newValue;
				
				if (world != null) {
					if (v) {
						world.isWallpaperEnabled = true;
						
						// Live wallpaper is only switched on above ECLAIR_0_1; older releases get
						// the static wallpaper only.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_0_1) {
					    	world.isLiveWallpaperEnabled = true;
					    }
						else {
							world.isLiveWallpaperEnabled = false;
						}
					}
					else {
						world.isWallpaperEnabled = false;
						world.isLiveWallpaperEnabled = false;
					}				
					// Called after both flags are set, so the reset sees the final combination
					// rather than a half-updated one.
					world.forceGLReset();	
				}
				
				return true;
			}
    	});
    	wallpaperCategory.addPreference(wallpaperPreference);
    	
    	Preference setWallpaperPreference = new Preference(this);
    	setWallpaperPreference.setTitle(R.string.setwallpaper);
    	Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
    	// Clicking opens the system wallpaper picker through ACTION_SET_WALLPAPER; nothing is
    	// stored for this entry.
    	setWallpaperPreference.setIntent(intent);
    	wallpaperCategory.addPreference(setWallpaperPreference);
    	
    	// Global
    	PreferenceCategory globalCategory = new PreferenceCategory(this);
    	globalCategory.setTitle(R.string.preference_global);
    	rootScreen.addPreference(globalCategory);
    	
    	ListPreference screenOrientationPreference = new ListPreference(this);
    	globalCategory.addPreference(screenOrientationPreference);
    	screenOrientationPreference.setTitle(R.string.preference_orientation);
    	screenOrientationPreference.setSummary(R.string.preference_orientation_summary);
    	screenOrientationPreference.setKey("global.orientation");
    	// The stored value is one of these three strings, and the labels come from the array in
    	// the same order, so the array must list portrait, landscape and sensor in that order.
    	screenOrientationPreference.setEntryValues(new CharSequence[] { "portrait", "landscape", "sensor" });
    	screenOrientationPreference.setEntries(R.array.preference_orientations);
    	screenOrientationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
											  Object newValue) {
				WorldActivity world = mApp.getWorld();
				// Returning false rejects the change, so nothing is saved and the orientation can
				// only be changed while a world is running.
				if (world == null) {
					return false;	
				}
				else {
					String v = (String)newValue;
					if (v.equals("portrait")) {
						world.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					else if (v.equals("landscape")) {
						world.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					else {
						world.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				}
				
					
				return true;
			}
		});
    	// On that device model the orientation list is shown but cannot be opened.
    	if (Build.MODEL.equals("SO-01B")) {
    		screenOrientationPreference.setEnabled(false);
    	}
    	    	
    	// Tools
    	PreferenceCategory toolsCategory = new PreferenceCategory(this);
    	toolsCategory.setTitle(R.string.preference_tools_category);
    	rootScreen.addPreference(toolsCategory);
    	
    	Preference homeSwitchPreference = createHomeSwitchPreference();
    	toolsCategory.addPreference(homeSwitchPreference);
    	
    	Preference defaultsClearPreference = new Preference(this);
    	defaultsClearPreference.setTitle(R.string.preference_tools_cleardefaults);
    	defaultsClearPreference.setKey("cleardefaults");
    	// Not persistent: the entry only runs an action and stores no value. Its key lets onResume
    	// find it again.
    	defaultsClearPreference.setPersistent(false);
    	defaultsClearPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears the preferred activities of this package, so the next Home press asks
				// again. The entry then greys itself out until onResume finds this package as home
				// once more.
				KeeworldPreferences.this.getPackageManager().clearPackagePreferredActivities(KeeworldPreferences.this.getApplicationInfo().packageName);
				preference.setEnabled(false);
				preference.setSummary(R.string.preference_tools_cleardefaults_disabled);
				return true;
			}
    	});
    	toolsCategory.addPreference(defaultsClearPreference);
    	
    	// UI Components
    	PreferenceCategory uiComponentsCategory = new PreferenceCategory(this);
    	uiComponentsCategory.setTitle(R.string.preference_ui_comp_category);
    	rootScreen.addPreference(uiComponentsCategory);
 
    	CheckBoxPreference wheelOnRightPreference = new CheckBoxPreference(this);
    	wheelOnRightPreference.setKey(PREFERENCE_KEY_WHEEL_ON_RIGHT_SIDE);
    	wheelOnRightPreference.setDefaultValue(true);
    	wheelOnRightPreference.setTitle(R.string.preference_ui_wheel_on_right_title);
    	wheelOnRightPreference.setSummary(R.string.preference_ui_wheel_on_right_desc);
    	wheelOnRightPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean onRight = (Boolean)newValue;
				// Writes the value itself and returns the result of commit, so a failed write also
				// rejects the checkbox change.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				return sp.edit().putBoolean(PREFERENCE_KEY_WHEEL_ON_RIGHT_SIDE, onRight).commit();
			}
    	});
    	// When the integer resource mode equals 2, the checkbox is disabled and shows a different
    	// summary while keeping its default of true.
    	if (this.getResources().getInteger(R.integer.mode) == 2) {
    		wheelOnRightPreference.setSummary(R.string.preference_ui_wheel_pro_only);
    		wheelOnRightPreference.setEnabled(false);
    	}
    	uiComponentsCategory.addPreference(wheelOnRightPreference);
    	    	
    	Preference pocketinsPreference = createPocketinsScreen();
    	uiComponentsCategory.addPreference(pocketinsPreference);
    	
    	Preference dockPreference = createDockScreen();
    	uiComponentsCategory.addPreference(dockPreference);

    	 //About
        PreferenceCategory sysCategory = new PreferenceCategory(this);
        sysCategory.setTitle(R.string.preference_cat_system);
        rootScreen.addPreference(sysCategory);
        // Resource lookups run inside the try, so a failure leaves the system category without the
        // version entry instead of aborting onCreate.
        try {
        	Preference versionLabel = new Preference(this);
            Resources res = this.getResources();
            versionLabel.setTitle(res.getString(R.string.preference_system_version) + ": " + res.getString(R.string.version_string));
            versionLabel.setSummary(R.string.preference_system_copyright);
            sysCategory.addPreference(versionLabel);
        }
        catch (Exception ex) {}

        this.setPreferenceScreen(rootScreen);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Preference p = this.findPreference("cleardefaults");
		if (p != null) {
        	Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        	homeIntent.addCategory(Intent.CATEGORY_HOME);
        	// With flags 0, resolveActivity returns the activity Home would launch. When no
        	// default is set, it returns the system chooser, whose package differs, so the entry
        	// stays disabled.
        	ResolveInfo info = this.getPackageManager().resolveActivity(homeIntent, 0);
        	if ((info != null) && (info.activityInfo != null) && (info.activityInfo.packageName.equals(this.getApplicationInfo().packageName))) {
        		p.setEnabled(true);
        		p.setSummary(R.string.preference_tools_cleardefaults_summary);
        	}
        	else {
        		p.setEnabled(false);
        		p.setSummary(R.string.preference_tools_cleardefaults_disabled);
        	}
        }
	}
	
	private Preference createThemesScreen() {
		Preference p = new Preference(this);
		p.setTitle(R.string.themes);
		p.setSummary(R.string.themes_summary);
		p.setIntent(new Intent(this, ThemeSelectorActivity.class));
		return p;
	}
	
	private Preference createLayersScreen() {
		Preference p = new Preference(this);
		p.setTitle(R.string.layers);
		p.setSummary(R.string.layers_summary);
		p.setIntent(new Intent(this, LayersPreferenceActivity.class));
		return p;
	}
	
	private Preference createHomeSwitchPreference() {
    	Preference p = new Preference(this);
    	p.setTitle(R.string.homeswitch);
    	p.setSummary(R.string.homeswitch_summary);
    	
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.addCategory(Intent.CATEGORY_HOME);
    	// Wrapping in a chooser forces the picker to appear even when a default home app is
    	// already set.
    	p.setIntent(Intent.createChooser(intent, getText(R.string.homeswitch)));
    	
    	return p;
    }
	
	private Preference createPocketinsScreen() {
		Preference p = new Preference(this);
		p.setTitle(R.string.preference_ui_pocketins_title);
		p.setSummary(R.string.preference_ui_pocketins_desc);
		p.setIntent(new Intent(this, PocketinsPreferenceActivity.class));
		return p;
	}
	
	private Preference createDockScreen() {
		Preference p = new Preference(this);
		p.setTitle(R.string.preference_ui_dock_title);
		p.setIntent(new Intent(this, DockPreferenceActivity.class));
		return p;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case DIALOG_COMINGSOON:
				dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.comingsoon)
			        .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
			        	
			        })
			        .create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
}
