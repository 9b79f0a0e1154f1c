/*
 * Builds one shared Volley ImageLoader on the first call and returns that same loader on every
 * later call. Its bitmaps sit in an LruCache whose sizes are counted in kilobytes. The getter is
 * synchronized, so two callers arriving at once cannot build two request queues.
 */
package com.soldevex.loyalty.tools.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.soldevex.loyalty.CliqqApp;

/**
 * The app's single image loader for NetworkImageViews: a Volley queue of its own (images come from
 * the CDN, outside the pinned API hosts) and an in-memory cache of up to an eighth of the heap.
 * Built on first use, from the app's context.
 */
public class ImageCacheManager {

    private static ImageLoader imageLoader;

    public static synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // The budget is in KB. With a 256 MB heap: 268435456 / 1024 = 262144 KB, and / 8 =
            // 32768 KB.
            final int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxKb) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Counts each entry in KB so it matches the unit of maxKb. A bitmap under 1 KB
                    // counts as 0 and so never pushes anything out.
                    return bitmap.getByteCount() / 1024;
                }
            };
            imageLoader = new ImageLoader(Volley.newRequestQueue(CliqqApp.getAppContext()), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
