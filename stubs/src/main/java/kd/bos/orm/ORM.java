// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import standin.EntityStore;
import standin.Query;
import standin.RowsDataSet;

/** Id generation and paged queries on the entity store. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** A new id from the store's counter. */
    public long genLongId(String entity) {
        return EntityStore.nextId();
    }

    /** Rows start..start+limit-1 of the query (all fields when selectFields is blank). */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, int start, int limit) {
        return new RowsDataSet(Query.query(entity, selectFields, filters, orderBy, start, limit));
    }
}
