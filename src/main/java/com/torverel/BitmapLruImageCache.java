/*
 * In-memory LRU bitmap cache for Volley's ImageLoader, keyed by the string the loader passes.
 */
package com.torverel;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley's image cache in memory, sized in bytes
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageCache {

    public BitmapLruImageCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Entries are sized by pixel bytes, so maxBytes is a byte budget: a 4x4 ARGB_8888 bitmap
        // costs 64.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
