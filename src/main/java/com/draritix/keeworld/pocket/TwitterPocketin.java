package com.draritix.keeworld.pocket;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draritix.keeworldlstar.R;
import com.draritix.keeworld.ActionItem;
import com.draritix.keeworld.WorldActivity;
import com.draritix.opengl.Texture;
import com.draritix.opengl.TextureLoader;

import java.util.ArrayList;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The home timeline of the signed-in Twitter user. The sign-in is kept in two preferences:
 * "twitterPocketin.token" holds the access token and "twitterPocketin.verifier" its secret.
 */
public class TwitterPocketin extends Pocketin {
	
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * Twitter sends the browser here after the user authorises; the verifier comes back as its
	 * oauth_verifier parameter.
	 */
	private static final Uri CALLBACK_URI = Uri.parse("keeworld-twitter://callback");
	
	private Texture itemIcon;
	private TwitterFactory factory = new TwitterFactory(new ConfigurationBuilder()
			.setOAuthConsumerKey(CONSUMER_KEY)
			.setOAuthConsumerSecret(CONSUMER_SECRET)
			.build());
	private AccessToken accessToken = null;
	/**
	 * Set while the user is signing in in the browser, until the verifier comes back.
	 */
	private RequestToken requestToken = null;
	private Thread mLoader;
	private boolean isPaused = false;
	/**
	 * An empty array used only as the lock for mLoader, actionItems and actionItemsCount.
	 */
	private Object[] mLock = {};
	private ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	/**
	 * Kept equal to actionItems.size() under mLock. getActionItem reads it to bound positions
	 * while the loader is still adding.
	 */
	private int actionItemsCount = 0;
	private int numOfNotifications = 0;
	private boolean isLoading = true;
	private long lastNotificationCheck = 0;
	/**
	 * Counts the new tweets on a one-shot thread, then re-posts itself every 10 minutes
	 * (10*60*1000 = 600000 ms) while signed in and the pocketin is not paused.
	 */
	private Runnable checkNotificationsRunnable = new Runnable() {
		@Override
		public void run() {
			// Token and check time are copied before the thread starts, so the check uses the
			// values from when it was posted.
			final AccessToken token = accessToken;
			if(token == null) return;
			final long since = lastNotificationCheck;
			new Thread() {
				@Override
				public void run() {
					setName("TwitterPocketin Check Thread");
					try {
						// Up to 200 tweets, the most one request returns; the count replaces the
						// last one, since the check time only moves when the timeline is opened.
						ResponseList<Status> statuses = factory.getInstance(token).getHomeTimeline(new Paging(1, 200));
						int count = 0;
						for(Status status : statuses) {
							if(status.getCreatedAt().getTime() > since) count++;
						}
						numOfNotifications = count;
						getPocket().getLayer().requestRender();
					} catch (TwitterException e) {
						Log.e("keeworld", "Error when checking twitter for new tweets.", e);
					}
				}
			}.start();
			WorldActivity world = mApp.getWorld();
			// Checked again after the check thread has started, so re-posting stops once signed
			// out or paused. The check already started still runs.
			if(world != null && accessToken != null && !isPaused) {
				world.postDelayedRunnable(checkNotificationsRunnable, 10 * 60 * 1000);
			}
		}
	};

	public TwitterPocketin(Pocket pocket, float x, float y) {
		super(pocket, x, y);
	}

	@Override
	public void onReconfigure() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
		readTwitterDetails(sp);
		// A cleared sign-in has no new tweets to show.
		if(accessToken == null) numOfNotifications = 0;
	}

	@Override
	public String getName() {
		return "Twitter";
	}
	
	@Override
	public void onPause() {
		isPaused = true;
	}
	
	@Override
	public void onResume() {
		isPaused = false;
		WorldActivity world = mApp.getWorld();
		if(world == null) return;
		if(requestToken != null) {
			// The browser hands the callback to the world, whose intent then carries the verifier.
			Uri data = world.getIntent().getData();
			// Only the scheme is compared. Any intent with this scheme is taken as the callback.
			if(data != null && CALLBACK_URI.getScheme().equals(data.getScheme())) {
				final RequestToken token = requestToken;
				final String verifier = data.getQueryParameter("oauth_verifier");
				// Cleared before the exchange starts, so a later resume never trades the same
				// request token twice.
				requestToken = null;
				new Thread() {
					@Override
					public void run() {
						setName("TwitterPocketin Sign-in Thread");
						try {
							final AccessToken at = factory.getInstance().getOAuthAccessToken(token, verifier);
							WorldActivity world = mApp.getWorld();
							if(world != null) {
								// The new token, check time and saved details are all set together
								// in one posted runnable.
								world.postRunnable(new Runnable() {
									@Override
									public void run() {
										accessToken = at;
										// Tweets from before the sign-in are not counted.
										lastNotificationCheck = System.currentTimeMillis();
										saveTwitterDetails();
										mApp.getWorld().postRunnable(checkNotificationsRunnable);
									}
								});
							}
						} catch (TwitterException e) {
							Log.e("keeworld", "Error when signing in to twitter.", e);
						}
					}
				}.start();
			}
		}
		if(accessToken != null) {
			// With no saved check time this defaults to now, so tweets older than the sign-in are
			// never counted.
			lastNotificationCheck = PreferenceManager.getDefaultSharedPreferences(mApp).getLong("twitterPocketin.lastNotificationCheck", System.currentTimeMillis());
			world.postRunnable(checkNotificationsRunnable);
		}
	}

	private void readTwitterDetails(SharedPreferences sp) {
		String token = sp.getString("twitterPocketin.token", null);
		String secret = sp.getString("twitterPocketin.verifier", null);
		// Both the token and its secret are needed. If either is missing, the user counts as
		// signed out.
		accessToken = (token != null && secret != null) ? new AccessToken(token, secret) : null;
		lastNotificationCheck = sp.getLong("twitterPocketin.lastNotificationCheck", System.currentTimeMillis());
	}

	private void saveTwitterDetails() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
		sp.edit()
		  .putString("twitterPocketin.token", accessToken.getToken())
		  .putString("twitterPocketin.verifier", accessToken.getTokenSecret())
		  .putLong("twitterPocketin.lastNotificationCheck", lastNotificationCheck)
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
			// Positions beyond the items loaded so far give null, also while the loader is still
			// running.
			if(position < actionItemsCount) {
				return actionItems.get(position);
			}
		}
		return null;
	}

	@Override
	public void onRibbonHide() {
		synchronized(mLock) {
			// A loader still running sees it is no longer current and drops its items.
			mLoader = null;
			actionItems.clear();
			actionItemsCount = 0;
		}
	}

	@Override
	public boolean onRibbonShow() {
		/* mode 2 is the demo mode */
		if(mApp.getMode() == 2) {
			mApp.getWorld().showDemoMessage(R.string.demo_twitter);
			return false;
		}
		// Without a sign-in this sends the user to Twitter in the browser; onResume picks up the
		// verifier when the browser comes back.
		if(accessToken == null) {
			mApp.getWorld().showUserMessage(R.string.usrmsg_twitter_title, R.string.usrmsg_twitter_body);
			new Thread() {
				@Override
				public void run() {
					setName("TwitterPocketin Sign-in Thread");
					try {
						final RequestToken token = factory.getInstance().getOAuthRequestToken(CALLBACK_URI.toString());
						// Set before the browser is opened, so onResume finds it when the browser
						// hands the callback back.
						requestToken = token;
						final WorldActivity world = mApp.getWorld();
						if(world != null) {
							world.postRunnable(new Runnable() {
								@Override
								public void run() {
									world.safeStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(token.getAuthorizationURL())));
								}
							});
						}
					} catch (TwitterException e) {
						Log.e("keeworld", "Error when asking twitter for a sign-in.", e);
					}
				}
			}.start();
			return false;
		}
		isLoading = true;
		// Copied so the loader keeps using the sign-in from show time.
		final AccessToken token = accessToken;
		synchronized(mLock) {
			mLoader = new Thread() {
				@Override
				public void run() {
					setName("TwitterPocketin Task Thread");
					try {
						// The ribbon shows at most 50 tweets.
						ResponseList<Status> statuses = factory.getInstance(token).getHomeTimeline(new Paging(1, 50));
						for(Status status : statuses) {
							ActionItem item = new ActionItem(status.getUser().getName() + '\n' + status.getText(), itemIcon,
									new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + status.getUser().getScreenName() + "/status/" + status.getId())));
							synchronized(mLock) {
								// The ribbon was hidden or shown again since this loader started.
								// It stops without adding, and isLoading is left as it is.
								if(mLoader != this) return;
								actionItems.add(item);
								actionItemsCount = actionItems.size();
							}
						}
						// The timeline has been seen, so the count starts again from now.
						numOfNotifications = 0;
						// The new check time is written to the preferences in a posted runnable.
						lastNotificationCheck = System.currentTimeMillis();
						WorldActivity world = mApp.getWorld();
						if(world != null) {
							world.postRunnable(new Runnable() {
								@Override
								public void run() {
									SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
									sp.edit().putLong("twitterPocketin.lastNotificationCheck", lastNotificationCheck).commit();
								}
							});
						}
					} catch (TwitterException e) {
						Log.e("keeworld", "Error when requesting the twitter timeline.", e);
					}
					// Also reached after a TwitterException, so a failed request still ends the
					// loading state with whatever items were added.
					isLoading = false;
					getPocket().getLayer().notifyActionItemReload(self);
				}
			};
			mLoader.start();
		}
		return true;
	}

	@Override
	public boolean onLoad() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
		readTwitterDetails(sp);

		// Loads mTexture and itemIcon.
		onReloadGL();
		WorldActivity world = mApp.getWorld();
		if(world != null && accessToken != null) {
			world.postRunnable(checkNotificationsRunnable);
		}
		return true;
	}

	@Override
	public void onUnload() {
		TextureLoader.unload(mTexture);
		TextureLoader.unload(itemIcon);
	}

	@Override
	public void onReloadGL() {
		mTexture = TextureLoader.load(mTexture, mThemeManager.getDrawable("pocketin_twitter", R.drawable.pocketin_twitter));
		itemIcon = TextureLoader.load(itemIcon, mThemeManager.getDrawable("pocketin_twitter_item", R.drawable.pocketin_twitter_item));
	}

	@Override
	public String getItemName() {
		return "pocket_bl.pocketin_twitter";
	}
}
