/*
 * Stateless helpers. The device helpers read Build fields, the package manager and one stored
 * preference. The text helpers validate e-mail addresses and numbers and change letter case with
 * English rules.
 */
package com.nordator.flowxpert.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import com.nordator.flowxpert.io.managers.SharedPreferencesManager;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static helpers for device details, validation and text.
 */
public final class Utils {

	private static final String PREF_DEVICE_ID = "unique_device_id";
	/**
	 * Matches an optional sign, then digits with an optional point or comma and optional further
	 * digits, or a separator followed by digits, then an optional exponent. For example, "1,5",
	 * ".5", "7." and "-2e3" match, while "e5" and "1.2.3" don't.
	 */
	private static final Pattern NUMBER_PATTERN =
			Pattern.compile("[+-]?(\\d+[.,]?\\d*|[.,]\\d+)([eE][+-]?\\d+)?");

	private Utils() {
	}

	public static String getAppVersion(Context context) {
		try {
			// Returns the versionName from the manifest, or an empty string when the package can't
			// be found.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The startsWith test is case-sensitive, and capitalize lowercases the rest of the text.
		// For example, the model "MAKER M1" from the manufacturer "MAKER" gives "Maker m1", while
		// the manufacturer "maker" with the model "Tab 7" gives "Maker Tab 7".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		}
		return capitalize(manufacturer) + " " + model;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Made once and kept in the app's preferences, so it stays the same across runs.
	 */
	public static String getUniqueDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SharedPreferencesManager.PREF_NAME,
				Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before it is returned; only the
			// first call on a fresh install creates it.
			prefs.edit().putString(PREF_DEVICE_ID, id).commit();
		}
		return id;
	}

	public static boolean isValidEmail(CharSequence email) {
		// Null or empty input is rejected before the pattern is tried.
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * "GAS" gives "Gas".
	 */
	public static String capitalize(String text) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		// The rest of the text is lowercased too, with English rules, so the device locale does
		// not change the result.
		return text.substring(0, 1).toUpperCase(Locale.ENGLISH)
				+ text.substring(1).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Capitalizes every word separated by white space.
	 */
	public static String capitalizeAll(String text) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		StringBuilder result = new StringBuilder();
		// Splitting on a single space keeps empty words between repeated spaces, so "a  b" becomes
		// "A  B"; trailing spaces are dropped by split.
		for (String word : text.split(" ")) {
			if (result.length() > 0) {
				result.append(' ');
			}
			result.append(capitalize(word));
		}
		return result.toString();
	}

	/**
	 * True when the whole string is a number, with either decimal separator and E-notation.
	 */
	public static boolean validateStringAsNumber(String value) {
		// The whole string must match, so surrounding spaces make it invalid.
		return value != null && NUMBER_PATTERN.matcher(value).matches();
	}
}
