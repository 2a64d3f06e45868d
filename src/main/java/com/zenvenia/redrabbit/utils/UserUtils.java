/*
 * Keeps the logged-in inspector's session in one private SharedPreferences file, read through
 * getters that return fixed defaults (-1, null, false or "Unknown") when a key is absent. onLogin
 * first clears the session keys, then writes the inspector's fields and tags the Sentry user with
 * them; OAuth tokens are written separately by storeOauthCredentials, and isLoggedIn needs both
 * the access token and the inspector UUID. logout removes the session and token keys and cancels
 * all WorkManager work. Every write uses apply(), so the values are visible to later reads in the
 * process at once while the disk write happens in the background.
 */
package com.zenvenia.redrabbit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.work.WorkManager;

import com.zenvenia.redrabbit.Config;
import com.zenvenia.redrabbit.R;
import com.zenvenia.redrabbit.model.Auth;
import com.zenvenia.redrabbit.model.Inspector;

import io.sentry.core.Sentry;
import io.sentry.core.protocol.User;

import java.util.HashMap;

public class UserUtils {

    /**
     * Every accessor goes through this one file name, so all keys below share one store.
     */
    private static SharedPreferences getLoggedInPreferences(Context context) {
        return context.getSharedPreferences("LoggedInUser", Context.MODE_PRIVATE);
    }

    public static boolean didSignFirstInspection(Context context){
        // This flag is not removed by logout or clearSessionPreferences, so it carries over to the
        // next user on the device.
        return getLoggedInPreferences(context).getBoolean("DidSignFirstInspection2", false);
    }

    public static String getAccessToken(Context context) {
        // Returns null when no token is stored, which is what isLoggedIn checks for.
        return getLoggedInPreferences(context).getString("OAuthAccessToken", null);
    }

    public static long getCompanyId(Context context) {
        return getLoggedInPreferences(context).getLong("CompanyID", -1);
    }

    /**
     * Fetch the default declaration of the user
     * @return declaration if it exists, or default app setting <br><b>If string setting is empty, <br>returns local app string</b></br></br>
     */
    public static String getDefaultSignatureDeclaration(Context context) {
        String declarationSetting = getLoggedInPreferences(context).getString("DefaultSignatureDeclaration", context.getString(R.string.app_default_signature_declaration));
        // An empty stored string also falls back to the app's default text, not only a missing
        // key.
        return declarationSetting.isEmpty() ? context.getString(R.string.app_default_signature_declaration) : declarationSetting;
    }

    public static String[] getInspectionTypes(Context context) {
        String typesSetting = getLoggedInPreferences(context).getString("InspectionTypes", null);
        // The stored value is split on commas with no trimming, so "A, B" gives ["A", " B"]; a
        // missing or empty value gives the fixed list from Config.
        return (typesSetting == null || typesSetting.isEmpty()) ? Config.INSPECTION_TYPES : typesSetting.split(",");
    }

    public static String getInspectorCompany(Context context) {
        return getLoggedInPreferences(context).getString("CompanyName", "Unknown");
    }

    public static long getInspectorID(Context context) {
        return getLoggedInPreferences(context).getLong("InspectorID", -1);
    }

    public static String getInspectorName(Context context) {
        return getLoggedInPreferences(context).getString("InspectorName", "Unknown");
    }

    public static String getInspectorUuid(Context context) {
        return getLoggedInPreferences(context).getString("InspectorUUID", null);
    }

    public static long getLastDefaultSyncOn(Context context) {
        return getLoggedInPreferences(context).getLong("LastDefaultsSyncOn", -1);
    }

    public static long getLastDeletedObjectsSyncOn(Context context) {
        // if no date was found, fall back to 24 hours before now
        long storedTime = getLoggedInPreferences(context).getLong("LastDeletedObjectSyncOn", 0);
        if(storedTime <= 0 ) {
            // 86400 * 1000 is 86,400,000 ms, which still fits in an int, so the product does not
            // overflow before it is subtracted from the long time.
            storedTime = System.currentTimeMillis() - (86400 * 1000);
        }

        return storedTime;
    }

    public static long getLastInspectionsSyncOn(Context context) {
        //subtracting 5 minutes from a stored sync time
        long syncTime = getLoggedInPreferences(context).getLong("LastInspectionsSyncOn", 0);
        if(syncTime > 0) {
            // 300,000 ms is five minutes; a stored time of 1,000,000 is returned as 700,000. A
            // missing value stays 0, so the result is never negative.
            syncTime -= 300_000;
        }
        return syncTime;
    }

    public static long getLatestBackupTime(Context context) {
        return getLoggedInPreferences(context).getLong("DataBackedUpOn", -1);
    }

    /**
     * This method returns the FCM token stored as synced.
     * This value will be null if no value has been set
     * @param context the context
     * @return the token if one exists
     */
    public static String getSyncedFCMToken(Context context) {
        return getLoggedInPreferences(context).getString("FCMToken", null);
    }

    public static String getVersionInfo(Context context) {
        // If the package lookup fails, these defaults remain and the result reads ".-1" followed
        // by the profile label.
        int versionCode = -1;
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        int profileVersion = redrabbitGlobalVersion(context);
        // Only a stored version above 1 counts as new; the -1 default and 1 both give "Old
        // Profile", e.g. "2.3.45 Old Profile".
        String profileString = profileVersion > 1 ? "New Profile" : "Old Profile";
        return versionName + "." + versionCode + " " + profileString;
    }

    public static void initSentryUser(Context context){
        HashMap<String, String> tags = new HashMap<>();
        // String.valueOf turns a missing UUID into the text "null" rather than leaving the tag
        // out.
        tags.put("company", String.valueOf(getInspectorCompany(context)));
        tags.put("name", String.valueOf(getInspectorName(context)));
        tags.put("uuid", String.valueOf(getInspectorUuid(context)));

        User user = new User();
        // With no inspector stored, the Sentry id becomes "-1".
        user.setId(String.valueOf(getInspectorID(context)));
        user.setOthers(tags);

        Sentry.setUser(user);
    }

    public static boolean isDataUpdateCompleted(Context context) {
        return getLoggedInPreferences(context).getBoolean("DataUpdateCompleted", false);
    }

    public static boolean isFirstLogin(Context context) {
        // Defaults to true, so a device is treated as on its first login until setFirstLogin
        // stores false.
        return getLoggedInPreferences(context).getBoolean("IsFirstLogin1", true);
    }

    public static boolean isLoggedIn(Context context) {
        String token = getAccessToken(context);
        String uuid = getInspectorUuid(context);
        // Both values must be present; an access token without an inspector UUID still counts as
        // logged out.
        return token != null && uuid != null;
    }

    /**
     * Check if this is the same RedRabbit version stored on the
     * session. Returns false if not
     *
     * @param context the android app context
     * @param version the version to compare with
     * @return whther or not versions are the same
     */
    public static boolean isRedRabbitVersion(Context context, int version) {
        // The default here is 1, while redrabbitGlobalVersion defaults to -1, so with nothing
        // stored isRedRabbitVersion(context, 1) is true.
        int profileVersion = getLoggedInPreferences(context).getInt("RedRabbitVersion", 1);
        return profileVersion == version;
    }

    public static void logout(Context context) {
        // Device-level flags such as IsFirstLogin1, DidSignFirstInspection2, DidShowUploadHint2
        // and the backup time and URL are not in this list and survive logout.
        getLoggedInPreferences(context).edit()
                .remove("InspectorID")
                .remove("InspectorUUID")
                .remove("Token")
                .remove("InspectorName")
                .remove("CompanyName")
                .remove("CompanyID")
                .remove("DefaultSignatureDeclaration")
                .remove("InspectionTypes")
                .remove("DataUpdateCompleted")
                .remove("LastDefaultsSyncOn")
                .remove("LastInspectionsSyncOn")
                .remove("LastDeletedObjectSyncOn")
                .remove("FCMToken")
                .remove("RedRabbitVersion")
                .remove("OAuthAccessToken")
                .remove("OAuthTokenType")
                .remove("OAuthExpiresIn")
                .remove("OAuthRefreshToken")
                .apply();

        // Cancels every WorkManager job in the app, not only jobs tied to this user.
        cancelBackgroundWork();
    }

    public static void onLogin(Context context, Inspector inspector) {
        // The clear is applied before the new values are written, so sync times and the FCM token
        // from an earlier session are gone and their getters fall back to defaults; the OAuth keys
        // are untouched, so tokens stored before onLogin survive.
        UserUtils.clearSessionPreferences(context);
        SharedPreferences.Editor editor = getLoggedInPreferences(context).edit();
        // Long.parseLong throws on a non-numeric ID; the session clear above has then already been
        // applied while none of the new values are.
        editor.putLong("InspectorID", Long.parseLong(inspector.getInspectorID()));
        editor.putLong("CompanyID", inspector.getCompanyID());
        editor.putString("InspectorUUID", inspector.getInspectorUUID());
        editor.putString("InspectorName", inspector.getInspectorName());
        editor.putString("CompanyName", inspector.getCompanyName());
        // Storing null here removes the key, so the getters return their defaults instead.
        editor.putString("DefaultSignatureDeclaration", inspector.getDefaultSignatureDeclaration());
        editor.putString("InspectionTypes", inspector.getInspectionTypes());
        editor.apply();

        // Runs after apply(), whose changes are already in memory, so the Sentry user gets the new
        // inspector's values.
        initSentryUser(context);
    }

    public static int redrabbitGlobalVersion(Context context) {
        return getLoggedInPreferences(context).getInt("RedRabbitVersion", -1);
    }

    public static void setDataUpdateCompleted(Context context, boolean value) {
        getLoggedInPreferences(context).edit().putBoolean("DataUpdateCompleted", value).apply();
    }

    public static void setFirstInspectionSigned(Context context) {
        getLoggedInPreferences(context).edit().putBoolean("DidSignFirstInspection2", true).apply();
    }

    public static void setFirstLogin(Context context, boolean firstLogin) {
        getLoggedInPreferences(context).edit().putBoolean("IsFirstLogin1", firstLogin).apply();
    }

    public static void setLastBackup(Context context, long timeInMillis, String url) {
        // The backup time and its URL are written in one edit, so they are updated together.
        getLoggedInPreferences(context)
                .edit()
                .putLong("DataBackedUpOn", timeInMillis)
                .putString("LatestBackupUrl", url)
                .apply();
    }

    public static void setLastDefaultsSync(Context context, long date) {
        getLoggedInPreferences(context).edit().putLong("LastDefaultsSyncOn", date).apply();
    }

    public static void setLastDeletedObjectsSyncOn(Context context, long time){
        getLoggedInPreferences(context).edit().putLong("LastDeletedObjectSyncOn", time).apply();
    }

    public static void setLastInspectionSyncOn(Context context, long time){
        getLoggedInPreferences(context).edit().putLong("LastInspectionsSyncOn", time).apply();
    }

    /**
     * This method stores the token as synced.
     * @param context the context
     * @param token the FCM token to be stored
     */
    public static void setSyncedFCMToken(Context context, String token){
        getLoggedInPreferences(context).edit().putString("FCMToken", token).apply();
    }

    public static void setUploadHintShown(Context context) {
        getLoggedInPreferences(context).edit().putBoolean("DidShowUploadHint2", true).apply();
    }

    public static boolean shouldShowUploadHint(Context context) {
        boolean didShowHint = getLoggedInPreferences(context).getBoolean("DidShowUploadHint2", false);
        boolean didSignFirstInspection = didSignFirstInspection(context);
        // The hint is due only once the first inspection has been signed and until
        // setUploadHintShown has been called.
        return !didShowHint && didSignFirstInspection;
    }

    public static void storeOauthCredentials(Context context, Auth auth) {
        SharedPreferences.Editor editor = getLoggedInPreferences(context).edit();
        editor.putString("OAuthAccessToken", auth.getAccessToken());
        editor.putString("OAuthTokenType", auth.getTokenType());
        // The expiry is kept as a string, exactly as Auth returns it.
        editor.putString("OAuthExpiresIn", auth.getExpiresIn());
        editor.putString("OAuthRefreshToken", auth.getRefreshToken());
        editor.apply();
    }

    public static void storeRedRabbitVersion(Context context, int version) {
        getLoggedInPreferences(context).edit().putInt("RedRabbitVersion", version).apply();
    }

    private static void cancelBackgroundWork(){
        WorkManager.getInstance().cancelAllWork();
    }

    private static void clearSessionPreferences(Context context) {
        // Removes a smaller set than logout: OAuth tokens, UUID, names, CompanyID,
        // RedRabbitVersion and LastDeletedObjectSyncOn stay, and onLogin then overwrites all of
        // these except the tokens, RedRabbitVersion and LastDeletedObjectSyncOn.
        getLoggedInPreferences(context).edit()
                .remove("InspectorID")
            .remove("DefaultSignatureDeclaration")
            .remove("InspectionTypes")
            .remove("DataUpdateCompleted")
            .remove("LastDefaultsSyncOn")
            .remove("LastInspectionsSyncOn")
            .remove("FCMToken")
            .apply();
    }
}
