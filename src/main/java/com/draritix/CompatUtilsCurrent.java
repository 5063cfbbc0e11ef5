package com.draritix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.WallpaperInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import java.io.InputStream;

/**
 * Compatibility wrappers built on the newer platform APIs.
 */
public class CompatUtilsCurrent {
    
    /**
     * Set the default background as a wallpaper background for <code>window</code>.
     * 
     * @param window the window we are setting the background on.
     */
    public static void setWallpaperBackground(Window window) {
        // The window becomes transparent over the system wallpaper instead of drawing a copy of it
        // as its background.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
    }
    
    /**
     * Unsets the default background as a wallpaper background for <code>window</code>.
     * 
     * @param window the window we are unsetting the background on.
     */
    public static void removeWallpaperBackground(Window window) {
        // Reverses setWallpaperBackground; clearing a flag that is not set leaves the window
        // unchanged.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
    }

    /**
     * Get a Google Account from the system, if there is one.
     *
     * @param context the application context
     * @return a Google account username, or null if not valid
     */
    public static String getGoogleAccount(Context context) {
        String account = null;
        AccountManager m = AccountManager.get(context);
        // Only accounts of type "com.google" are considered; with several, the first one returned
        // is used.
        Account[] accounts = m.getAccountsByType("com.google");
        // An empty array yields null, matching the older variant's result when no account is
        // found.
        if (accounts.length != 0) {
            account = accounts[0].name;
        }
        return account;
    }

    /**
     * Nested names mirror android.provider.MediaStore so call sites read the same as the platform
     * API.
     */
    public static class MediaStore {

        public static class Images {

            public static class Thumbnails {
                public static Bitmap getThumbnail(ContentResolver cr, long origId, int kind,
                        BitmapFactory.Options options) {
                    return android.provider.MediaStore.Images.Thumbnails.getThumbnail(
                            cr, origId, kind, options); 
                }
            }
        }

        public static class Video {

            public static class Thumbnails {
                /**
                 * Re-exported so callers need not refer to the platform class directly.
                 */
                public static final int MICRO_KIND =
                    android.provider.MediaStore.Video.Thumbnails.MICRO_KIND;
                public static final int MINI_KIND =
                    android.provider.MediaStore.Video.Thumbnails.MINI_KIND;

                public static Bitmap getThumbnail(ContentResolver cr, long origId, int kind,
                        BitmapFactory.Options options) {
                    return android.provider.MediaStore.Video.Thumbnails.getThumbnail(
                            cr, origId, kind, options); 
                }
            }
        }
    }

    /**
     * Static wrappers that look up the platform WallpaperManager on every call instead of holding
     * an instance.
     */
    public static class WallpaperManager {
        public static final String COMMAND_DROP   = android.app.WallpaperManager.COMMAND_DROP;
        public static final String COMMAND_TAP    = android.app.WallpaperManager.COMMAND_TAP;

        /**
         * Returns whether the current wallpaper is a live wallpaper.
         *
         * @param context the application context
         * @return true if the current home screen wallpaper is a live wallpaper
         */
        public static boolean isCurrentLiveWallpaper(Context context) {
            android.app.WallpaperManager wallpaperManager =
                android.app.WallpaperManager.getInstance(context);
            WallpaperInfo info = wallpaperManager.getWallpaperInfo();
            // The platform reports null info for a static image wallpaper, so any non-null info
            // means a live wallpaper.
            return info != null;
        }

        /**
         * Retrieve the current system wallpaper.
         * @return Returns a valid Drawable, or null if the wallpaper could
         * not be retrieved.
         */
        public static Drawable getDrawable(Context context) {
            android.app.WallpaperManager wallpaperManager =
                android.app.WallpaperManager.getInstance(context);
            return wallpaperManager.getDrawable();
        }

        /**
         * Send an arbitrary command to the current active wallpaper.
         *
         * @param windowToken The calling window's token.
         * @param action The command action.
         * @param x The x coordinate of the command
         * @param y The y coordinate of the command
         * @param z The z coordinate of the command
         * @param extras The command parameters.
         */
        public static void sendWallpaperCommand(Context context, IBinder windowToken, String action,
                int x, int y, int z, Bundle extras) {
            android.app.WallpaperManager wallpaperManager =
                android.app.WallpaperManager.getInstance(context);
            // The command goes to the active wallpaper through the given window token; COMMAND_TAP
            // and COMMAND_DROP are the action strings exposed above.
            wallpaperManager.sendWallpaperCommand(windowToken, action, x, y, z, extras);
        }
    }

    public static class ContactsContract {
       
       public static class QuickContact {
            public static final int MODE_SMALL = android.provider.ContactsContract.QuickContact.MODE_SMALL; 
            public static final int MODE_MEDIUM = android.provider.ContactsContract.QuickContact.MODE_MEDIUM; 
            public static final int MODE_LARGE = android.provider.ContactsContract.QuickContact.MODE_LARGE; 

            public static void showQuickContact(Context context, Rect target, Uri lookupUri, int mode,
                    String[] excludeMimes) {
                android.provider.ContactsContract.QuickContact.showQuickContact(context, target, lookupUri, mode, excludeMimes); 
            }
       }

        public static class Contacts {
            public static Uri CONTENT_URI = android.provider.ContactsContract.Contacts.CONTENT_URI;
            
            /**
             * Same column order as the older variant: id, display name, starred, times contacted.
             */
            public static String[] USEFUL_COLUMNS = new String[] {
                android.provider.ContactsContract.Contacts._ID,
                android.provider.ContactsContract.Contacts.DISPLAY_NAME,
                android.provider.ContactsContract.Contacts.STARRED,
                android.provider.ContactsContract.Contacts.TIMES_CONTACTED
            };
            
            public static InputStream openContactPhotoInputStream(ContentResolver cr, Uri uri) {
                return android.provider.ContactsContract.Contacts.openContactPhotoInputStream(cr,uri);
            }
            
            /**
             * Converts a contact URI into a lookup URI, the form passed to showQuickContact.
             */
            public static Uri getLookupUri(ContentResolver cr, Uri uri) {
                return android.provider.ContactsContract.Contacts.getLookupUri(cr,uri);
            }
        }
    }

}
