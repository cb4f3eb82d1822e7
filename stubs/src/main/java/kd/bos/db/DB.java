// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Query;
import standin.Values;

/**
 * Raw SQL against the entity store, for the one form the project uses:
 * {@code select c1[, c2] from <table> where col = ?}; the table is an entity of the store and column
 * names match its properties without regard to case. The handler's ResultSet offers next() and getString(column).
 */
public class DB {
    private static final Pattern SELECT = Pattern.compile(
            "(?is)^\\s*select\\s+(.+?)\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*;?\\s*$");

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("SQL not supported by the stand-in: " + sql);
        }
        String cond = m.group(3).toLowerCase();
        Object param = params != null && params.length > 0 ? params[0] : null;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : Query.query(m.group(2).toLowerCase(), null, null, null, 0, 0)) {
            Map<String, Object> all = new HashMap<>();
            ((DynamicObject) o).values().forEach((k, v) -> all.put(k.toLowerCase(), v));
            if (Query.matches(all.get(cond), "=", param)) {
                Map<String, Object> row = new HashMap<>();
                for (String col : m.group(1).split(",")) {
                    String c = col.trim().toLowerCase();
                    row.put(c, all.get(c));
                }
                rows.add(row);
            }
        }
        int[] pos = {-1};
        ResultSet rs = (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "next":
                            return ++pos[0] < rows.size();
                        case "getString":
                            return Values.toStr(rows.get(pos[0]).get(args[0].toString().toLowerCase()));
                        default:
                            throw new UnsupportedOperationException("ResultSet." + method.getName());
                    }
                });
        try {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
