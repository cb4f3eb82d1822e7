// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity.earlywarn.kit;

/** Null-safe string tests. */
public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
