/*
 * A lazily built singleton that owns one Volley request queue and an image loader on top of it.
 * init must run before the first getInstance, because the constructor takes the Context stored by
 * init. The static getImage overloads fill in defaults and all end in the seven-argument version,
 * which hands the request to the shared loader.
 */
package com.galvavia.zeroone.utils;

import android.content.Context;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyWrapper {
    private static VolleyWrapper instance;
    private static Context context;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    public static VolleyWrapper getInstance() {
        if (instance == null) {
            // The instance is built once from the stored context. Calling init again later does
            // not rebuild the queue.
            instance = new VolleyWrapper(context);
        }
        return instance;
    }

    private VolleyWrapper() {
    }

    private VolleyWrapper(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache());
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * Returns Volley's image loader instance
     *
     * @return ImageLoader
     */
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Perform image downloading and loading into ImageView
     */
    public static ImageLoader.ImageContainer getImage(String url, ImageView imageView) {
        // Resource ids of 0 leave the view unchanged while loading and on error. A max width and
        // height of 0 mean Volley does not downscale the bitmap.
        return getImage(url, imageView, 0, 0, 0, 0);
    }

    public static ImageLoader.ImageContainer getImage(String url, ImageView imageView, int defaultImageResId, int errorImageResId, int maxWidth, int maxHeight) {
        return getImage(url, imageView, defaultImageResId, errorImageResId, maxWidth, maxHeight, ImageView.ScaleType.CENTER_CROP);
    }

    public static ImageLoader.ImageContainer getImage(String url, ImageView imageView, int defaultImageResId, int errorImageResId) {
        return getImage(url, imageView, defaultImageResId, errorImageResId, 0, 0, ImageView.ScaleType.CENTER_CROP);
    }

    public static ImageLoader.ImageContainer getImage(String url, ImageView imageView, int defaultImageResId, int errorImageResId, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        // Volley's listener sets the bitmap on the ImageView. The returned container can cancel
        // the request, for example when a recycled view is bound to a new URL.
        return getInstance().getImageLoader().get(url, ImageLoader.getImageListener(imageView, defaultImageResId, errorImageResId), maxWidth, maxHeight, scaleType);
    }
}
