/*
 * Static helpers over the single private preferences file PREF_NAME. They hold per-function usage
 * counters, the last seen RSS publish date, and a unit-system flag where true means metric. When
 * the flag is unset, the default is metric unless the device default locale is Locale.US. Every
 * write uses commit, so the value is saved before the method returns.
 */
package com.nordator.flowxpert.io.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nordator.flowxpert.utils.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SharedPreferencesManager implements Constants {

	public static final String PREF_NAME = "com.nordator.flowxpert.prefs";
	private static final String PREF_UNIT_SYSTEM = "units_system";
	private static final String PREF_USAGE_COUNTER_PREFIX = "usage_counter.";
	private static final String PREF_RSS_PUB_DATE = "rss_feed_publish_date";
	private static final String TAG = SharedPreferencesManager.class.getSimpleName();

	public static void incrementFunctionUsageCounter(Context context, String functionShortName) {
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
					Context.MODE_PRIVATE);

			// Gives one key per function, such as "usage_counter.foo"; a missing key counts from
			// 0, so the first call stores 1.
			String prefKey = PREF_USAGE_COUNTER_PREFIX + functionShortName;
			int usageCounter = prefs.getInt(prefKey, 0);
			++usageCounter;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(prefKey, usageCounter);
			editor.commit();
		} else {
			Log.d(TAG, "incrementFunctionUsageCounter with context==null");
		}
	}

	/**
	 * Returns true when context is null, when no date was stored yet, or when either date fails to
	 * parse.
	 */
	public static boolean needNewsUpdate(Context context, String pubdate) {
		boolean result = true;
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
					Context.MODE_PRIVATE);
			String lastPubDate = prefs.getString(PREF_RSS_PUB_DATE, "");

			// The new date is stored before the comparison, so a second call with the same date
			// returns false.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREF_RSS_PUB_DATE, pubdate);
			editor.commit();
			
			if(!"".equals(lastPubDate)){
				if(lastPubDate.equals(pubdate)){
					result = false;
				}else{
					try {
						// Both strings must match this English pattern exactly; on ParseException,
						// result stays true.
						SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd yyyy kk:mm:ss ZZZZ (zzz)", Locale.ENGLISH);
						Date last = formatter.parse(lastPubDate);
						Date now = formatter.parse(pubdate);
						
						// True only for a strictly later date; an older date returns false but has
						// already replaced the stored one.
						result = now.after(last);
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	// Unit codes: 1 = metric, 2 = English units
	public static int swapUnits(Context context) {
		boolean currentSystemMetric = false;
		SharedPreferences prefs = context
				.getSharedPreferences(PREF_NAME,
						Context.MODE_PRIVATE);
		// Falls back to the locale-based default when the flag has never been written.
		currentSystemMetric = prefs.getBoolean(PREF_UNIT_SYSTEM, !Locale.getDefault().equals(Locale.US));
		SharedPreferences.Editor editor = prefs
				.edit();
		editor.putBoolean(PREF_UNIT_SYSTEM, !currentSystemMetric);
		editor.commit();

		// Returns the code for the newly written system: a stored metric flag (true) becomes false
		// and yields UNIT_CUSTOMARY.
		return !currentSystemMetric ? UNIT_METRIC
				: UNIT_CUSTOMARY;
	}

	public static int getPreferredUnits(Context context) {
		boolean currentSystemMetric = false;
		SharedPreferences prefs = context
				.getSharedPreferences(PREF_NAME,
						Context.MODE_PRIVATE);

		currentSystemMetric = prefs.getBoolean(PREF_UNIT_SYSTEM, !Locale.getDefault().equals(Locale.US));
		
		return currentSystemMetric ? UNIT_METRIC
				: UNIT_CUSTOMARY;
	}

	public static void initPreferredUnits(Context context) {
		SharedPreferences prefs = context
				.getSharedPreferences(PREF_NAME,
						Context.MODE_PRIVATE);

		boolean currentSystemMetric = prefs
				.getBoolean(PREF_UNIT_SYSTEM, !Locale.getDefault().equals(Locale.US));
		
		SharedPreferences.Editor editor = prefs
				.edit();
		// Writes the effective value explicitly, so later changes to the device locale no longer
		// change the unit system.
		editor.putBoolean(PREF_UNIT_SYSTEM, currentSystemMetric);
		editor.commit();
	}

}
