/*
 * Stand-in for the Facebook Android SDK's Facebook class (sign-in and the Graph service); the SDK
 * is served by no registry. Nothing here touches the network:
 * - authorize() signs in at once: it sets a fixed access token that never expires and calls
 *   onComplete, without showing a dialog.
 * - request("me/home", params) serves posts from a local feed, a JSON file named by the Java
 *   system property "facebook.feed", in the Graph form {"data":[post, ...]} where a post is
 *   {"type":"status", "from":{"id":"1","name":"A Friend"}, "message":"..." (or "name":"..."),
 *   "link":"http://...", "created_time":"2011-03-01T10:00:00+0000"}. Posts are answered newest
 *   first as {"data":[...]}, keeping those with created_time after "since" and before "until"
 *   (both percent-encoded, "yyyy-MM-dd'T'HH:mm:ss" in UTC or with a "+0000" zone), at most
 *   "limit" of them. Other parameters (such as "fields") are ignored, and posts are served whole.
 *   Without the property, or when its file does not exist, and for any other path, the answer is
 *   {"data":[]}.
 * - logout() forgets the token.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the session (access token and its expiry) and answers Graph requests.
 */
public class Facebook {
	/** The system property naming the local feed file. */
	public static final String FEED_PROPERTY = "facebook.feed";

	private static final String STAND_IN_TOKEN = "stand-in-access-token";

	private String accessToken = null;
	private long accessExpires = 0;

	/**
	 * Callbacks of the sign-in dialog.
	 */
	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public Facebook() {
	}

	/**
	 * Signs in at once: sets a token that never expires and calls onComplete with it.
	 */
	public void authorize(Activity activity, String applicationId, String[] permissions, DialogListener listener) {
		// The activity, applicationId and permissions are ignored; the SDK passes them on to its
		// sign-in.
		accessToken = STAND_IN_TOKEN;
		accessExpires = 0;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	/**
	 * Answers a Graph request from the local feed (see the comment at the top of this file).
	 */
	public String request(String graphPath, Bundle params) throws MalformedURLException, IOException {
		String feedPath = System.getProperty(FEED_PROPERTY);
		// Answers whether or not anyone is signed in; the SDK sends the token with the request,
		// and the service answers with an error without one.
		if(!graphPath.equals("me/home") || feedPath == null || !new File(feedPath).exists()) {
			return "{\"data\":[]}";
		}

		long since = Long.MIN_VALUE, until = Long.MAX_VALUE;
		int limit = Integer.MAX_VALUE;
		try {
			if(params.getString("since") != null)
				since = parseTime(Uri.decode(params.getString("since")));
			if(params.getString("until") != null)
				until = parseTime(Uri.decode(params.getString("until")));
			if(params.getString("limit") != null)
				limit = Integer.parseInt(params.getString("limit"));
		} catch (ParseException e) {
			throw new MalformedURLException("Bad since/until: " + e.getMessage());
		} catch (NumberFormatException e) {
			throw new MalformedURLException("Bad limit: " + e.getMessage());
		}

		try {
			JSONArray posts = new JSONObject(readFile(feedPath)).getJSONArray("data");
			final ArrayList<JSONObject> kept = new ArrayList<JSONObject>();
			final ArrayList<Long> times = new ArrayList<Long>();
			for(int i=0;i<posts.length();i++) {
				JSONObject post = posts.getJSONObject(i);
				long time = parseTime(post.getString("created_time"));
				if(time > since && time < until) {
					kept.add(post);
					times.add(time);
				}
			}

			// Newest first, as the Graph service answers.
			ArrayList<Integer> order = new ArrayList<Integer>();
			for(int i=0;i<kept.size();i++) order.add(i);
			Collections.sort(order, new Comparator<Integer>() {
				@Override
				public int compare(Integer a, Integer b) {
					return times.get(b).compareTo(times.get(a));
				}
			});

			JSONArray data = new JSONArray();
			for(int i=0;i<order.size() && i<limit;i++) {
				data.put(kept.get(order.get(i)));
			}
			return new JSONObject().put("data", data).toString();
		} catch (JSONException e) {
			throw new IOException("Bad feed " + feedPath + ": " + e.getMessage());
		} catch (ParseException e) {
			throw new IOException("Bad created_time in feed " + feedPath + ": " + e.getMessage());
		}
	}

	/**
	 * Signs out: forgets the token and its expiry.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		// The SDK also clears its cookies and asks the service to expire the session, returning
		// the service's reply; here only the fields change.
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * A session is valid with a token that has not expired; an expiry of 0 never expires.
	 */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Reads "yyyy-MM-dd'T'HH:mm:ss" with a zone such as "+0000", or without one as UTC.
	 */
	private static long parseTime(String time) throws ParseException {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(time).getTime();
		} catch (ParseException e) {
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			return utc.parse(time).getTime();
		}
	}

	private static String readFile(String path) throws IOException {
		InputStreamReader in = new InputStreamReader(new FileInputStream(path), "UTF-8");
		try {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			int n;
			while((n = in.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} finally {
			in.close();
		}
	}
}
