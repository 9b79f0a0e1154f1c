/*
 * Decodes, measures and scales bitmaps, reading resources through a stored static Activity and
 * logging heap figures from the memory helpers. setActivity must be called before subSampleImage
 * or getBitmapSize, since both read resources through that Activity. The loading and scaling
 * methods return null on failure, and some also report the error to Crashlytics.
 */
package com.soldevex.loyalty.screens.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ImageUtils {

    private static final String TAG = "Set Image";
    /**
     * Four bytes per pixel, the footprint of an ARGB_8888 bitmap.
     */
    private static final float BYTES_PER_PX = 4f;

    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    private static Activity activity;

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Decodes a drawable resource reduced by the given factor. A scale outside 1 to 16 is rejected
     * with null, and any decode failure, including running out of memory, also yields null.
     */
    public static BitmapDrawable subSampleImage(int scale, int resource) {
        Bitmap bm;
        BitmapDrawable d = null;
        try {
            if (scale < 1 || scale > 16) {
                Log.e(TAG, "trying to apply upscale or excessive downscale: " + scale);
                return null;
            }

            Resources res = activity.getResources();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // A sample size of 2 decodes every second pixel in each dimension, so a 2000x1000
            // image becomes 1000x500 and uses a quarter of the memory.
            options.inSampleSize = scale;
            bm = BitmapFactory.decodeResource(res, resource, options);
            d = new BitmapDrawable(res, bm);

        } catch (OutOfMemoryError | Exception e) {

        }

        return d;
    }

    /**
     * Estimates a resource's decoded size in megabytes without loading its pixels, because
     * inJustDecodeBounds fills in only the dimensions and MIME type. For example, a 1000x1000
     * image gives 1000*1000*4/1048576, about 3.81 MB.
     */
    public static float getBitmapSize(int image) {
        Resources res = activity.getResources();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, image, options);

        float h = options.outHeight;
        float w = options.outWidth;
        String type = options.outMimeType;

        float mb = w * h * BYTES_PER_PX / MemoryUtils.BYTES_IN_MB;

        Log.d(TAG, "w,h, type:" + w + ", " + h + ", " + type);

        Log.d(TAG, "estimated memory required in MB: " + mb);

        return mb;

    }

    public static void logHeapStats() {
        String mem = "total MB available: " + MemoryUtils.megabytesAvailable();
        Log.d(TAG, mem);
        String freeMem = "free MB available: " + MemoryUtils.megabytesFree();
        Log.d(TAG, freeMem);
        // The info line repeats both figures, joined by a newline.
        mem = mem + "\n" + freeMem;
        Log.i(TAG, mem);

    }

    /**
     * The path is first decoded as a file. If that yields no bitmap, the path is parsed as a
     * content URI and loaded through the media store. Failures are reported to Crashlytics, with
     * the path logged for ordinary exceptions, and null is returned.
     */
    public static Bitmap getBitmapFromGallery(Context context, String path) {
        try {
            Bitmap bmResult = new BitmapDrawable(context.getResources(), path).getBitmap();
            if (bmResult != null)
                return bmResult;
            else {
                bmResult = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(path));
                if (bmResult != null)
                    return bmResult;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            crashlytics.recordException(e);
        } catch (Exception e) {
            crashlytics.log("path: " + path);
            crashlytics.recordException(e);
        }
        return null;

    }

    public static Bitmap resizeByWidthWrapHeight(Bitmap image1, int intWidth) {
        try {
            if (image1 != null) {
                int width = image1.getWidth();
                // Integer division keeps the aspect ratio: 800x600 scaled to width 400 gives a
                // height of 400*600/800 = 300.
                int height = intWidth * image1.getHeight() / width;

                image1 = Bitmap.createScaledBitmap(image1, intWidth, height, false);
                return image1;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }


    /**
     * Stretches the bitmap to the exact size without keeping proportions. A null bitmap or a
     * non-positive size throws inside createScaledBitmap, and the method then returns null.
     */
    public static Bitmap resize(Bitmap bm, int width, int height) {
        try {
            bm = Bitmap.createScaledBitmap(bm, width, height, false);
            return bm;
        } catch (Exception e) {
            crashlytics.recordException(e);
            e.printStackTrace();

        }
        return null;
    }

}
