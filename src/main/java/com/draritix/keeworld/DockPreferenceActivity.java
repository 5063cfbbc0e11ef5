/*
 * Builds the dock settings screen in code from two checkboxes: one shows or hides the dock, and
 * the other shows or hides app names and is enabled only while the first is checked. Each change
 * listener writes the new boolean to the default shared preferences itself and returns the commit
 * result.
 */
package com.draritix.keeworld;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.draritix.keeworldlstar.R;

public class DockPreferenceActivity extends PreferenceActivity {

	/**
	 * Kept so the anonymous listeners can reach the default shared preferences; it is this
	 * activity.
	 */
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		final PreferenceManager manager = getPreferenceManager();
		PreferenceScreen rootScreen = manager.createPreferenceScreen(this);
		final CheckBoxPreference prefEnabled = new CheckBoxPreference(this);
		final CheckBoxPreference prefShowNames = new CheckBoxPreference(this);
		
		prefEnabled.setKey("dock.show");
		prefEnabled.setDefaultValue(true);
		prefEnabled.setTitle(R.string.preference_ui_dock_enabled_title);
		prefEnabled.setSummary(R.string.preference_ui_dock_enabled_desc);
		prefEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				boolean showDock = ((Boolean)newValue).booleanValue();
				// Greys out the names checkbox as soon as the dock is turned off, leaving its
				// stored value unchanged.
				prefShowNames.setEnabled(showDock);
				// If commit returns false, the change is refused and the checkbox keeps its old
				// state.
				return sp.edit().putBoolean("dock.show", showDock).commit();
			}
		});
		rootScreen.addPreference(prefEnabled);
		
		// Matches the names checkbox's starting enabled state to the dock checkbox, as the first
		// listener does on later changes.
		prefShowNames.setEnabled(prefEnabled.isChecked());
		prefShowNames.setKey("dock.app.names.show");
		prefShowNames.setDefaultValue(true);
		prefShowNames.setTitle(R.string.preference_ui_dock_show_app_names_title);
		prefShowNames.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				return sp.edit().putBoolean("dock.app.names.show", ((Boolean)newValue).booleanValue()).commit();
			}
		});
		rootScreen.addPreference(prefShowNames);
		
		setPreferenceScreen(rootScreen);
	}
	
}
