package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;

/**
 * Helpers for platform DynamicObjects.
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /** The id of a referenced object, or the number/numeric text given; 0 for anything else. */
    public static Long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            // A referenced object is replaced by its primary key, which then goes through the
            // number and text rules.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            String text = value.toString().trim();
            if (!text.isEmpty()) {
                try {
                    // Text such as "1E3" is accepted, and fractions are cut off: "12.9" gives 12.
                    // BigDecimal.longValue keeps only the low 64 bits of values out of long range.
                    return new BigDecimal(text).longValue();
                } catch (NumberFormatException e) {
                    // Non-numeric text gives 0, the same as null.
                    return 0L;
                }
            }
        }
        return 0L;
    }

    /**
     * The fields of the object as a map: a referenced object becomes its id, an entry a list of maps, a
     * multi-language text its text in the current language. Null gives an empty map.
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj) {
        return toMap(obj, true);
    }

    /**
     * Same as dynamicObjectToMap.
     */
    public static Map<String, Object> dynamicObject2Map(DynamicObject obj) {
        return toMap(obj, true);
    }

    /** Maps of the objects; with refToId false a referenced object becomes the map of its own fields. */
    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObject[] objs, boolean refToId) {
        List<Map<String, Object>> list = new ArrayList<>(objs == null ? 0 : objs.length);
        if (objs != null) {
            for (DynamicObject obj : objs) {
                list.add(toMap(obj, refToId));
            }
        }
        return list;
    }

    private static Map<String, Object> toMap(DynamicObject obj, boolean refToId) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj == null) {
            return map;
        }
        // the id as text: callers read it as a String (e.g. the attachments of the assistant's invoice list)
        map.put("id", obj.getPkValue() == null ? null : String.valueOf(obj.getPkValue()));
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            map.put(p.getName(), toValue(obj.get(p.getName()), refToId));
        }
        return map;
    }

    private static Object toValue(Object value, boolean refToId) {
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // Entry rows use the caller's refToId.
                rows.add(toMap(row, refToId));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            // Only one level is expanded: references inside a referenced object become ids,
            // because the call passes true.
            return refToId ? ref.getPkValue() : toMap(ref, true);
        }
        if (value instanceof ILocaleString) {
            // Null when the text has no value in the current language.
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** Text of a field value: "" for null, dates as yyyy-MM-dd, decimals without exponent, references as their id. */
    public static String fieldToString(Object value) {
        return fieldToString(value, DateUtils.YYYY_MM_DD);
    }

    public static String fieldToString(Object value, String datePattern) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value, datePattern);
        }
        if (value instanceof BigDecimal) {
            // Plain notation, so 1E+3 gives "1000".
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? "" : pk.toString();
        }
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        return value.toString();
    }

    /** The field value, null when the object is null or has no such field. */
    public static Object getValue(DynamicObject obj, String field) {
        if (obj == null || StringUtils.isEmpty(field)) {
            return null;
        }
        try {
            return obj.get(field);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Sets every field of the object that the JSON has a key for, converted to the field's type. */
    public static DynamicObject jsonToDynamicObject(JSONObject json, DynamicObject obj) {
        if (json == null || obj == null) {
            return obj;
        }
        for (String key : json.keySet()) {
            DynamicProperty property = obj.getDynamicObjectType().getProperty(key);
            // Only keys that name a property are set, and collection values such as entry rows are
            // skipped.
            if (property != null && !(json.get(key) instanceof java.util.Collection)) {
                obj.set(key, convert(property, json, key));
            }
        }
        return obj;
    }

    /** Sets field from json[jsonKey] converted to the field's type; nothing when the JSON has no value. */
    public static void setDynamicObjectValue(DynamicObject obj, String field, JSONObject json, String jsonKey) {
        if (obj == null || json == null || StringUtils.isEmpty(field) || json.get(jsonKey) == null) {
            return;
        }
        // If field is not a property, convert passes the JSON value through as it is (or as text).
        obj.set(field, convert(obj.getDynamicObjectType().getProperty(field), json, jsonKey));
    }

    private static Object convert(IDataEntityProperty property, JSONObject json, String key) {
        if (json.get(key) == null) {
            return null;
        }
        if (property instanceof DecimalProp) {
            return BigDecimalUtil.transDecimal(json.get(key));
        }
        if (property instanceof DateTimeProp) {
            try {
                return json.getDate(key);
            } catch (RuntimeException e) {
                // If fastjson cannot convert the value, the text is tried with stringToDate's
                // forms, giving null if none fits.
                return DateUtils.stringToDate(json.getString(key));
            }
        }
        if (property instanceof BooleanProp) {
            Object v = json.get(key);
            // Only "1" and "true" (any case) count as true; "0", "yes" and other text count as
            // false.
            return v instanceof Boolean ? v : ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
        }
        if (property instanceof BasedataProp) {
            // A basedata field receives the id; text that is not a number gives 0.
            return getDynamicObjectLongValue(json.get(key));
        }
        Object v = json.get(key);
        // Other values, such as nested JSON objects, are stored as their text.
        return v instanceof String || v instanceof Number ? v : v.toString();
    }

    /** HTML-escaped text of the value ("" for null). */
    public static String htmlEncode(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString();
        // 16 extra characters leave room for the longer entity forms.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    // Uses the numeric reference, because &apos; is not defined in HTML 4.
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
