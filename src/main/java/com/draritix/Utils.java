/*
 * Small static helpers for Android code. They look up the device's main Google account through a
 * helper chosen by API level, match MIME types against patterns with wildcard subtypes, and ask
 * PackageManager whether a package is installed.
 */
package com.draritix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class Utils {
  private static Object lock = new Object();
  private static String mainGoogleAccount = null;
  
  public static String getMainGoogleAccount(Context context) {
    String result = null;
    
    // The lookup runs under lock, so concurrent callers take turns. A non-null mainGoogleAccount
    // is returned without calling either helper.
    synchronized (lock) {
      if(mainGoogleAccount == null) {
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR) {
          result = CompatUtilsCurrent.getGoogleAccount(context);
        }
        else {
          result = CompatUtils4.getGoogleAccount(context);
        }
      }
      else {
        result = mainGoogleAccount;
      }
    }
    
    return result;
  }
  
  public static boolean mimeTypeMatches(String mimeTypeWithWildcard, String mimeType) {
    boolean result = false;

    if (mimeTypeWithWildcard.equals(mimeType)) {
      result = true;
    }
    else {
      String[] mimeTypePartsArray = mimeTypeWithWildcard.split("/");
      if (mimeTypePartsArray[1].equals("*")) {
        String[] mimeTypePartsArray2 = mimeType.split("/");
        if (mimeTypePartsArray[0].equals(mimeTypePartsArray2[0])) {
          result = true;
        }
      }
      else if (mimeTypePartsArray[1].equals("#")) {
        String[] mimeTypePartsArray2 = mimeType.split("/");
        if (mimeTypePartsArray[0].equals(mimeTypePartsArray2[0])) {
          if(mimeTypePartsArray2[1].matches("\\d+")) {
            result = true;
          }
        }
      }
    }

    return result;
  }
  

  public static boolean isPackageInstalled(String packageName, Context context) {
    final PackageManager pm = context.getPackageManager();
    boolean installed = false;
    try {
      // A missing package throws NameNotFoundException, which is caught so the method returns
      // false.
      pm.getApplicationInfo(packageName, 0);
      installed = true;
    }
    catch (PackageManager.NameNotFoundException e) {
    }
    return installed;
  }
}
