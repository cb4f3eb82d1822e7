package kd.imc.rim.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameter settings of the invoice applications, read from the rows of entity "imc_config":
 * config_group (e.g. "rim_fpzs"), config_key, config_value. A setting without a row is absent (null), so
 * the caller's default applies.
 */
public class ImcConfigUtil {

    public static final String ENTITY = "imc_config";

    private ImcConfigUtil() {
    }

    /** All keys of the group with their values; empty map when the group has no rows. */
    public static Map<String, String> getValue(String group) {
        // Keeps the order of the query rows.
        Map<String, String> values = new LinkedHashMap<>(16);
        if (StringUtils.isEmpty(group)) {
            return values;
        }
        QFilter filter = new QFilter("config_group", "=", group);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "config_key,config_value", filter.toArray())) {
            String key = row.getString("config_key");
            // Rows with an empty key are skipped; for a repeated key, the later row's value wins.
            if (StringUtils.isNotEmpty(key)) {
                values.put(key, row.getString("config_value"));
            }
        }
        return values;
    }

    /** The value of the key in the group, null when there is no such row. */
    public static String getValue(String group, String key) {
        if (StringUtils.isEmpty(group) || StringUtils.isEmpty(key)) {
            return null;
        }
        QFilter filter = new QFilter("config_group", "=", group).and(new QFilter("config_key", "=", key));
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "config_value", filter.toArray());
        // A row with an empty value returns that value, not null.
        return row == null ? null : row.getString("config_value");
    }

    /** The value of the key in the map, or defaultValue when the map has none or it is empty. */
    public static String getValue(Map<String, String> values, String key, String defaultValue) {
        String value = values == null ? null : values.get(key);
        // An empty stored value counts as absent: {"a": ""} with default "x" gives "x".
        return StringUtils.isEmpty(value) ? defaultValue : value;
    }
}
