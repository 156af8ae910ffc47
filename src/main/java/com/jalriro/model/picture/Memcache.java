/*
 * Keeps decoded bitmaps in one process-wide LRU cache of RefBitmap entries keyed by strings. Every
 * access synchronizes on the cache object. On a miss, put returns a reference counted once for the
 * cache and once for the caller; entryRemoved drops the cache's count on eviction, replacement or
 * evictAll.
 */
package com.jalriro.model.picture;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import com.jalriro.model.picture.bitmap.DimensionedBitmap;
import com.jalriro.model.picture.bitmap.RefBitmap;

public class Memcache {
    // Picture memory cache
    private final static LruCache<String, RefBitmap> memcache;

    static {
        int maxMemory = (int)Runtime.getRuntime().maxMemory();
        // Capacity and sizeOf are both in kilobytes, one eighth of the heap: a 256 MB heap gives
        // 268435456 / 1024 / 8 = 32768 KB.
        final int cacheSize = maxMemory / 1024 / 8;
        memcache = new LruCache<String, RefBitmap>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, @NonNull String key, @NonNull RefBitmap oldValue, RefBitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                oldValue.decrement();
            }

            @Override
            protected int sizeOf(@NonNull String key, @NonNull RefBitmap value) {
                Bitmap bitmap = value.getBitmap();
                if (bitmap == null) {
                    return 0;
                } else {
                    // A 1000x1000 ARGB_8888 bitmap has 4000 row bytes, so it costs 4000 * 1000 /
                    // 1024 = 3906 KB.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            }
        };
    }

    public static RefBitmap get(String key) {
        synchronized (Memcache.memcache) {
            return memcache.get(key);
        }
    }

    public static RefBitmap put(String key, DimensionedBitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        synchronized (Memcache.memcache) {
            RefBitmap refBitmap = memcache.get(key);
            // When the key is already cached, the new bitmap is recycled and the cached one is
            // shared instead.
            if (refBitmap != null) {
                bitmap.bitmap.recycle();
                refBitmap.increment();
            } else {
                refBitmap = new RefBitmap(bitmap);
                refBitmap.increment(2);
                memcache.put(key, refBitmap);
            }
            return refBitmap;
        }
    }

    public static void evictAll() {
        synchronized (Memcache.memcache) {
            memcache.evictAll();
        }
    }

}
