/*
 * Reads and writes app settings in two stores: the private "UISettings" file for UI state,
 * province, update-check times and the crop prompt, and the default shared preferences for the
 * photo and camera options. The update helpers work as a set. setLatestAppVersion stores the
 * newest version number, its message and the check time. shouldCheckForAppUpdate then waits an
 * hour and stays false while the app is outdated, and shouldShowUpdatePrompt allows a prompt at
 * most hourly, with setLastUpdatePrompt recording each one.
 */
package com.zenvenia.redrabbit.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.zenvenia.redrabbit.R;

public class PrefUtils {

    /**
     * "PrefUtils" has 9 characters, within the 13-character limit, so the tag is
     * "redrabbit_PrefUtils".
     */
    public static final String TAG = LogUtils.makeLogTag("PrefUtils");

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("UISettings", Context.MODE_PRIVATE);
    }

    private static int getVersionCode(Context context) {

        PackageInfo pInfo;
        // -1 is returned when the package lookup fails. Any stored version of 0 or more then
        // counts as newer; for example, a stored 5 makes shouldShowUpdatePrompt's version test
        // pass.
        int versionCode = -1;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /***
     * Get the default province
     * @param context
     * @return province
     */
    public static String getDefaultProvince(Context context) {
        // Empty string when no province has been set.
        return getPrefs(context)
                .getString("DefaultProvince", "");
    }

    /***
     * Set the default province
     * @param context
     * @param province
     */
    public static void setDefaultProvince(Context context, String province) {
        Editor editor = getPrefs(context).edit();
        editor.putString("DefaultProvince",province);
        editor.apply();
    }

    public static String getDefectListFilterState(Context context) {
        // A null context yields "ALL", the same as an unset filter.
        if (context != null)
            return getPrefs(context).getString("Filter", "ALL");
        return "ALL";
    }

    public static void setDefectListFilterState(Context context, String filter) {
        Editor editor = getPrefs(context).edit();
        editor.putString("Filter", filter);
        editor.apply();
    }

    public static boolean getDefectListExpandState(Context context) {
        // A null context counts as expanded, the same as an unset preference.
        return context == null || getPrefs(context).getBoolean("DefectListExpanded", true);
    }

    public static void setDefectListExpandState(Context context, boolean isExpanded) {
        Editor editor = getPrefs(context).edit();
        editor.putBoolean("DefectListExpanded", isExpanded);
        editor.apply();
    }

    public static boolean shouldCheckForAppUpdate(Context context) {
        // 0 when no check has been recorded, so the hour test passes on the first call.
        long lastCheck = getPrefs(context).getLong("LastAppVersionCheck", 0);
        // The "-1" default means no version has been stored yet; Integer.parseInt throws
        // NumberFormatException if the stored text is not a whole number.
        int majorVersion = Integer.parseInt(
                getPrefs(context).getString("LatestAppVersion", "-1"));

        // True when over an hour has passed since the last check and the stored latest version is
        // not above the installed one. For example, installed 12 with stored 14 gives false, and
        // stored 12 gives true once the hour has passed.
        return (lastCheck + AlarmManager.INTERVAL_HOUR < System.currentTimeMillis()
                && majorVersion <= PrefUtils.getVersionCode(context));
    }

    public static boolean shouldShowUpdatePrompt(Context context) {
        long lastUpdatePrompt = getPrefs(context).getLong("LastAppUpdatePrompt", 0);
        int majorVersion = Integer.parseInt(
                getPrefs(context).getString("LatestAppVersion", "-1"));

        // True when over an hour has passed since the last prompt and the installed version is
        // below the stored latest. For example, installed 12, stored 14 and a last prompt two
        // hours ago give true.
        return (lastUpdatePrompt + AlarmManager.INTERVAL_HOUR < System.currentTimeMillis()
                && PrefUtils.getVersionCode(context) < majorVersion);
    }

    public static void setLastUpdatePrompt(Context context, long time) {
        Editor editor = getPrefs(context).edit();
        editor.putLong("LastAppUpdatePrompt", time);
        editor.apply();
    }

    public static String getUpdatePromptMessage(Context context) {
        // The resource message is the fallback when no message has been stored.
        return getPrefs(context).getString("LatestAppVersionMessage",
                context.getResources().getString(R.string.update_prompt_default_message));
    }

    /**
     * Stamping LastAppVersionCheck restarts the one-hour wait in shouldCheckForAppUpdate.
     */
    public static void setLatestAppVersion(Context context, String majorVersion, String message) {
        getPrefs(context)
                .edit()
                .putLong("LastAppVersionCheck", System.currentTimeMillis())
                .putString("LatestAppVersion", majorVersion)
                .putString("LatestAppVersionMessage", message)
                .apply();
    }

    public static boolean shouldDownloadPhotos(Context context) {
        if (context != null) {
            // These three options read the default shared preferences, not "UISettings", and a
            // null context returns the same default as an unset key.
            SharedPreferences defaultPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return defaultPrefs.getBoolean("ShouldDownloadPhotos", false);
        }
        return false;
    }

    public static boolean showCropAction(Context context) {
        if (context != null) {
            SharedPreferences defaultPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return defaultPrefs.getBoolean("ShowCropAction", true);
        }
        return true;
    }

    public static boolean useSquareCamera(Context context) {
        if (context != null) {
            SharedPreferences defaultPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            return defaultPrefs.getBoolean("UseSquareCamera", true);
        }
        return true;
    }

    public static boolean isCropRecommendationDisabled(Context context) {
        return getPrefs(context)
                .getBoolean("DisableCropRecommendationDialog", false);
    }

    /**
     * Only ever sets true; nothing in this class turns it back off.
     */
    public static void disableCropRecommendation(Context context) {
        Editor editor = getPrefs(context).edit();
        editor.putBoolean("DisableCropRecommendationDialog", true);
        editor.apply();
    }
}
