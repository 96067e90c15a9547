/*
 * Serves as Volley's in-memory image cache, storing bitmaps by URL in an LRU map whose capacity
 * and entry weights are counted in kilobytes.
 */
package com.galvavia.zeroone.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    private static final float DEFAULT_MEM_CACHE_PERCENT = 0.15f;

    public static int getDefaultLruCacheSize() {
        // For example, with a 64 MiB heap limit: 67108864 × 0.15 = 10066329.6 bytes, and dividing
        // by 1024 and rounding gives 9830 KB.
        final float availableMemory = Runtime.getRuntime().maxMemory() * DEFAULT_MEM_CACHE_PERCENT;
        return Math.round(availableMemory / 1024);
    }

    public BitmapLruCache() {
        super(getDefaultLruCacheSize());
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        final int kilobyte = getBitmapSize(value) / 1024;
        // Bitmaps under 1024 bytes would weigh 0, so they count as 1 KB; every entry then takes up
        // cache capacity.
        return kilobyte == 0 ? 1 : kilobyte;
    }

    /**
     * getByteCount exists only from API level 12 on.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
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
