/*
 * Holds the app-wide objects. onCreate stores the instance that the static getInstance returns.
 * The request queue, image loader and trackers are each made on first use and then reused. The
 * image loader sends its fetches through the same queue as addToRequestQueue.
 */
package ro.prilebex.retailro;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: one Volley queue and image loader, and one analytics tracker per name.
 */
public class AppController extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Set only in onCreate, so getInstance returns null before the application has been created.
     */
    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built from the application context, so the queue does not hold on to any activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // An LruCache without a sizeOf override counts entries, so this keeps at most 50
                // bitmaps keyed by URL and evicts the least recently used one.
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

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
        return mImageLoader;
    }

    /**
     * Synchronized so that two callers asking for the same name get a single Tracker: the first
     * call creates it and later calls return it.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, new Tracker());
        }
        return mTrackers.get(trackerId);
    }
}
