// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.dataentity.resource;

/** Localised texts: the stand-in has one language, so the given text is the result. */
public class ResManager {
    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (RuntimeException e) {
            return text;
        }
    }
}
