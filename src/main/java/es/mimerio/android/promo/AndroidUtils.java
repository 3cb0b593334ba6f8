/*
 * Static helpers that ask the package manager, the secure settings and the activity manager about
 * this app and the device; getClientInfo builds on getAppVersion.
 */
package es.mimerio.android.promo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Small helpers about the device and this app.
 */
public class AndroidUtils {

    /**
     * The version name of this app, or "" when the package manager does not know it.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flags 0 asks for the basic package info, enough for versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void log(String tag, String text) {
        Log.d(tag, text);
    }

    /**
     * True when the package manager knows the package; NameNotFoundException means it does not.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getDeviceId(Context context) {
        // The ANDROID_ID value from the secure settings.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Example: "Android 14/2.1.0".
     */
    public static String getClientInfo(Context context) {
        // When the version is unknown the result ends in a slash, as in "Android 14/".
        return "Android " + Build.VERSION.RELEASE + "/" + getAppVersion(context);
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the call reports; the match is on the
        // full class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
