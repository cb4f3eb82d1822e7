/*
 * Null-safe string checks: null counts as both empty and blank, and no method throws on null
 * input.
 */
package kd.imc.rim.common.utils;

/**
 * Null-safe string checks of the project (same meaning as commons-lang).
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * Blank means null, empty, or only characters that Character.isWhitespace accepts, so " \t" is
     * blank.
     */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        // Differing lengths return false before any toString conversion is done.
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        return a.toString().equals(b.toString());
    }

    public static boolean contains(CharSequence s, CharSequence search) {
        // Null on either side gives false instead of an exception.
        return s != null && search != null && s.toString().contains(search);
    }

    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }
}
