package com.nordator.flowxpert.io.managers;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the files bundled as assets (e.g. FunctionTests.xml) into the app's files dir, where the
 * native library reads them.
 */
public final class WorkspaceManager {

	private static final String TAG = WorkspaceManager.class.getSimpleName();

	private final AssetManager mAssets;
	private final File mFilesDir;

	private WorkspaceManager(AssetManager assets, File filesDir) {
		mAssets = assets;
		mFilesDir = filesDir;
	}

	public static WorkspaceManager get(AssetManager assets, File filesDir) {
		return new WorkspaceManager(assets, filesDir);
	}

	/**
	 * Copies every file at the top of the assets under the same name; folders are passed over.
	 */
	public void copyAssets() throws IOException {
		for (String name : mAssets.list("")) {
			if (name.contains("/")) {
				continue;
			}
			InputStream in;
			try {
				in = mAssets.open(name);
			} catch (FileNotFoundException e) {
				continue;
			}
			try (InputStream source = in; OutputStream out = new FileOutputStream(new File(mFilesDir, name))) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = source.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			}
			Log.d(TAG, "copied asset " + name);
		}
	}
}
