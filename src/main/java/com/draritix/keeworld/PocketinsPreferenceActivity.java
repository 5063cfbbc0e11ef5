/*
 * Builds a preference screen in code with a "show" checkbox and a "clear" entry for each of
 * Facebook and Twitter. Each checkbox listener writes its own boolean to the default shared
 * preferences and adds or removes that service's pocketin in the pocket named "pocket.connections"
 * of a pocket layer in mApp.layers. The result of the commit is returned, and it decides whether
 * the checkbox takes the new value. Each clear entry removes that service's stored keys and then
 * asks every pocket layer type to reconfigure that service's pocketins. The Facebook clear entry
 * also logs out with the token it removed.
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

import com.facebook.android.Facebook;
import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.layers.Layer;
import com.draritix.keeworld.layers.PocketLayerType;
import com.draritix.keeworld.pocket.FacebookPocketin;
import com.draritix.keeworld.pocket.Pocket;
import com.draritix.keeworld.pocket.Pocketin;
import com.draritix.keeworld.pocket.TwitterPocketin;

import java.io.IOException;
import java.net.MalformedURLException;

public class PocketinsPreferenceActivity extends PreferenceActivity {
	/**
	 * Set in onCreate so that the anonymous listeners can reach the activity as a Context.
	 */
	private Context context;
	private KeeworldApplication mApp;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		this.mApp = (KeeworldApplication) this.getApplication();
		
		PreferenceManager manager = this.getPreferenceManager();
		PreferenceScreen rootScreen = manager.createPreferenceScreen(this);
		
		CheckBoxPreference fbShowPreference = new CheckBoxPreference(this);
		fbShowPreference.setKey("facebookPocketin.show");
		// With a default of true, a key that has never been set counts as shown.
		fbShowPreference.setDefaultValue(true);
		fbShowPreference.setTitle(R.string.preference_ui_facebook_show);
		fbShowPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isDisplayed = (Boolean) newValue;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("facebookPocketin.show", isDisplayed);

				// The commit happens before any layer is changed, and its result becomes the
				// listener's return value, so a failed write leaves the checkbox unchanged while
				// the layers are still updated.
				boolean success = editor.commit();
				
				// Layers whose type is not a PocketLayerType are skipped, and the break at the end
				// of the body means only the first pocket layer type is changed.
				for(Layer l : mApp.layers) {
					if(!(l.getType() instanceof PocketLayerType)) {
						continue;
					}
					PocketLayerType lt = (PocketLayerType) l.getType();
					
					for(Pocket pocket : lt.getPockets()) {
						if("pocket.connections".equals(pocket.getName())) {
							if(isDisplayed) {
								// The second argument is passed as null.
								lt.addPocketin(pocket, null, FacebookPocketin.class);
							} else {
								// Only the first FacebookPocketin is removed, and the loop is left
								// at once, so iteration never goes on over the changed collection.
								for(Pocketin pin : pocket.getPocketins()) {
									if(pin instanceof FacebookPocketin) {
										pocket.removePocketin(pin);
										break;
									}
								}
							}
							// Only the first pocket named "pocket.connections" is handled, whether
							// a pocketin was added or removed.
							break;
						}
					}
					
					break;
				}
				
				return success;
			}
		});
		rootScreen.addPreference(fbShowPreference);
		
		Preference facebookClearPreference = new Preference(this);
		facebookClearPreference.setTitle(R.string.preference_ui_facebookclear);
		facebookClearPreference.setKey("facebookPocketin.token");
		// The entry acts as a button and stores no value. Its key only names the token entry that
		// is read below.
		facebookClearPreference.setPersistent(false);
		facebookClearPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				// The token is read before the keys are removed so that it can still be used for
				// the logout.
				String token = sp.getString(preference.getKey(), null);
				// The token, the last notification check, the expiry and the notification count
				// are removed in a single commit.
				sp.edit().remove(preference.getKey()).remove("facebookPocketin.lastNotificationCheck").remove("facebookPocketin.expires").remove("facebookPocketin.numOfNotifications").commit();
				
				if(token != null) {
					Facebook f = new Facebook();
					f.setAccessToken(token);
					// Logout failures are ignored, and the stored keys are already gone by this
					// point.
					try {
						f.logout(context);
					} catch (MalformedURLException e) {
					} catch (IOException e) {
					}
				}
				
				// There is no break here, unlike the show listener, so every pocket layer type in
				// the list is reconfigured.
				for(Layer l : mApp.layers) {
					if(!(l.getType() instanceof PocketLayerType)) {
						continue;
					}
					PocketLayerType lt = (PocketLayerType) l.getType();
					lt.reconfigurePocketins(FacebookPocketin.class);
				}
				
				return true;
			}
		});
		rootScreen.addPreference(facebookClearPreference);
		
		CheckBoxPreference twitterShowPreference = new CheckBoxPreference(this);
		twitterShowPreference.setKey("twitterPocketin.show");
		twitterShowPreference.setDefaultValue(true);
		twitterShowPreference.setTitle(R.string.preference_ui_twitter_show);
		twitterShowPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isDisplayed = (Boolean) newValue;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				// Unlike the Facebook listener, the write is committed only after the layers have
				// been changed, at the return.
				editor.putBoolean("twitterPocketin.show", isDisplayed);

				for(Layer l : mApp.layers) {
					if(!(l.getType() instanceof PocketLayerType)) {
						continue;
					}
					PocketLayerType lt = (PocketLayerType) l.getType();
					
					// The label lets the removal exit both loops. When shown, there is no break
					// after a match, so every pocket named "pocket.connections" in this type gets
					// a TwitterPocketin.
					pockets: for(Pocket pocket : lt.getPockets()) {
						if("pocket.connections".equals(pocket.getName())) {
							if(isDisplayed) {
								lt.addPocketin(pocket, null, TwitterPocketin.class);
							} else {
								for(Pocketin pin : pocket.getPocketins()) {
									if(pin instanceof TwitterPocketin) {
										pocket.removePocketin(pin);
										break pockets;
									}
								}
							}
						}
					}
					
					// As with Facebook, only the first pocket layer type is changed.
					break;
				}
				
				return editor.commit();
			}
		});
		rootScreen.addPreference(twitterShowPreference);
		
		Preference twitterClearPreference = new Preference(this);
		twitterClearPreference.setTitle(R.string.preference_ui_twitterclear);
		twitterClearPreference.setKey("twitterPocketin.token");
		twitterClearPreference.setPersistent(false);
		twitterClearPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				// The token, the verifier and the last notification check are removed. Unlike
				// Facebook, no logout call is made.
				sp.edit().remove("twitterPocketin.token").remove("twitterPocketin.verifier").remove("twitterPocketin.lastNotificationCheck").commit();
				
				for(Layer l : mApp.layers) {
					if(!(l.getType() instanceof PocketLayerType)) {
						continue;
					}
					PocketLayerType lt = (PocketLayerType) l.getType();
					lt.reconfigurePocketins(TwitterPocketin.class);
				}
				
				return true;
			}
		});
		rootScreen.addPreference(twitterClearPreference);
		
		// Nothing appears until the built screen is attached here.
		this.setPreferenceScreen(rootScreen);
	}
}
