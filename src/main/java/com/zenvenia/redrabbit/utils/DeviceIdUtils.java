/*
 * Provides a per-install identifier and a readable device name. id generates a random UUID once,
 * keeps it in private preferences and caches it in a static field, so later calls return the same
 * value without reading storage.
 */
package com.zenvenia.redrabbit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class DeviceIdUtils {
  private static String uniqueId;

  /**
   * Synchronized so that two first calls cannot create two different UUIDs; apply() writes in the
   * background, but the cached field already holds the value.
   */
  synchronized public static String id(Context context) {
    if (uniqueId == null) {
      SharedPreferences sharedPrefs = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
      uniqueId = sharedPrefs.getString("PREF_UNIQUE_ID", null);
      if (uniqueId == null) {
        uniqueId = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("PREF_UNIQUE_ID", uniqueId);
        editor.apply();
      }
    }
    return uniqueId;
  }

  public static String name() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // When the model already starts with the manufacturer (case-insensitive), only the model is
    // used. For manufacturer "maker" and model "Z1", the result is capitalize("maker") + " Z1".
    if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
      return StringUtils.capitalize(model);
    } else {
      return StringUtils.capitalize(manufacturer) + " " + model;
    }
  }
}
