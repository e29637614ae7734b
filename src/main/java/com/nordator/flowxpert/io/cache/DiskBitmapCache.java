/*
 * Lets Volley's ImageLoader use a DiskBasedCache keyed by URL. putBitmap encodes the bitmap as PNG
 * bytes into a cache Entry. getBitmap decodes the stored bytes back into a Bitmap and returns null
 * when nothing is cached under the URL.
 */
package com.nordator.flowxpert.io.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Image cache for Volley's ImageLoader that keeps the bitmaps as PNG files in a disk cache.
 */
public class DiskBitmapCache extends DiskBasedCache implements ImageLoader.ImageCache {

    public DiskBitmapCache(File rootDirectory) {
        super(rootDirectory);
        // Reads the cache files already in the root directory, so get can find entries written in
        // earlier runs.
        initialize();
    }

    @Override
    public Bitmap getBitmap(String url) {
        Entry entry = get(url);
        return entry == null ? null : BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the stored bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        Entry entry = new Entry();
        entry.data = bytes.toByteArray();
        put(url, entry);
    }
}
