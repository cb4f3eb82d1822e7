// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.dataentity.utils;

/** Null-safe text helpers. */
public class StringUtils {
    public static boolean contains(String text, String search) {
        return org.apache.commons.lang3.StringUtils.contains(text, search);
    }

    public static String defaultIfBlank(String text, String defaultText) {
        return org.apache.commons.lang3.StringUtils.defaultIfBlank(text, defaultText);
    }

    public static String defaultIfEmpty(String text, String defaultText) {
        return org.apache.commons.lang3.StringUtils.defaultIfEmpty(text, defaultText);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static int indexOfIgnoreCase(String text, String search) {
        return org.apache.commons.lang3.StringUtils.indexOfIgnoreCase(text, search);
    }

    /** null, or a value whose text is only whitespace. */
    public static boolean isBlank(Object value) {
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String join(Object[] array, String separator) {
        return org.apache.commons.lang3.StringUtils.join(array, separator);
    }

    public static String[] split(String text, String separators) {
        return org.apache.commons.lang3.StringUtils.split(text, separators);
    }

    public static String trimToEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.trimToEmpty(text);
    }
}
