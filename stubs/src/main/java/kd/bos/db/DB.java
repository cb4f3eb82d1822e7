// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Query;
import standin.Values;

/**
 * Raw SQL against the entity store, for the one form the project uses:
 * {@code select c1[, c2] from <table> where col = ? [and col = ?]}; the table is an entity of the
 * store and column names match its properties without regard to case.
 */
public class DB {
    private static final Pattern SELECT = Pattern.compile(
            "(?is)^\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*$");
    private static final Pattern COND = Pattern.compile("(?is)^\\s*(\\w+)\\s*=\\s*\\?\\s*$");

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("SQL not supported by the stand-in: " + sql);
        }
        String table = m.group(2).toLowerCase();
        List<String> conds = new ArrayList<>();
        if (m.group(3) != null) {
            for (String c : m.group(3).split("(?i)\\s+and\\s+")) {
                Matcher cm = COND.matcher(c);
                if (!cm.matches()) {
                    throw new UnsupportedOperationException("SQL not supported by the stand-in: " + sql);
                }
                conds.add(cm.group(1));
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : Query.query(table, null, null, null, 0, 0)) {
            Map<String, Object> all = new LinkedHashMap<>();
            ((DynamicObject) o).values().forEach((k, v) -> all.put(k.toLowerCase(), v));
            boolean ok = true;
            for (int i = 0; i < conds.size(); i++) {
                Object p = params != null && i < params.length ? params[i] : null;
                ok &= Query.matches(all.get(conds.get(i).toLowerCase()), "=", p);
            }
            if (ok) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String col : m.group(1).split(",")) {
                    String c = col.trim().toLowerCase();
                    if ("*".equals(c)) {
                        row.putAll(all);
                    } else {
                        row.put(c, all.get(c));
                    }
                }
                rows.add(row);
            }
        }
        try {
            return handler.handle(resultSet(rows));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ResultSet resultSet(List<Map<String, Object>> rows) {
        int[] pos = {-1};
        Object[] last = {null};
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "next":
                            return ++pos[0] < rows.size();
                        case "close":
                            return null;
                        case "wasNull":
                            return last[0] == null;
                        case "getObject":
                        case "getString":
                        case "getLong":
                        case "getInt":
                        case "getBigDecimal": {
                            Map<String, Object> row = rows.get(pos[0]);
                            Object key = args[0];
                            Object v = key instanceof Integer
                                    ? new ArrayList<>(row.values()).get((Integer) key - 1)
                                    : row.get(key.toString().toLowerCase());
                            last[0] = v;
                            String n = method.getName();
                            return "getString".equals(n) ? Values.toStr(v) : "getLong".equals(n) ? Values.toLong(v)
                                    : "getInt".equals(n) ? (int) Values.toLong(v)
                                    : "getBigDecimal".equals(n) ? Values.toDecimal(v) : v;
                        }
                        default:
                            throw new UnsupportedOperationException("ResultSet." + method.getName());
                    }
                });
    }
}
