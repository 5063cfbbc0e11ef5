package com.draritix;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** 
 * Compatibility class for API level 6.
 */
public class CompatUtils6 {

    /**
     * Same method names as the newer variant so callers can switch classes by API level without
     * other changes.
     */
    public static class WallpaperManager {
        /**
         * Returns whether the current wallpaper is a live wallpaper; always false here.
         *
         * @param context the application context
         * @return false
         */
        public static boolean isCurrentLiveWallpaper(Context context) {
            // Live wallpapers are not available through this class, so it always reports none.
            return false;
        }

        /**
         * Retrieve the current system wallpaper.
         * @return Returns a valid Drawable, or null if the wallpaper could
         * not be retrieved.
         */
        public static Drawable getDrawable(Context context) {
            return context.getWallpaper();
        }

    }
}
