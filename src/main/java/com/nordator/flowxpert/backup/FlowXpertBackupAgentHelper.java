package com.nordator.flowxpert.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.nordator.flowxpert.db.Db;

import java.io.File;
import java.io.IOException;

/**
 * Backup agent that hands the preferences file and the database file to the platform's stock
 * helpers, each under its own fixed key.
 */
public class FlowXpertBackupAgentHelper extends BackupAgentHelper
{
	private static final String TAG = FlowXpertBackupAgentHelper.class.getSimpleName();
	// A key to uniquely identify the set of backup data
	private static final String PREFS_BACKUP_KEY = "prefs";
	// A key to uniquely identify the set of db backup data
	private static final String DB_BACKUP_KEY = "database";


	/**
	 * Registers the backup helpers for the shared preferences and the database file.
	 */
	@Override
	public void onCreate()
	{
		Log.i(TAG, "FlowXpertBackupAgentHelper.onCreate()");

		// install a helper for Shared Preferences
		SharedPreferencesBackupHelper prefHelper = new SharedPreferencesBackupHelper(this, "com.nordator.flowxpert.prefs");
		// The keys are stored with the backup data, and restore routes each entity to the helper
		// registered under the same key, so renaming one orphans existing backups.
		addHelper(PREFS_BACKUP_KEY, prefHelper);

		// install a helper for the Database
		File db = getDatabasePath(Db.DATABASE_NAME);
		// FileBackupHelper names files relative to the files dir, a sibling of the databases dir.
		FileBackupHelper fileHelper = new FileBackupHelper(this, "../" + db.getParentFile().getName() + "/" + db.getName());
		addHelper(DB_BACKUP_KEY, fileHelper);
	}

	/**
	 * Runs the backup while holding the database lock.
	 */
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException
	{
		Log.i(TAG, "FlowXpertBackupAgentHelper.onBackup()");

		// Code that also synchronizes on Db.sDataLock cannot run while the helpers read the
		// database file.
		synchronized (Db.sDataLock) {
			super.onBackup(oldState, data, newState);
		}

	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException
	{
		Log.i(TAG, "FlowXpertBackupAgentHelper.onRestore()");

		// Held for the whole restore so that lock holders never see the database file half
		// replaced.
		synchronized (Db.sDataLock) {
			super.onRestore(data, appVersionCode, newState);
		}
	}
}
