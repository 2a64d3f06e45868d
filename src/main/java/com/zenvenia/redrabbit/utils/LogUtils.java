package com.zenvenia.redrabbit.utils;

import android.util.Log;

public class LogUtils {

    /**
     * Tags keep at most 23 - 10 = 13 characters of the name after the "redrabbit_" prefix, so a tag
     * stays within Android's 23-character limit.
     */
    private static final int prefixLength = 10;

    private LogUtils(){

    }

    // Verbose and info logging is disabled
    public static void LOGV(String tag, String message) {
    }

    public static void LOGD(String tag, String message) {
        // Debug output appears only when the DEBUG level is enabled for this tag.
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    public static void LOGI(String tag, String message) {
    }

    public static void LOGW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static String makeLogTag(String tag){
        // Names over 13 characters are cut to their first 12. A 25-character name gives a
        // 22-character tag, and a 13-character name is kept whole, giving 23.
        if (tag.length() > (23 - prefixLength)){
            return "redrabbit_" + tag.substring(0, (23 - prefixLength) -1 );
        }
        return "redrabbit_" +tag;
    }

    /**
     * Don't use this when obfuscating class names!
     */
    public static String makeLogTag(Class cls) {
        // The tag follows the runtime simple class name, so a renamed class gets a different tag.
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGV(String tag, String message, Throwable throwable){
    }

    public static void LOGD(String tag, String message, Throwable throwable){
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message, throwable);
        }
    }

    public static void LOGE(String tag, String message, Throwable throwable){
        Log.e(tag, message, throwable);
    }

    public static void LOGW(String tag, String message, Throwable throwable){
        Log.w(tag, message, throwable);
    }

    public static void LOGI(String tag, String message, Throwable throwable){
    }

}
