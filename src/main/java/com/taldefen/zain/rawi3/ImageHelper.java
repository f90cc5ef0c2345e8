/*
 * Picks a power-of-two sample size from the image's bounds and the target size, then decodes once
 * at that size straight into the view.
 */
package com.taldefen.zain.rawi3;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads images scaled down to the size they are shown at
 */
public class ImageHelper
{
    /**
     * Decode the image at no more than the view's size, or the screen's before layout, and set it
     */
    public static void loadImage(ImageView view, Resources resources, int resId)
    {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode fills only outWidth and outHeight and allocates no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = 1;
        // The size doubles while half the image still covers the target in both dimensions. For
        // example, a 4000x3000 image shown at 1000x700 stops at 4 and is decoded at 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height)
        {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
    }
}
