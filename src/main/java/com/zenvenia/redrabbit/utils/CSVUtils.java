/*
 * Writes CSV rows to a Writer and strips text down for use in file names.
 */
package com.zenvenia.redrabbit.utils;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class CSVUtils {

  private static String escapeCsvValue(String value) {
    if (value != null && value.contains("\"")) {
      return value.replace("\"", "\"\"");
    }
    return value;
  }

  /**
   * Replaces each comma with a space so the value cannot split a column; null gives an empty
   * string.
   */
  public static String replaceComma(String value) {
    return value != null ? value.replace(',', ' ') : "";
  }

  /**
   * Keeps only ASCII letters and digits, so "My File-1.csv" becomes "MyFile1csv"; null or empty
   * input gives "file".
   */
  public static String safeFileName(String input) {
    return input != null && !input.isEmpty() ? input.replaceAll("[^A-Za-z0-9]", "").replaceAll("\\s", "") : "file";
  }

  public static void writeLine(Writer w, List<String> values) throws IOException {
    writeRow(w, values, ',', ' ');
  }

  public static void writeLine(Writer w, List<String> values, char separators) throws IOException {
    writeRow(w, values, separators, ' ');
  }

  /**
   * A space means "use the default". As the separator it becomes ','. As the quote it leaves
   * values unquoted, which is what both writeLine overloads pass. For example, a and b"c are
   * written as a,b""c followed by a newline.
   */
  private static void writeRow(Writer w, List<String> values, char separators, char customQuote) throws IOException {
    boolean first = true;

    if (separators == ' ') {
      separators = ',';
    }

    StringBuilder sb = new StringBuilder();
    for (String value : values) {
      if (!first) {
        sb.append(separators);
      }
      if (customQuote == ' ') {
        sb.append(escapeCsvValue(value));
      } else {
        sb.append(customQuote).append(escapeCsvValue(value)).append(customQuote);
      }

      first = false;
    }

    sb.append("\n");
    w.append(sb.toString());
  }
}
