package kd.imc.rim.common.utils;

/**
 * Settings of the invoice module, kept as rows of entity "imc_config" (see ImcConfigUtil). A key
 * without a group belongs to group "rim_config".
 */
public class RimConfigUtils {

    public static final String DEFAULT_GROUP = "rim_config";

    private RimConfigUtils() {
    }

    public static String getConfig(String key) {
        return getConfig(DEFAULT_GROUP, key);
    }

    /** The value, or null when no row holds it. */
    public static String getConfig(String group, String key) {
        return ImcConfigUtil.getValue(group, key);
    }

    /** The configured positive whole number, else defaultValue (absent, blank, not a number or not positive). */
    public static int getPageSizeFromConfig(int defaultValue, String group, String key) {
        // Used for any positive integer setting, not only page sizes. Example: "0", "-5" and "abc"
        // give defaultValue, while " 20 " gives 20.
        String value = getConfig(group, key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            int size = Integer.parseInt(value.trim());
            return size > 0 ? size : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
