/*
 * Static helpers that convert between dp and pixels using the system display density, map "YES"
 * strings and non-zero ints to booleans, and wrap strings as OkHttp plain-text request bodies.
 */
package com.zenvenia.redrabbit.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Class to provide utilities that converts variables to other types
 */
public class TypeConversionUtils {


    public static float convertDpToPixel(float dp){
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int displayDensity = metrics.densityDpi;
        // DENSITY_DEFAULT is 160 dpi, so at 480 dpi the factor is 3 and 10 dp gives 30 px. The
        // result is rounded to a whole number even though a float is returned, and the metrics
        // come from the system resources rather than the app's.
        return Math.round(dp * (displayDensity / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static float convertPixelsToDp(float px){
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int displayDensity = metrics.densityDpi;
        // Inverse of the dp conversion: at 480 dpi, 45 px gives 15 dp, with any fraction rounded
        // away.
        return  Math.round(px / (displayDensity / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static boolean getBooleanValue (String someValue) {
        // Only "yes" in any letter case gives true; every other string gives false, and null
        // throws.
        return someValue.equalsIgnoreCase("YES");
    }

    public static boolean getBooleanValue (int someValue) {
        return someValue != 0;
    }

    public static RequestBody stringToRequestBody(String value) {
        if(value == null) {
            value = "";
        }
        // A null value becomes an empty body, so callers always get a body to send.
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

}
