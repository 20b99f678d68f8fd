/*
 * Holds assorted static helpers for a chat-style app: logging, reflective dumps of objects, stream
 * reading, time and relative-online labels, toasts, sound playback, cache files, distinct random
 * numbers, great-circle distance, network type, manifest metadata and grid column counts. The
 * helpers share no mutable state. The one link between them is that the time label helpers all
 * format through formatTime in the default locale.
 */
package com.brileno.sns.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.brileno.sns.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

public class Utils {
	
	/**
	 * A compile-time constant, so calls to Log.d in logd are left out of the build while it is
	 * false.
	 */
	public static final boolean DEBUG = false;
	
	private static final String TAG = "lianai";
	
	public static void logd(String msg) {
		if (DEBUG) Log.d(TAG, msg);
	}
	
	public static void logw(String msg) {
		// Always logs, whatever the value of DEBUG.
		Log.w(TAG, msg);
	}
	
	/**
	 * Lists only the fields declared by the runtime class, static ones included, as "name:value "
	 * pairs. Inherited fields are left out. A null object gives null.
	 */
	public static String print(Object object) {
		if (object == null)
			return null;
		
		StringBuffer msg = new StringBuffer();
		Field[] fields = object.getClass().getDeclaredFields();
		if (fields != null) {
			for (Field field : fields) {
				field.setAccessible(true);
				String name = field.getName();
				try {
					Object value = field.get(object);
					msg.append(name + ":" + (value == null ? "null " : value.toString() + " "));
				} catch (IllegalAccessException e) {
					msg.append(name + ":null ");
				}
			}
		}
		return msg.toString();
	}
	
	/**
	 * Grows the result by copying on each chunk. Returns null for an empty stream and closes the
	 * stream when done.
	 */
	public static byte[] read(InputStream in) throws IOException {
		byte[] data = null;
		byte[] buffer = new byte[1024];
		int length = -1;
		while( (length = in.read(buffer)) != -1) {
			if (data == null) {
				data = new byte[length];
				System.arraycopy(buffer, 0, data, 0, length);
			} else {
				byte[] buff = new byte[data.length + length];
				System.arraycopy(data, 0, buff, 0, data.length);
				System.arraycopy(buffer, 0, buff, data.length, length);
				data = buff;
			}
		}
		in.close();
		return data;
	}
	
	public static String formatTime(long timemills, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		return df.format(new Date(timemills));
	}
	
	/**
	 * Same calendar day gives "HH:mm", same year "MM-dd HH:mm", and anything else the full date.
	 * Both calendars use the default time zone.
	 */
	public static String getChatTime(long timemills) {
		Calendar now = Calendar.getInstance();
		Calendar target = Calendar.getInstance();
		target.setTimeInMillis(timemills);
		
		if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR)) {
			if (now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)) {
				return formatTime(timemills, "HH:mm");
			} else {
				return formatTime(timemills, "MM-dd HH:mm");
			}
		} else {
			return formatTime(timemills, "yyyy-MM-dd HH:mm");
		}
	}
	
	public static Toast toast(Context context, int resId, int duration) {
		return toast(context, context.getString(resId), duration);
	}
	
	public static Toast toast(Context context, String msg, int duration) {
		Toast toast = Toast.makeText(context, msg, duration);
		// Centered, shifted 150 pixels down from the middle.
		toast.setGravity(Gravity.CENTER, 0, 150);
		toast.show();
		return toast;
	}
	
	public static String getOnLineTime(Context context, long timemills) {
		//the time in minutes
		long time = (System.currentTimeMillis() - timemills) / 1000 / 60;
		if (time < 30) { //less than 30 minutes
			return context.getString(R.string.time_online);
		} else if (time < 60) { //between 30 minutes and 1 hour
			return context.getString(R.string.time_online_in_one_hour);
		} else {
			time = time / 60; //the time in hours
			if (time < 24) { //less than 1 day
				return context.getString(R.string.time_online_hours, time);
			} else {
				time = time / 24; //the time in days
				// Days from 1 to 3 give a count. Days 4 to 6 give "within a week", and 7 or more
				// give "weeks".
				if (time <= 3) { //at most 3 days
					return context.getString(R.string.time_online_days, time);
				} else if (time > 3 && time < 7) {
					return context.getString(R.string.time_online_in_one_week);
				} else {
					return context.getString(R.string.time_online_weeks);
				}
			}
		}
	}
	
	public static boolean isEqual(String s1, String s2) {
		if (s1 == null && s2 == null) {
			return true;
		} else if (s1 != null && s2 != null) {
			return s1.equals(s2);
		} else {
			return false;
		}
	}
	
	/** play media player and return result **/
	public static boolean playSound(MediaPlayer player, File file, MediaPlayer.OnCompletionListener listener) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			player.setDataSource(fis.getFD());
			player.setOnCompletionListener(listener);
			player.prepare();
			player.start();
		} catch (Exception e) {
			return false;
		} finally{
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		return true;
	}
	
	/** recover sound bytes to file **/
	public static File restoreCacheSoundFile(Context context, byte[] data) {
		return restoreCacheFile(context, data, ".amr");
	}
	
	/** recover image bytes to file **/
	public static File restoreCacheImageFile(Context context, byte[] data) {
		return restoreCacheFile(context, data, ".jpg");
	}
	
	/** recover bytes to file **/
	private static File restoreCacheFile(Context context, byte[] data, String type) {
		if (data == null) return null;
		File file = null;
		FileOutputStream fos = null;
		try {
			file = File.createTempFile(String.valueOf(
					System.currentTimeMillis()), type, context.getCacheDir());
			file.deleteOnExit();
			fos = new FileOutputStream(file);
			fos.write(data);
		} catch (IOException e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e){}
			}
		}
		return file;
	}
	
	/**
	 * produce a group random number list that
	 * the numbers could not be repeated in their list
	 */
	public static Integer[] random(int min, int max, int count) {
		Integer[] nums = null;
		// Returns null when count is not positive or is at least the size of the range. For min 1
		// and max 10, count 10 gives null.
		if (count <= 0 || count >= (max - min + 1)) { //do not need to produce any random numbers
			return nums;
		}
		HashSet<Integer> results = new HashSet<Integer>();
		Random random = new Random();
		int s = 0;
		do {
			// Any value from min to max, both included. The loop ends only once count distinct
			// values have been collected.
			s = random.nextInt(max - min + 1) + min;
			results.add(s);
		} while (results.size() != count);
		// The order follows HashSet iteration, not the order in which values were drawn.
		nums = results.toArray(new Integer[0]);
		return nums;
	}	
	
	/**
	 * Mean equatorial radius in kilometres.
	 */
	private static final double EARTH_RADIUS = 6378.137;
	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}
	
	/** return distance (km) between (lat1, lng1) and (lat2, lng2) */
	public static double getDistance(Double lat1, Double lng1, Double lat2, Double lng2) {
		double distance = -1;
		if (lat1 != null && lng1 != null && lat2 != null && lng2 != null) {
			double radLat1 = rad(lat1);
			double radLat2 = rad(lat2);
			double a = radLat1 - radLat2;
			double b = rad(lng1) - rad(lng2);
			// Haversine central angle in radians, from the half-differences of latitude and
			// longitude.
			double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
				Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
			distance = (s * EARTH_RADIUS);
			// Rounds to four decimals. For example, 12.345678 km becomes 12.3457.
			distance = (double)Math.round(distance * 10000) / 10000;
		}
		return distance;
	}
	
	public static String formatDsitance(double distance) {
		// The "#" pattern keeps no decimals and rounds half-even, so 2.5 gives "2km" and 3.6 gives
		// "4km".
		DecimalFormat format = new DecimalFormat("#");
		return String.format(Locale.getDefault(), "%skm", format.format(distance));
	}
	
	/** 
     * return valid network connected
     * @return -1 for not
     */
	public static int currentNetworkType(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns the type of the first connected network in the order the manager lists them.
		for (NetworkInfo ni : connManager.getAllNetworkInfo()) {
			if (ni.isConnected()) {
				return ni.getType();
			}
		}
		return -1;
	}
	
	/**
	 * format the date with format yyyy-MM-dd
	 */
	public static String getDateString() {
		return formatTime(System.currentTimeMillis(), "yyyy-MM-dd");
	}
	
	/**
	 * retrieve the value by the meta name from the Application manifest file
	 */
	public static String getMetaValue(Context context, String metaKey) {
		String value = null;
		if (context == null || metaKey == null) {
			return value;
		}
		try {
			// Returns null if the package is not found, there is no metadata, or the key is
			// missing or not a string.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = null;
			if (ai != null) {
				bundle = ai.metaData;
			}
			if (bundle != null) {
				value = bundle.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {}
		return value;
	}
	
	/**
	 * get grid item column number
	 */
	public static int getPrefGridColumns(Activity activity) {
		DisplayMetrics mDisplayMetrics =  new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int prefColums = 6;
        // Below 700 px width gives 4 columns, 700 to 999 gives 5, and 1000 or more gives 6.
        if (mDisplayMetrics.widthPixels < 700) {
        	prefColums = 4;
        } else if (mDisplayMetrics.widthPixels < 1000) {
        	prefColums = 5;
        } else {
        	prefColums = 6;
        }
        return prefColums;
	}
}
