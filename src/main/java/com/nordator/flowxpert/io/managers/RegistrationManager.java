/*
 * Keeps two records, registration and activation, each as a value map plus a status that is
 * mirrored in a properties file. The constructor loads both files. The create methods replace a
 * map and save it with a starting status. The send methods post a map and save the status that
 * follows from the result. getRegistrationStatus lets the activation's status win over the
 * registration's. The maps and statuses are shared under the instance lock, but the send methods
 * release the lock while post waits on the network, so other calls are not held up for as long as
 * the timeout.
 */
package com.nordator.flowxpert.io.managers;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.nordator.flowxpert.exceptions.RegistrationException;
import com.nordator.flowxpert.exceptions.VolleyNotInitializedException;
import com.nordator.flowxpert.ui.SslVolley;
import com.nordator.flowxpert.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Singleton keeping the registration and the activation of the app, each in a file of the app's
 * files dir with its status, and sending them to the registration server through SslVolley.
 * The send methods block, so they run on a worker thread.
 */
public final class RegistrationManager {

	private static final String TAG = RegistrationManager.class.getSimpleName();

	/**
	 * Each status is written into the file by its name() and read back with valueOf, so renaming a
	 * constant makes an older file's status fail to load.
	 */
	public enum FXRegistrationStatus {
		FXRegistrationNone, FXRegistrationCreated, FXRegistrationSending, FXRegistrationSendFailed,
		FXRegistrationSend, FXRegistrationActivating, FXRegistrationActivationFailed,
		FXRegistrationActivated
	}

	private static final String REGISTRATION_FILE = "registration.properties";
	private static final String ACTIVATION_FILE = "activation.properties";
	private static final String KEY_STATUS = "status";
	/**
	 * Seconds that post waits for the server's answer before reporting that it did not answer.
	 */
	private static final int SEND_TIMEOUT_S = 30;

	/**
	 * Read and replaced only inside the class-locked get.
	 */
	private static RegistrationManager sInstance;

	private final Context mContext;
	private final HashMap<String, String> mRegistrationValues = new HashMap<String, String>();
	private final HashMap<String, String> mActivationValues = new HashMap<String, String>();
	/**
	 * Null means there is no file; getRegistrationStatus reports that as FXRegistrationNone.
	 */
	private FXRegistrationStatus mRegistrationStatus;
	private FXRegistrationStatus mActivationStatus;
	/**
	 * Wall-clock deadline in milliseconds, set only by unlock; it stays 0 until then, so no window
	 * is open.
	 */
	private long mUnlockedUntil;

	private RegistrationManager(Context context) {
		// Only the application context is kept, and get compares against it to decide whether to
		// build a new instance.
		mContext = context.getApplicationContext();
		mRegistrationStatus = load(REGISTRATION_FILE, mRegistrationValues);
		mActivationStatus = load(ACTIVATION_FILE, mActivationValues);
	}

	/**
	 * One instance for the application (a new application, as in a new process, reads the files
	 * again).
	 */
	public static synchronized RegistrationManager get(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new RegistrationManager(context);
		}
		return sInstance;
	}

	/**
	 * The activation's status once one exists, else the registration's.
	 */
	public synchronized FXRegistrationStatus getRegistrationStatus() {
		if (mActivationStatus != null) {
			return mActivationStatus;
		}
		return mRegistrationStatus != null ? mRegistrationStatus : FXRegistrationStatus.FXRegistrationNone;
	}

	public synchronized String getRegistrationValueForKey(String key) {
		return mRegistrationValues.get(key);
	}

	public synchronized String getActivationValueForKey(String key) {
		return mActivationValues.get(key);
	}

	/**
	 * Only changes the map in memory; the next saveRegistration writes it. A null receiveNews is
	 * stored as the text "null", and other null arguments are kept in the map but left out of the
	 * file.
	 */
	public synchronized void setRegistrationValues(String email, String occupation, String company,
			Boolean receiveNews, String deviceId, String appVersion, String device, String os) {
		mRegistrationValues.put("email", email);
		mRegistrationValues.put("occupation", occupation);
		mRegistrationValues.put("company", company);
		mRegistrationValues.put("receiveNews", String.valueOf(receiveNews));
		mRegistrationValues.put("deviceId", deviceId);
		mRegistrationValues.put("appVersion", appVersion);
		mRegistrationValues.put("device", device);
		mRegistrationValues.put("os", os);
	}

	/**
	 * Like setRegistrationValues, this only changes memory until saveActivation runs.
	 */
	public synchronized void setActivationValues(String activationKey, String deviceId) {
		mActivationValues.put("activationKey", activationKey);
		mActivationValues.put("deviceId", deviceId);
	}

	/**
	 * A copy, so it outlives removeRegistration.
	 */
	public synchronized HashMap<String, String> registrationValues() {
		return new HashMap<String, String>(mRegistrationValues);
	}

	public synchronized HashMap<String, String> activationValues() {
		return new HashMap<String, String>(mActivationValues);
	}

	/**
	 * Removes the registration and with it any activation, so the registration form shows again.
	 */
	public synchronized Exception removeRegistration() {
		// The activation goes first; if its file can't be deleted, the registration is left in
		// place and that error is returned.
		Exception error = removeActivation();
		if (error == null) {
			error = delete(REGISTRATION_FILE);
		}
		// Memory is cleared only after the file is gone, so memory and disk stay in step when a
		// delete fails.
		if (error == null) {
			mRegistrationValues.clear();
			mRegistrationStatus = null;
		}
		return error;
	}

	/**
	 * Replaces every value, not just the given keys, then writes the file with the status
	 * FXRegistrationCreated.
	 */
	public synchronized Exception createRegistration(HashMap<String, String> values) {
		mRegistrationValues.clear();
		mRegistrationValues.putAll(values);
		return saveRegistration(FXRegistrationStatus.FXRegistrationCreated);
	}

	public Exception sendRegistration() {
		HashMap<String, String> values;
		// Takes a snapshot of the values and marks the record as Sending while holding the lock,
		// so a status read during the network wait shows Sending.
		synchronized (this) {
			values = registrationValues();
			Exception error = saveRegistration(FXRegistrationStatus.FXRegistrationSending);
			if (error != null) {
				return error;
			}
		}
		// Blocks for up to SEND_TIMEOUT_S without holding the lock.
		Exception error = post("register", values);
		synchronized (this) {
			// Without a queue nothing was sent: the registration stays as it was created.
			Exception saved = saveRegistration(error instanceof VolleyNotInitializedException
					? FXRegistrationStatus.FXRegistrationCreated
					: error == null ? FXRegistrationStatus.FXRegistrationSend
							: FXRegistrationStatus.FXRegistrationSendFailed);
			// A network error is returned in preference to a save error.
			return error != null ? error : saved;
		}
	}

	public synchronized Exception removeActivation() {
		Exception error = delete(ACTIVATION_FILE);
		if (error == null) {
			mActivationValues.clear();
			mActivationStatus = null;
		}
		return error;
	}

	public synchronized Exception createActivation(HashMap<String, String> values) {
		mActivationValues.clear();
		mActivationValues.putAll(values);
		return saveActivation(FXRegistrationStatus.FXRegistrationActivating);
	}

	/**
	 * Unlike sendRegistration, the values come from the caller and no status is saved before the
	 * post. With no queue, the stored status is left as it was.
	 */
	public Exception sendActivation(HashMap<String, String> values) {
		Exception error = post("activate", values);
		synchronized (this) {
			if (error instanceof VolleyNotInitializedException) {
				return error;
			}
			Exception saved = saveActivation(error == null ? FXRegistrationStatus.FXRegistrationActivated
					: FXRegistrationStatus.FXRegistrationActivationFailed);
			return error != null ? error : saved;
		}
	}

	/**
	 * The licence check: true when the app is activated, within an unlock window, or always in a
	 * development build.
	 */
	public synchronized boolean isFeatureEnabledForDomain(String domain, String feature, Context context) {
		// For example, after unlock(60000) at time t, this returns true until the clock passes t +
		// 60000 ms.
		return Constants.ALWAYS_REGISTERED
				|| getRegistrationStatus() == FXRegistrationStatus.FXRegistrationActivated
				|| System.currentTimeMillis() < mUnlockedUntil;
	}

	/**
	 * A development switch like DEBUG_MODE: it refuses unless DEBUG_MODE is on.
	 */
	public synchronized boolean unlock(long durationMs) {
		if (!Constants.DEBUG_MODE) {
			return false;
		}
		mUnlockedUntil = System.currentTimeMillis() + durationMs;
		return true;
	}

	/**
	 * Posts the values as a form to the registration server and waits for its answer.
	 */
	private Exception post(String path, final Map<String, String> values) {
		// The queue is null until SslVolley has been set up; callers treat the resulting
		// VolleyNotInitializedException as meaning that nothing was sent.
		RequestQueue queue = SslVolley.getRequestQueue();
		if (queue == null) {
			return new VolleyNotInitializedException("Waiting for the network connection...");
		}
		// The future serves as both the response listener and the error listener, and its get
		// blocks this thread until one of them fires.
		RequestFuture<String> future = RequestFuture.newFuture();
		StringRequest request = new StringRequest(Request.Method.POST,
				Constants.REGISTRATION_SERVER_URL + path, future, future) {
			@Override
			protected Map<String, String> getParams() {
				// Volley sends these pairs form-encoded as the POST body.
				return values;
			}
		};
		// Linking the request to the future lets a cancel on the future also cancel the queued
		// request.
		future.setRequest(queue.add(request));
		try {
			Log.d(TAG, "server answered " + future.get(SEND_TIMEOUT_S, TimeUnit.SECONDS));
			return null;
		} catch (ExecutionException e) {
			// A Volley error arrives wrapped in the ExecutionException; only its class name goes
			// into the message.
			return new RegistrationException("The registration server refused the request ("
					+ e.getCause().getClass().getSimpleName() + ")");
		} catch (InterruptedException e) {
			return e;
		} catch (TimeoutException e) {
			return new RegistrationException("The registration server did not answer.");
		}
	}

	private Exception saveRegistration(FXRegistrationStatus status) {
		// The in-memory status changes even when writing the file then fails.
		mRegistrationStatus = status;
		return save(REGISTRATION_FILE, mRegistrationValues, status);
	}

	private Exception saveActivation(FXRegistrationStatus status) {
		mActivationStatus = status;
		return save(ACTIVATION_FILE, mActivationValues, status);
	}

	private Exception save(String name, Map<String, String> values, FXRegistrationStatus status) {
		Properties properties = new Properties();
		// Properties can't hold null values, so keys with null values are skipped and are missing
		// after the next load.
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (entry.getValue() != null) {
				properties.setProperty(entry.getKey(), entry.getValue());
			}
		}
		// Written after the values, so a value stored under the key "status" is replaced here.
		properties.setProperty(KEY_STATUS, status.name());
		// FileOutputStream truncates the file, so each save rewrites the whole record.
		try (OutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), name))) {
			properties.store(out, null);
			return null;
		} catch (IOException e) {
			return e;
		}
	}

	/**
	 * Reads a file into values and returns its status, or null when there is no file.
	 */
	private FXRegistrationStatus load(String name, Map<String, String> values) {
		File file = new File(mContext.getFilesDir(), name);
		if (!file.exists()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			Log.e(TAG, "unable to read " + name + ": " + e.getLocalizedMessage());
			// An unreadable file is treated like a missing one: null status and no values.
			return null;
		}
		for (String key : properties.stringPropertyNames()) {
			values.put(key, properties.getProperty(key));
		}
		// The status is taken out so the map holds only values; a name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		String status = values.remove(KEY_STATUS);
		return status == null ? null : FXRegistrationStatus.valueOf(status);
	}

	private Exception delete(String name) {
		File file = new File(mContext.getFilesDir(), name);
		// A file that doesn't exist counts as deleted.
		if (file.exists() && !file.delete()) {
			return new IOException("unable to delete " + name);
		}
		return null;
	}
}
