package com.draritix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Window;

import com.draritix.opengl.OpenGLContext;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Compatibility methods built on the older platform APIs.
 */
public class CompatUtils4 {

    /**
     * Set the default background as a wallpaper background for <code>window</code>.
     *
     * @param window the window we are setting the background on.
     */
    public static void setWallpaperBackground(Window window) {
        window.setBackgroundDrawable(window.getContext().getWallpaper());
    }

    /**
     * Get a Google Account from the system, if there is one.
     *
     * @param context the application context
     * @return a Google account username, or null if not valid
     */
    public static String getGoogleAccount(Context context) {
        String account = null;
        Cursor result = null;
        
        // Queries the old IM provider's account table; a null cursor or an empty table leaves the
        // result null.
        result = context.getContentResolver().query(Uri.parse("content://im/accounts"), null, null, null, null);
        // The cursor is closed in the finally block, whether it had rows or a row threw.
        try {
            if (result != null && result.moveToFirst()) {
                // Column indexes are looked up once before the loop; if a column is absent the
                // index is -1 and getString on it is not guarded here.
                int providerColumn = result.getColumnIndex("provider"); 
                int usernameColumn = result.getColumnIndex("username");
                // Every row is scanned and a later matching row overwrites an earlier one, so the
                // last row whose provider is "1" wins.
                do {
                    String provider = result.getString(providerColumn);
                    // The provider value is compared as the string "1"; a null provider in any row
                    // would throw here.
                    if (provider.equals("1")) {
                        // We found the provider, use this one for the account
                        account = result.getString(usernameColumn);
                    }
                } while (result.moveToNext());
            }
        } finally {
            if (result != null) {
                result.close();
            }
        }

        return account;
    }

    /**
     * Mirrors the newer ContactsContract shape over the old People table so callers can use one
     * set of names on either API.
     */
    public static class ContactsContract {
        public static class Contacts {
            public static Uri CONTENT_URI = android.provider.Contacts.People.CONTENT_URI;

            /**
             * Same column order as the newer variant: id, display name, starred, times contacted.
             */
            public static String[] USEFUL_COLUMNS = new String[] {
                    android.provider.Contacts.People._ID,
                    android.provider.Contacts.PeopleColumns.DISPLAY_NAME,
                    android.provider.Contacts.PeopleColumns.STARRED,
                    android.provider.Contacts.PeopleColumns.TIMES_CONTACTED
            };
                    
            public static InputStream openContactPhotoInputStream(ContentResolver cr, Uri uri) {
                return android.provider.Contacts.People.openContactPhotoInputStream(cr,uri);
            }
        }
    }

    public static class MediaStore {
        public static class Images {
            public static class Thumbnails {
                /**
                 * Returns the existing mini thumbnail if one is recorded; otherwise builds a
                 * square micro thumbnail from the full image and stores it in the media provider
                 * before returning it.
                 */
                public static Bitmap getThumbnail(ContentResolver cr, long origId, int kind,
                        String[] projection) {
                    Bitmap bitmap = null;
                    String thumbFilePath = null;
                    Cursor thumbCursor = android.provider.MediaStore.Images.Thumbnails.queryMiniThumbnail(
                            cr, origId, kind, projection);

                    // With no recorded thumbnail row, falls through to generating one; the cursor
                    // from the first query is closed on that path too.
                    if (thumbCursor != null && thumbCursor.moveToFirst()) {
                        int pathIndex = thumbCursor.getColumnIndex(
                                android.provider.MediaStore.Images.Thumbnails.DATA);
                        thumbFilePath = thumbCursor.getString(pathIndex);
                        thumbCursor.close();

                        // Decoding returns null if the recorded file is missing or unreadable, and
                        // null is then returned to the caller.
                        bitmap = BitmapFactory.decodeFile(thumbFilePath);
                    } else {
                        if (thumbCursor != null) {
                            thumbCursor.close();
                        }
                        try {
                            // Make sure we have a bitmap
                            Bitmap original = android.provider.MediaStore.Images.Media.getBitmap(cr,
                                    Uri.withAppendedPath(
                                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            String.valueOf(origId)));
                            if (original == null) {
                                return null;
                            }
                            // The side is 96 pixels scaled by screen density, so at density 1.5 it
                            // is 144 pixels; aspect ratio is not kept.
                            int thumbDim = (int) (96.0F * OpenGLContext.density);
                            bitmap = Bitmap.createScaledBitmap(original, thumbDim, thumbDim, false);
                            // The scaled bitmap may be the original itself when no scaling was needed
                            if (bitmap != original) {
                                original.recycle();
                            }
                            // The new row is written as MICRO_KIND whatever kind was requested.
                            if (bitmap != null) {
                                // Original file exists, now write the file
                                ContentValues values = new ContentValues();
                                values.put(android.provider.MediaStore.Images.Thumbnails.HEIGHT, thumbDim);
                                values.put(android.provider.MediaStore.Images.Thumbnails.WIDTH, thumbDim);
                                values.put(android.provider.MediaStore.Images.Thumbnails.IMAGE_ID, origId);
                                values.put(android.provider.MediaStore.Images.Thumbnails.KIND,
                                        android.provider.MediaStore.Images.Thumbnails.MICRO_KIND);
                                Uri thumbsUri = cr.insert(android.provider.MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
                                // The provider picks the file path on insert, so it is read back
                                // from the new row before any bytes are written.
                                if (thumbsUri != null) {
                                    // Still don't know where to save it, so ask again for the uri just created
                                    thumbCursor = cr.query(thumbsUri, new String[] { android.provider.MediaStore.Images.Thumbnails.DATA }, null, null, null);
                                    if (thumbCursor != null && thumbCursor.moveToFirst()) {
                                        int pathIndex = thumbCursor.getColumnIndex(
                                                android.provider.MediaStore.Images.Thumbnails.DATA);
                                        thumbFilePath = thumbCursor.getString(pathIndex);
                                        thumbCursor.close();

                                        BufferedOutputStream out = new BufferedOutputStream(
                                                new FileOutputStream(thumbFilePath), 4096);
                                        // JPEG at quality 90 through a 4096-byte buffer; a failed
                                        // compress removes the row just inserted so no row points
                                        // at an empty file.
                                        boolean b = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                        if (!b) {
                                            // The insertion of the thumbnail failed.  Remove it.
                                            cr.delete(thumbsUri, null, null);
                                        }
                                        // The stream is closed only after a normal compress; an
                                        // exception during the write skips this close and returns
                                        // null.
                                        out.close();
                                    }
                                }
                            }
                        } catch (FileNotFoundException ex) {
                            // If the original file doesn't exist we cannot store
                            // a thumbnail, hence we return null
                            return null;
                        } catch (IOException ex) {
                            // Any I/O failure while loading the original or writing the file
                            // yields null, even if a row was already inserted.
                            return null;
                        }
                    }

                    return bitmap;
                }
            }
        }
    }
}
