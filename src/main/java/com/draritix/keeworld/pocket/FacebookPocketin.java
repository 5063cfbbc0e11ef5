/*
 * Shows the signed-in user's Facebook news feed as ribbon items and keeps a count of newer posts
 * as the pocketin's notification number. onLoad and onReconfigure restore the token, the count and
 * the last check time from the default SharedPreferences under "facebookPocketin.*" keys, and
 * onLoad posts checkNotificationsRunnable when the session is valid. onRibbonShow starts a
 * TaskExecutor thread that fetches feed pages into actionItems under mLock. getActionItem asks
 * that thread for the next page as the list nears its end, and onRibbonHide stops it. Signing in
 * goes through facebook.authorize with loginListener, which saves the token and starts the
 * notification checks.
 */
package com.draritix.keeworld.pocket;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.WorldActivity;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPocketin extends Pocketin {
	
	private static final String APPLICATION_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Target for an entry that has no link of its own and is not a status.
	 */
	private static final Uri MY_LINK = Uri.parse("http://touch.facebook.com/?w2m#home.php");
	
	/**
	 * Per-type entry icons picked in the JOB_QUERY loop; loaded in onLoad and onReloadGL, released
	 * in onUnload.
	 */
	private Texture defaultIcon;
	private Texture linkIcon;
	private Texture videoIcon;
	private Texture imageIcon;
	private Texture eventIcon;
	/**
	 * Ribbon worker: created in onRibbonShow, stopped and set to null in onRibbonHide, both under
	 * mLock.
	 */
	private TaskExecutor mTasker;
	private boolean enabled = true;
	/**
	 * Set by onPause; while true, checkNotificationsRunnable stops re-posting itself.
	 */
	private boolean isPaused = false;

	/**
	 * Errors and cancel are ignored, so a failed sign-in leaves the session as it was.
	 */
	private Facebook.DialogListener loginListener = new Facebook.DialogListener() {
		@Override
		public void onFacebookError(FacebookError e) {}
		
		@Override
		public void onError(DialogError e) {}
		
		@Override
		public void onComplete(Bundle values) {
			/* save token and exp date to shared prefs */
			saveFacebookDetails();
			
			WorldActivity world = mApp.getWorld();
			if(world != null && facebook.isSessionValid()) {
				// A missing stored check time falls back to the current time in UTC, so earlier
				// posts are not counted.
				lastNotificationCheck = PreferenceManager.getDefaultSharedPreferences(mApp).getString("facebookPocketin.lastNotificationCheck", isoDateFormatter.format(new Date()));
				world.postRunnable(checkNotificationsRunnable);
			}
		}
		
		@Override
		public void onCancel() {}
	};
	/**
	 * Guards actionItems, actionItemsCount and the mTasker swaps between the worker thread and the
	 * ribbon callers.
	 */
	private Object[] mLock = {};
	private ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	/**
	 * Copy of actionItems.size(), updated with every add and clear so getActionItem can
	 * bound-check under the same lock.
	 */
	private int actionItemsCount = 0;
	/**
	 * Reset to 0 when a feed page loads and raised by each new-post check; written to preferences
	 * after both.
	 */
	private int numOfNotifications = 0;
	/**
	 * True from onRibbonShow until the first page parses without an error object.
	 */
	private boolean isLoading = true;
	/**
	 * UTC time in isoDateFormatter's pattern, sent as "since" by the new-post check.
	 */
	private String lastNotificationCheck = null;
	/** Uptime at which the pending 10-minute re-post of checkNotificationsRunnable runs. */
	private long nextNotificationCheck = 0;
	/**
	 * Starts a one-shot executor for the new-post count, then re-posts itself every 10 minutes
	 * (10*60*1000 = 600000 ms) while the session is valid and the pocketin is not paused. A run
	 * posted by load, resume or sign-in before a pending re-post is due re-posts nothing, so only
	 * one chain of checks runs.
	 */
	private Runnable checkNotificationsRunnable = new Runnable() {
		@Override
		public void run() {
			// queryNewNews is called before start, so the first loop pass runs the check; with
			// dieOnNoJob the thread then ends.
			TaskExecutor ex = new TaskExecutor();
			ex.setDieOnNoJob(true);
			ex.setLastQueryEnd(lastNotificationCheck);
			ex.queryNewNews();
			ex.start();
			WorldActivity world = mApp.getWorld();
			if(world != null && facebook.isSessionValid() && !isPaused && SystemClock.uptimeMillis() >= nextNotificationCheck) {
				nextNotificationCheck = SystemClock.uptimeMillis() + 10 * 60 * 1000;
				world.postDelayedRunnable(checkNotificationsRunnable, 10 * 60 * 1000);
			}
		}
	};
	/**
	 * Holds the access token and expiry that are restored from and saved to preferences.
	 */
	private Facebook facebook = new Facebook();
	/**
	 * The pattern has no zone field; the constructor sets UTC, so every formatted time is a UTC
	 * wall-clock time without an offset.
	 */
	private final SimpleDateFormat isoDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private FacebookPocketin self;
	
	/**
	 * Worker thread with a single job slot: JOB_QUERY loads one feed page into actionItems,
	 * JOB_CHECKNEW counts posts since lastQueryEnd. A new request overwrites a job still pending,
	 * so repeated queryMore calls collapse into one fetch.
	 */
	private class TaskExecutor extends Thread {
		private static final int JOB_QUERY = 1;
		private static final int JOB_CHECKNEW = 2;
		private static final int JOB_NONE = 0;
		private Object[] mGoLock = {};
		
		/**
		 * go stays 1 until die sets it to 0.
		 */
		private int nextJob = JOB_NONE, go = 1;
		/**
		 * For feed pages, the created_time of the last item read, sent as "until" to fetch the
		 * next older page; for the check, the start time sent as "since".
		 */
		private String lastQueryEnd;
		/**
		 * When true, the thread returns once a job finishes with nothing pending; it must be set
		 * before start.
		 */
		private boolean dieOnNoJob = false;

		public void setLastQueryEnd(String lastQueryEnd) {
			this.lastQueryEnd = lastQueryEnd;
		}

		@Override
		public void run() {
			setName("FacebookPocketin Task Thread");
			
			int job;
			while(true) {
				synchronized(mGoLock) {
					if(go != 1)return;
					job = nextJob;
					// Taken off under the lock, so a queryMore() that arrives during the job stays
					// pending.
					nextJob = JOB_NONE;
				}
				if(job == JOB_QUERY) {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("fields", "type,from,message,name,link,created_time");
						bundle.putString("limit", "25");
						// The first page has no bound and returns the newest entries.
						if(lastQueryEnd != null)
							bundle.putString("until", Uri.encode(lastQueryEnd));


						String response = facebook.request("me/home", bundle);
						JSONObject o;
						// A null response changes nothing, and the thread goes on to wait for the
						// next job.
						if(response != null) {
							o = new JSONObject(response);
							if(o.has("error")) {
								String type = o.getJSONObject("error").getString("type");
								// Only OAuthException is handled; other error types are dropped
								// and the thread keeps waiting.
								if(type.equals("OAuthException")) {
									/* Ask for login, and die */
									WorldActivity world = mApp.getWorld();
									if(world != null) {
										// Clearing the stored details and re-authorizing are
										// posted to the world rather than run on this worker
										// thread.
										world.postRunnable(new Runnable() {
											@Override
											public void run() {
												destroyFacebookDetails();
												facebook.authorize(mApp.getWorld(), APPLICATION_ID, new String[]{"read_stream","offline_access"}, loginListener);
											}
										});
									}
									die();
								}
							} else {
								JSONArray data = o.getJSONArray("data");
								// The count resets because the user is now reading the feed. The
								// posted runnable reads numOfNotifications when it runs.
								isLoading = false;
								numOfNotifications = 0;
								WorldActivity world = mApp.getWorld();
								if(world != null) {
									world.postRunnable(new Runnable() {
										@Override
										public void run() {
											SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
											sp.edit().putInt("facebookPocketin.numOfNotifications", numOfNotifications).commit();
										}
									});
								}
								ActionItem item;
								Intent intent;
								String type;
								StringBuilder message;
								Texture texture;
								int l = data.length();
								for(int i=0;i<l;i++) {
									o = data.getJSONObject(i);
									// Text is the sender's name, then the message, or the entry's
									// name if there is no message.
									message = new StringBuilder(o.getJSONObject("from").getString("name"));
									
									if(o.has("message")) {
										message.append('\n').append(o.getString("message"));
									} else if(o.has("name")) {
										message.append('\n').append(o.getString("name"));
									}
									
									// Chosen in this order: the entry's link, then the sender's
									// profile for a status, then MY_LINK.
									if(o.has("link")) {
										intent = new Intent(Intent.ACTION_VIEW, Uri.parse(o.getString("link")));
									} else if(o.getString("type").equals("status")) {
										intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://touch.facebook.com/?w2m#/profile.php?id="+o.getJSONObject("from").getString("id")));
									} else {
										intent = new Intent(Intent.ACTION_VIEW, MY_LINK);
									}
									
									type = o.getString("type");
									if(type.equals("link")) {
										texture = linkIcon;
									} else if(type.equals("photo")) {
										texture = imageIcon;
									} else if(type.equals("video")) {
										texture = videoIcon;
									} else if(type.equals("event")) {
										texture = eventIcon;
									} else {
										texture = defaultIcon;
									}
									
									// Advanced per item, so after a 25-entry page the next
									// queryMore asks for entries until the 25th one's time.
									lastQueryEnd = o.getString("created_time");
									
									item = new ActionItem(message.toString(), texture, intent);
									
									synchronized(mLock) {
										actionItems.add(item);
										actionItemsCount = actionItems.size();
									}
									// The layer is told after each item, so items appear one by
									// one as the page is parsed.
									getPocket().getLayer().notifyActionItemReload(self);
								}
							}
						}
					} catch (MalformedURLException e) {
						Log.e("keeworld", "Bad URI when requesting facebook.", e);
					} catch (IOException e) {
						Log.e("keeworld", "IO error (no network?) when requesting facebook.", e);
					} catch (JSONException e) {
						Log.e("keeworld", "Bad JSON from facebook when requesting facebook.", e);
					}
				} else if (job == JOB_CHECKNEW) {
					try {
						Bundle bundle = new Bundle();
						bundle.putString("fields", "created_time");
						bundle.putString("limit", "500");
						// The check requests only created_time, for up to 500 entries.
						bundle.putString("since", Uri.encode(lastQueryEnd));

						String response = facebook.request("me/home", bundle);
						JSONObject o;
						if(response != null) {
							o = new JSONObject(response);
							if(o.has("error")) {
								String type = o.getJSONObject("error").getString("type");
								if(type.equals("OAuthException")) {
									/* Forget the session, and die */
									WorldActivity world = mApp.getWorld();
									if(world != null) {
										world.postRunnable(new Runnable() {
											@Override
											public void run() {
												// Unlike the page query, the check only forgets the
												// session and does not ask for a new login.
												destroyFacebookDetails();
											}
										});
									}
									die();
								}
							} else {
								JSONArray data = o.getJSONArray("data");
								// Adds at most 500 per check because of the limit above.
								numOfNotifications += data.length();
								// The next check starts from now in UTC, matching
								// isoDateFormatter's zone.
								lastNotificationCheck = isoDateFormatter.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
								getPocket().getLayer().requestRender();
								WorldActivity world = mApp.getWorld();
								if(world != null) {
									world.postRunnable(new Runnable() {
										@Override
										public void run() {
											SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
											sp.edit()
											  .putString("facebookPocketin.lastNotificationCheck", lastNotificationCheck)
											  .putInt("facebookPocketin.numOfNotifications", numOfNotifications)
											  .commit();
										}
									});
								}
							}
						}
					} catch (MalformedURLException e) {
						Log.e("keeworld", "Bad URI when requesting facebook.", e);
					} catch (IOException e) {
						Log.e("keeworld", "IO error (no network?) when requesting facebook.", e);
					} catch (JSONException e) {
						Log.e("keeworld", "Bad JSON from facebook when requesting facebook.", e);
					}
				}
				
				// The job slot is checked again after the job, because a request may have arrived
				// while it ran.
				boolean noPendingJob = false;
				synchronized(mGoLock) {
					if(nextJob == JOB_NONE) {
						noPendingJob = true;
						if(dieOnNoJob) {
							return;
						}
					}
				}
				if(noPendingJob) {
					// Checked again on this thread's monitor, where queryMore, queryNewNews and die
					// notify after setting the job, so a notifyAll sent since the check above is
					// not missed.
					synchronized(this) {
						try {
							// Waits with no timeout; only queryMore, queryNewNews or die wake it.
							if(nextJob == JOB_NONE && go == 1) wait();
						} catch (InterruptedException e) {}
					}
				}
			}
		}
		
		/**
		 * Called from getActionItem whenever a position near the end is read.
		 */
		public void queryMore() {
			synchronized(mGoLock) {
				nextJob = JOB_QUERY;
			}
			synchronized (this) {
				notifyAll();
			}
		}
		
		public void queryNewNews() {
			synchronized(mGoLock) {
				nextJob = JOB_CHECKNEW;
			}
			synchronized (this) {
				notifyAll();
			}
		}

		/**
		 * Clearing nextJob as well means a queued job is not run after die.
		 */
		public void die() {
			synchronized(mGoLock) {
				go = 0;
				nextJob = JOB_NONE;
			}
			synchronized (this) {
				notifyAll();
			}
		}

		public void setDieOnNoJob(boolean dieOnNoJob) {
			this.dieOnNoJob = dieOnNoJob;
		}
	}

	/**
	 * The formatter is switched to UTC here, before any formatting can happen.
	 */
	public FacebookPocketin(Pocket pocket, float x, float y) {
		super(pocket, x, y);
		isoDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		self = this;
	}

	@Override
	public void onReconfigure() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
		enabled = sp.getBoolean("facebookPocketin.enabled", true);
		if(!enabled) {
			getPocket().removePocketin(self);
		} else {
			String token = sp.getString("facebookPocketin.token", null);
			facebook.setAccessToken(token);
			facebook.setAccessExpires(sp.getLong("facebookPocketin.expires", 0));
			numOfNotifications = sp.getInt("facebookPocketin.numOfNotifications", 0);
			lastNotificationCheck = sp.getString("facebookPocketin.lastNotificationCheck", isoDateFormatter.format(new Date()));
		}
	}

	@Override
	public String getName() {
		return "Facebook";
	}
	
	@Override
	public void onPause() {
		// Only sets the flag; an already-posted delayed check still runs once, starts its executor
		// and then stops the chain.
		isPaused  = true;
	}
	
	@Override
	public void onResume() {
		isPaused  = false;
		WorldActivity world = mApp.getWorld();
		if(world != null && facebook.isSessionValid()) {
			lastNotificationCheck = PreferenceManager.getDefaultSharedPreferences(mApp).getString("facebookPocketin.lastNotificationCheck", isoDateFormatter.format(new Date()));
			world.postRunnable(checkNotificationsRunnable);
		}
	}

	/**
	 * Stores the enabled flag together with the token and expiry, so onLoad and onReconfigure can
	 * restore them.
	 */
	private void saveFacebookDetails() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
		sp.edit()
		  .putBoolean("facebookPocketin.enabled", enabled)
		  .putString("facebookPocketin.token", facebook.getAccessToken())
		  .putLong("facebookPocketin.expires", facebook.getAccessExpires())
		  .commit();
	}
	
	/**
	 * Removes every facebookPocketin key, so after this the next onLoad sees enabled as true and
	 * has no token to restore.
	 */
	private void destroyFacebookDetails() {
		facebook.setAccessToken(null);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
		sp.edit()
		  .remove("facebookPocketin.enabled")
		  .remove("facebookPocketin.token")
		  .remove("facebookPocketin.expires")
		  .remove("facebookPocketin.lastNotificationCheck")
		  .remove("facebookPocketin.numOfNotifications")
		  .commit();
	}

	@Override
	public int getNumOfNotifications() {
		return numOfNotifications;
	}

	@Override
	public boolean isRibbonLoading() {
		return isLoading;
	}

	@Override
	public ActionItem getActionItem(int position) {
		synchronized(mLock) {
			if(position < actionItemsCount) {
				if(position >= actionItemsCount-8) {
					/* query more from facebook */
					mTasker.queryMore();
				}
				return actionItems.get(position);
			}
		}
		return null;
	}

	@Override
	public void onRibbonHide() {
		synchronized(mLock) {
			mTasker.die();
			mTasker = null;
			actionItems.clear();
			actionItemsCount = 0;
		}
	}

	@Override
	public boolean onRibbonShow() {
		if(facebook.isSessionValid()) {
			/* mode 2 is the demo mode */
			if(mApp.getMode() == 2) {
				mApp.getWorld().showDemoMessage(R.string.demo_facebook);
			} else {
				isLoading = true;
				synchronized(mLock) {
					// This worker keeps waiting for queryMore calls after its first page, until
					// onRibbonHide calls die.
					mTasker = new TaskExecutor();
					mTasker.queryMore();
					mTasker.start();
				}
				return true;
			}
		} else {
			facebook.authorize(mApp.getWorld(), APPLICATION_ID, new String[]{"read_stream","offline_access"}, loginListener);
		}
		return false;
	}

	@Override
	public boolean onLoad() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
		enabled = sp.getBoolean("facebookPocketin.enabled", true);
		if(!enabled) return false;

		String token = sp.getString("facebookPocketin.token", null);
		// A missing token leaves the client's current token in place.
		if(token != null) {
			facebook.setAccessToken(token);
			facebook.setAccessExpires(sp.getLong("facebookPocketin.expires", 0));
		}
		numOfNotifications = sp.getInt("facebookPocketin.numOfNotifications", 0);

		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_facebook", R.drawable.pocketin_facebook));
		defaultIcon = TextureLoader.load(defaultIcon, mThemeManager.getDrawable("pocketin_facebook_item", R.drawable.pocketin_facebook_item));
		linkIcon = TextureLoader.load(linkIcon, mThemeManager.getDrawable("pocketin_facebook_link", R.drawable.pocketin_facebook_link));
		videoIcon = TextureLoader.load(videoIcon, mThemeManager.getDrawable("pocketin_facebook_video", R.drawable.pocketin_facebook_video));
		imageIcon = TextureLoader.load(imageIcon, mThemeManager.getDrawable("pocketin_facebook_image", R.drawable.pocketin_facebook_image));
		eventIcon = TextureLoader.load(eventIcon, mThemeManager.getDrawable("pocketin_facebook_event", R.drawable.pocketin_facebook_event));
		WorldActivity world = mApp.getWorld();
		if(world != null && facebook.isSessionValid()) {
			// The default is the current time as a UTC string; it is used only when no check time
			// has been stored yet.
			lastNotificationCheck = sp.getString("facebookPocketin.lastNotificationCheck", isoDateFormatter.format(Calendar.getInstance(TimeZone.getTimeZone("GMT+0")).getTime()));
			world.postRunnable(checkNotificationsRunnable);
		}
		return true;
	}

	@Override
	public void onUnload() {
		// Releases the icon and the five entry textures that onLoad loaded.
		TextureLoader.unload(mTexture);
		TextureLoader.unload(defaultIcon);
		TextureLoader.unload(linkIcon);
		TextureLoader.unload(videoIcon);
		TextureLoader.unload(imageIcon);
		TextureLoader.unload(eventIcon);
	}

	@Override
	public void onReloadGL() {
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_facebook", R.drawable.pocketin_facebook));
		defaultIcon = TextureLoader.load(defaultIcon, mThemeManager.getDrawable("pocketin_facebook_item", R.drawable.pocketin_facebook_item));
		linkIcon = TextureLoader.load(linkIcon, mThemeManager.getDrawable("pocketin_facebook_link", R.drawable.pocketin_facebook_link));
		videoIcon = TextureLoader.load(videoIcon, mThemeManager.getDrawable("pocketin_facebook_video", R.drawable.pocketin_facebook_video));
		imageIcon = TextureLoader.load(imageIcon, mThemeManager.getDrawable("pocketin_facebook_image", R.drawable.pocketin_facebook_image));
		eventIcon = TextureLoader.load(eventIcon, mThemeManager.getDrawable("pocketin_facebook_event", R.drawable.pocketin_facebook_event));
	}

	@Override
	public String getItemName() {
		return "pocket_bl.pocketin_facebook";
	}
}
