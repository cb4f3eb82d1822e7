// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A DataSet holding already queried rows. */
public class RowsDataSet implements DataSet {
    private final DynamicObjectCollection rows;

    public RowsDataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public DynamicObjectCollection rows() {
        return rows;
    }

    @Override
    public void close() {
    }
}
