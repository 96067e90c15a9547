package com.galvavia.zeroone.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.widget.ImageView;

import com.galvavia.zeroone.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utils for working with image
 */
public class PictureUtils {
    /**
     * Reuturn image from resource
     *
     * @param activity
     *                      Current activity
     * @param resId
     *                      Resource id
     */
    public static Bitmap getBitmapFromResource(Activity activity, int resId) {
        // get screen size
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Screen size in pixels is the upper bound the decoded bitmap is scaled down to.
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // get the dimensions of the bitmap
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // Bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled, so
        // the sample size can be chosen before paying for the full decode.
        bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(activity.getResources(), resId, bmpFactoryOptions);
        int bmpHeight = bmpFactoryOptions.outHeight;
        int bmpWidth = bmpFactoryOptions.outWidth;

        int inSampleSize = 1;
        if (bmpHeight > height || bmpWidth > width) {
            // Only the width ratio sets the factor. For example, a 2160 px wide image on a 1080 px
            // wide screen gives 2. The decoder also rounds the factor down to a power of two.
            inSampleSize = Math.round(bmpWidth / width);
        }

        // decode bitmap with inSampleSize set
        bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inSampleSize = inSampleSize;

        return BitmapFactory.decodeResource(activity.getResources(), resId, bmpFactoryOptions);
    }

    /**
     * Create a composite two image from the resource image and {@link Drawable}
     * for use async backgrounds
     *
     * @param activity
     *                      Current activity
     * @param resId
     *                      Resource id of image for bakground
     */
    public static LayerDrawable getCustomBitmapFromResource(Activity activity, int resId) {
        return getCustomBitmapFromResource(activity, getBitmapFromResource(activity, resId));
    }

    /**
     * Create a composite two image from {@param bitmap} and {@link Drawable}
     * for use async backgrounds
     *
     * @param activity
     *                      Current activity
     * @param bitmap
     *                      Image for bakground
     */
    public static LayerDrawable getCustomBitmapFromResource(Activity activity, Bitmap bitmap) {
        Drawable background = new BitmapDrawable(activity.getResources(), bitmap);
        Drawable drawable = activity.getResources().getDrawable(R.drawable.light_background);
        // Layers draw in array order, so light_background is painted over the bitmap.
        return new LayerDrawable(new Drawable[]{background, drawable});
    }

    /**
     * Creating image from resources for {@link ActionBar}
     *
     * @param activity
     *                      Current activity
     * @return
     *                      Drawable action bar height
     */
    public static Drawable getImageForActionBar(Activity activity, int resId) {
        TypedValue tv = new TypedValue();
        // Without actionBarSize in the theme nothing is decoded and the method returns null.
        if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            int actionBarHeight =
                    TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());

            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            // Only the full image width is needed here, for the crop rectangle below.
            bmpFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(activity.getResources(), resId, bmpFactoryOptions);

            InputStream ims = activity.getResources().openRawResource(resId);
            BitmapRegionDecoder brd;
            try {
                brd = BitmapRegionDecoder.newInstance(ims, false);
                // Crops a strip from the top of the image: full width, action bar height tall. An
                // IOException here also ends in a null return.
                Bitmap bitmap = brd.decodeRegion(new Rect(0, 0, bmpFactoryOptions.outWidth, actionBarHeight), null);
                brd.recycle();
                return getCustomBitmapFromResource(activity, bitmap);
            } catch (IOException e) {
            } finally {
                try {
                    ims.close();
                } catch (IOException e) {}
            }
        }
        return null;
    }

    /**
     * Clean bitmap in resource of {@link ImageView} for reuse
     *
     * @param imageView
     *                      {@link ImageView} to clean bitmap
     */
    public static void cleanImageView(ImageView imageView) {
        // A null drawable or any non-bitmap drawable, such as the LayerDrawable built above, is
        // left untouched.
        if (!(imageView.getDrawable() instanceof BitmapDrawable))
            return;

        // recycle the decoded bitmap and detach it from the view
        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
        // The bitmap is recycled and then detached at once, so the view never draws it after
        // recycling.
        bitmapDrawable.getBitmap().recycle();
        imageView.setImageDrawable(null);
    }
}
