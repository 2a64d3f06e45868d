/*
 * Formats epoch-millisecond times into fixed patterns for display, file and folder names, and
 * stamps, in the device's default time zone. Locale.US keeps month and day names in English and
 * digits in ASCII. Each call creates its own SimpleDateFormat, so no formatter instance is shared
 * between threads.
 */
package com.zenvenia.redrabbit.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

  public static String shortDayFormat(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM yyyy", Locale.US);
    return format.format(new Date(millis));
  }

  public static String timeFormat(long millis) {
    // A 12-hour clock with its AM/PM marker, for example "01:05 PM".
    SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
    return format.format(new Date(millis));
  }

  public static String toFileNameFormat(long millis) {
    // Day, month, year, 24-hour hour, minute and second with no separators give a 14-digit string
    // for file names.
    SimpleDateFormat format = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US);
    return format.format(new Date(millis));
  }

  public static String toDailyFolderName(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy", Locale.US);
    return format.format(new Date(millis));
  }

  public static String toStampFormat(long millis) {
    // Produces the stamp used in signature declarations, on a 24-hour clock.
    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
    return format.format(new Date(millis));
  }

  public static String toSimplePrintFormat(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
    return format.format(new Date(millis));
  }

  public static String toMonthDateFormat(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    return format.format(new Date(millis));
  }
}
