// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * System parameters read from the entity store. Entity "sys_param", rows {app, org, key, value}:
 * a public parameter has no app (absent or ""); an app parameter names its app, with org 0/absent as the
 * value for every org that has no row of its own. No row: null.
 */
public class SystemParamServiceHelper {
    private static final String ENTITY = "sys_param";

    public static Object loadPublicParameterFromCache(String key) {
        return find("", 0L, key);
    }

    /** The public parameter named formId holding a JSON object, as a map (null when absent or not an object). */
    public static Map<String, Object> loadPublicParametersFromCache(String formId) {
        Object value = loadPublicParameterFromCache(formId);
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<String, Object>) value);
        }
        try {
            Object parsed = JSON.parse(value.toString());
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Object loadAppParameterFromCache(String appId, long orgId, String key) {
        return find(appId == null ? "" : appId, orgId, key);
    }

    private static Object find(String app, long orgId, String key) {
        if (key == null) {
            return null;
        }
        Object fallback = null;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "app,org,key,value",
                new QFilter[] { new QFilter("key", "=", key) })) {
            String rowApp = row.getString("app");
            if (!app.equals(rowApp == null ? "" : rowApp.trim())) {
                continue;
            }
            long org = row.getLong("org");
            if (org == orgId) {
                return row.get("value");
            }
            if (org == 0L && fallback == null) {
                fallback = row.get("value");
            }
        }
        return fallback;
    }
}
