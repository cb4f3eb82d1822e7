// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity.plugin.support.util;

/** Null-safe string tests. */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
