package com.zenvenia.redrabbit.utils;

import java.util.Random;

public class StringUtils {

    /**
     * Null delimiters mean any whitespace; otherwise only an exact match in the array counts.
     */
    private static boolean isDelimiter(final char ch, final char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (final char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Title-cases the first character and each first non-delimiter after a delimiter, and leaves
     * all other characters as they are. An empty string or an empty delimiter array returns the
     * input unchanged. delimLen is -1 for null so that null (whitespace) stays distinct from an
     * empty array. A null str throws.
     */
    public static String capitalize(final String str, final char... delimiters) {
        final int delimLen = delimiters == null ? -1 : delimiters.length;
        if (str.isEmpty() || delimLen == 0) {
            return str;
        }
        final char[] buffer = str.toCharArray();
        boolean capitalizeNext = true;
        for (int i = 0; i < buffer.length; i++) {
            final char ch = buffer[i];
            if (isDelimiter(ch, delimiters)) {
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer[i] = Character.toTitleCase(ch);
                capitalizeNext = false;
            }
        }
        return new String(buffer);
    }

    /**
     * <p>Converts all the delimiter separated words in a String into capitalized words,
     * that is each word is made up of a titlecase character and then a series of
     * lowercase characters.  </p>
     *
     * <p>The delimiters represent a set of characters understood to separate words.
     * The first string character and the first non-delimiter character after a
     * delimiter will be capitalized. </p>
     *
     * <p>Capitalization uses the Unicode title case, normally equivalent to
     * upper case.</p>
     *
     * <pre>
     * capitalizeFully("", *)              = ""
     * capitalizeFully(*, new char[0])     = *
     * capitalizeFully("i am FINE", {' '}) = "I Am Fine"
     * </pre>
     *
     * @param str        the String to capitalize
     * @param delimiters set of characters to determine capitalization, null means whitespace
     * @return capitalized String
     * @see #capitalize(String, char[])
     */
    public static String capitalizeFully(final String str, final char... delimiters) {
        final int delimLen = delimiters == null ? -1 : delimiters.length;
        return str.isEmpty() || delimLen == 0 ? str : capitalize(str.toLowerCase(), delimiters);
    }

    /**
     * Builds six characters drawn from the 36 letters and digits. nextFloat is in [0, 1), so the
     * index always falls in 0..35.
     */
    public static String getRandomReference() {
        final String alphaNumeric = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder builder = new StringBuilder();
        Random random = new Random(); int i;
        while (builder.length() < 6){
            i = (int) (random.nextFloat() * alphaNumeric.length());
            builder.append(alphaNumeric.charAt(i));
        }
        return builder.toString();
    }

    /**
     * Collapses whitespace first, then title-cases each whitespace-separated word, e.g. "  jOHN
     * smith " becomes "John Smith".
     */
    public static String normalizeInput (String str){
        String normalized = normalizeSpace(str);
        return capitalizeFully(normalized, (char [])null);
    }

    /**
     * Returns a modified version of the original string.
     * This method replaces all non breaking spaces etc with ordinary spaces.
     * @param str the original string.
     * @return normalized string with no trailing spaces, no multiple spaces
     */
    public static String normalizeSpace(final String str) {

        // A null str throws here.
        if (str.isEmpty()) {
            return str;
        }
        final int size = str.length();
        final char[] newChars = new char[size];
        int count = 0;
        int whitespacesCount = 0;
        boolean startWhitespaces = true;
        for (int i = 0; i < size; i++) {
            char actualChar = str.charAt(i);
            boolean isWhitespace = Character.isWhitespace(actualChar);
            if (isWhitespace) {
                // Only the first whitespace in a run emits a space, and leading whitespace emits
                // nothing.
                if (whitespacesCount == 0 && !startWhitespaces) {
                    newChars[count++] = ' ';
                }
                whitespacesCount++;
            } else {
                startWhitespaces = false;
                // Char 160 (non-breaking space) is not Java whitespace, so it lands here and is
                // written as a plain space (32). It does not join or collapse with neighbouring
                // whitespace runs.
                newChars[count++] = (actualChar == '\u00A0' ? ' ' : actualChar);
                whitespacesCount = 0;
            }
        }
        // Input made only of whitespace returns an empty string.
        if (startWhitespaces) {
            return "";
        }
        // Drops the single space emitted for a trailing whitespace run; trim() then removes spaces
        // left at the edges by converted char 160.
        return new String(newChars, 0, count - (whitespacesCount > 0 ? 1 : 0)).trim();
    }
}
