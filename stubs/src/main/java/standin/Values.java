// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/** Value coercion and comparison shared by DynamicObject getters and the query engine. */
public final class Values {
    private Values() {
    }

    public static String formatDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    /** A reference is compared and converted by its primary key; a locale text by its value. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static String toStr(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public static BigDecimal toDecimal(Object v) {
        v = plain(v);
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
            return BigDecimal.ZERO;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            return new BigDecimal(((String) v).trim());
        }
        BigDecimal d = TypeUtils.castToBigDecimal(v);
        return d == null ? BigDecimal.ZERO : d;
    }

    public static long toLong(Object v) {
        v = plain(v);
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return ((Number) v).longValue();
        }
        return toDecimal(v).longValue();
    }

    public static boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String && ((String) v).trim().isEmpty()) {
            return null;
        }
        try {
            return TypeUtils.castToDate(v);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean numeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Orders two values: dates as dates, numbers as numbers when the other side is numeric too,
     * booleans as booleans, else as text. null is lowest.
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if ((a instanceof Number || b instanceof Number) && numeric(a) && numeric(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        return toStr(a).compareTo(toStr(b));
    }

    /** Filter value given as a collection, an array or a single value, as a list. */
    public static List<Object> asList(Object v) {
        if (v == null) {
            return Collections.singletonList(null);
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }
}
