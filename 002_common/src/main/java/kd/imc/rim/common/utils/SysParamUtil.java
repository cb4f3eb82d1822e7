package kd.imc.rim.common.utils;

import java.util.List;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * System parameters (系统参数) of the invoice application, per org.
 */
public class SysParamUtil {

    /** App number under which the parameters of this application are kept. */
    public static final String APP_ID = "rim";

    private SysParamUtil() {
    }

    /** The switch parameter: true for Boolean true, "true" or "1"; false when absent. */
    public static boolean getSysParamByOrgId(long orgId, String paramKey) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(APP_ID, orgId, paramKey);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        // Any other value is compared as trimmed text, so " TRUE " and "1" count as true, while
        // "0", "yes" or "" count as false.
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /** Whether the multi-value parameter (e.g. ",1,3,") holds value. */
    public static boolean isHitValue(long orgId, String paramKey, String value) {
        Object param = SystemParamServiceHelper.loadAppParameterFromCache(APP_ID, orgId, paramKey);
        if (param == null || value == null) {
            return false;
        }
        // List.contains matches exactly and case-sensitively, so "1" does not hit " 1".
        List<String> values = CommonUtils.getMultiValues(param.toString());
        return values.contains(value);
    }
}
