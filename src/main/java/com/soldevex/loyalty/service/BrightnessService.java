/*
 * Reads and sets screen brightness on Android, using both the system brightness setting and the
 * current activity window's brightness override. saveCurrentBrightness stores the system value in
 * CacheManager under "default_user_brightness". revertBrightness checks that key before handing
 * the window back to its default through updateBrightness, which is the only method that changes
 * anything on screen.
 */
package com.soldevex.loyalty.service;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.soldevex.loyalty.tools.cache.CacheManager;

public class BrightnessService {


    public static int getCurrentBrightness(Context context)
    {
        // Stays 0 only when reading the setting throws; a missing setting yields the -1 default
        // instead.
        int currentBrightness = 0;
        try {
            currentBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        }
        catch(Exception ex){ ex.printStackTrace(); };
        return currentBrightness;
    }

    /**
     * Every branch ends in updateBrightness(-100), which sets the window override to -1.0f; the
     * platform reads a negative value as "use the preferred brightness".
     */
    public static void revertBrightness(Context ctx)
    {
        Object brighness = CacheManager.get("default_user_brightness");
        if (brighness != null){
            try {
                updateBrightness(Math.round(-100), ctx);
            } catch (Exception ex ){
                updateBrightness(Math.round(-100), ctx);
            }
        } else {
            updateBrightness(-100, ctx);
        }

    }

    public static void saveCurrentBrightness(Context ctx)
    {
        float currentBrightness = 0.0f;
        try {
            // Unlike getCurrentBrightness, this form has no default, so a missing setting throws
            // and the catch stores "0.0"; a read of 128 is cached as "128.0".
            currentBrightness = Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            CacheManager.put("default_user_brightness", String.valueOf(currentBrightness)); // saving
        }
        catch(Exception ex){ ex.printStackTrace(); CacheManager.put("default_user_brightness", String.valueOf(currentBrightness)); }
    }


    /**
     * Maps a 0–100 level to the window's 0.0–1.0 range, e.g. 50 gives 0.5f. ctx must be an
     * Activity; otherwise the cast fails and false is returned.
     */
    public static boolean updateBrightness(int level, Context ctx) {
        boolean isSuccess;
        try {
            WindowManager.LayoutParams layoutParams = ((Activity) ctx).getWindow().getAttributes();
            float a = level / 100.0f;
            layoutParams.screenBrightness = a;
            ((Activity) ctx).getWindow().setAttributes(layoutParams);
            isSuccess = true;
        } catch (Exception ex) {
            isSuccess = false;
            Log.e("Screen Brightness", "error changing screen brightness");
        }
        return isSuccess;
    }


}
