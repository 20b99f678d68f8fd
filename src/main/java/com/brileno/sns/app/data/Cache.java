/*
 * Fetches URL resources over HTTP, stores their bytes in the cache table of ContentProvider, and
 * delivers them to callers as Android Messages. load(url, msg) first reads the table; on a hit it
 * answers at once, on a miss it queues the Message under the URL and starts a ResourceLoader only
 * if none is already waiting on that URL. Loaders run on their own threads, at most POOL_SIZE at a
 * time, taken in order from pendingTasks by next(); each ends by answering every waiter and
 * starting the next queued task. clear() wipes the table on a background thread and broadcasts
 * ACTION_CACHE_RESET.
 */
package com.brileno.sns.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Message;

import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cache {

	public static final String ACTION_CACHE_RESET = "com.brileno.sns.app.CACHE_RESET";
	
	/**
	 * Waiting Messages per URL; a URL's list is created once and is emptied, not removed, by
	 * notify().
	 */
	private static final Map<String, List<Message>> mCallbacks = new HashMap<String, List<Message>>();
	private static final List<ResourceLoader> pendingTasks = new ArrayList<ResourceLoader>();
	private static final List<ResourceLoader> runningTasks = new ArrayList<ResourceLoader>();
	private static final int POOL_SIZE = 10;
	
	/**
	 * Starts at most one queued loader per call, and only while fewer than 10 run; each finishing
	 * loader calls it again, so a backlog drains one task at a time as slots free.
	 */
	private synchronized static void next() {
		if (runningTasks.size() < POOL_SIZE && !pendingTasks.isEmpty()) {
			ResourceLoader task = pendingTasks.remove(0);
			runningTasks.add(task);
			task.start();
		}
	}

	private static void addCallback(String url, Message msg) {
		List<Message> mList;
		synchronized (mCallbacks) {
			mList = mCallbacks.get(url);
			if (mList == null) {
				mList = new ArrayList<Message>();
				mCallbacks.put(url, mList);
			}
		}
		synchronized (mList) {
			mList.add(msg);
		}
	}

	/**
	 * True when the URL has waiting Messages; an empty list left by notify() counts as nothing
	 * pending, so the next load() starts a new fetch.
	 */
	public static boolean hasPending(String url) {
		List<Message> callbacks;
		
		synchronized (mCallbacks) {
			callbacks = mCallbacks.get(url);
			if (callbacks == null){
				return false;
			}
		}
		
		boolean empty;
		synchronized (callbacks) {
			empty = callbacks.isEmpty();
		}
		
		return !empty;
	}
	
	/**
	 * Fills every waiting Message with the same data or error, sends it, then empties the list so
	 * later requests start fresh. Holds the Cache class lock, so load() never adds a waiter between
	 * its pending check and this clear.
	 */
	private synchronized static void notify(String url, byte[] data, Throwable ex) {
		List<Message> callbacks;
		
		synchronized (mCallbacks) {
			callbacks = mCallbacks.get(url);
		}
		
		if (callbacks != null) {
			synchronized (callbacks) {
				for (Message msg : callbacks) {
					if (msg != null && msg.getTarget() != null) {
						AsyncResult.forMessage(msg, data, ex);
						msg.sendToTarget();
					}
				}
				callbacks.clear();
			}
		}
	}

	/**
	 * Updates the row for the URL and inserts a new row only when no existing row matched.
	 */
	private static boolean cache(String url, byte[] data) {
		ContentValues cv = new ContentValues();
		cv.put(ContentProvider.COLUMN_CACHE_DATA, data);

		boolean result = true;
		if (ContentProvider.getInstance().update(ContentProvider.CACHE, cv,
				ContentProvider.COLUMN_CACHE_URL + "=?",
				new String[] { url }) == 0) {
			cv.put(ContentProvider.COLUMN_CACHE_URL, url);

			result = ContentProvider.getInstance().insert(
					ContentProvider.CACHE, cv) != -1;
		} else {
			result = false;
		}
		
		return result;
	}

	public static byte[] load(String url) {
		byte[] data = null;

		Cursor c = null;
		try {
			c = ContentProvider.getInstance().query(ContentProvider.CACHE,
					null, ContentProvider.COLUMN_CACHE_URL + "=?",
					new String[] { url }, null);
			// Reads the first matching row; any exception, a null cursor or no row leaves the
			// result null, which callers treat as a miss.
			if (c != null && c.moveToNext()) {
				data = c.getBlob(c
						.getColumnIndex(ContentProvider.COLUMN_CACHE_DATA));
			}
		} catch (Exception ex) {
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}

		return data;
	}

	/**
	 * Load resource to cache asynchronously
	 * 
	 * @param url
	 *            URL of Resource
	 * @param msg
	 *            Message to be sent when the resource is available
	 */
	public synchronized static void load(String url, Message msg) {
		byte[] data = load(url);
		if (data == null) {
			// Checked before addCallback, since adding this Message would make the URL look
			// pending and no loader would be started.
			boolean pending = hasPending(url);

			addCallback(url, msg);
			
			if (!pending) {
				pendingTasks.add(new ResourceLoader(url));
				next();
			}
		} else {
			// On a hit, notify also answers any Messages already waiting on this URL with the
			// cached bytes.
			addCallback(url, msg);
			notify(url, data, null);
		}
	}

	private static class ResourceLoader extends Thread {

		private String mUrl;

		public ResourceLoader(String url) {
			this.mUrl = url;
		}

		@Override
		public void run() {
			byte[] data = null;
			Throwable ex = null;
			
			HttpURLConnection connection = null;
			try {
				URL url = new URL(mUrl);

				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.connect();

				data = Utils.read(connection.getInputStream());
				cache(mUrl, data);
			} catch (MalformedURLException e) {
				ex = e;
				data = null;
			} catch (IOException e) {
				ex = e;
				data = null;
			} catch (OutOfMemoryError e) {
				ex = e;
				data = null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}

			// Waiters are answered before the slot is released; removal and next() run under the
			// Cache class lock so the running list stays consistent with next().
			Cache.notify(mUrl, data, ex);
			
			synchronized (Cache.class) {
				runningTasks.remove(this);
				next();
			}
		}
	}

	public static void clear(final Context context, final Message msg) {
		Thread worker = new Thread() {
			@Override
			public void run() {
				ContentProvider.getInstance().delete(ContentProvider.CACHE,
						null, null);

				context.sendBroadcast(new Intent(ACTION_CACHE_RESET));
				
				if (msg != null) {
					msg.sendToTarget();
				}
			}
		};

		worker.start();
	}
}
