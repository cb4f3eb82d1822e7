// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;

/**
 * Queries the entity store. Result rows hold the selected fields keyed by alias ("a.b as x") or
 * by the path itself; a reference selected plainly gives its id.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Query.query(entity, selectFields, filters, null, 0, 0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return Query.query(entity, selectFields, filters, orderBy, 0, 0);
    }

    /** At most {@code top} rows (all when top &lt;= 0). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return Query.query(entity, selectFields, filters, orderBy, 0, top);
    }

    /** The first matching row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entity, selectFields, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return Query.primaryKeys(entity, filters, orderBy, top);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.primaryKeys(entity, filters, null, 1).isEmpty();
    }
}
