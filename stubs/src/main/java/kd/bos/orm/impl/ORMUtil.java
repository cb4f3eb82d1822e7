// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.RowsDataSet;

public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entity) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (dataSet instanceof RowsDataSet) {
            rows.addAll(((RowsDataSet) dataSet).rows());
        }
        return rows;
    }
}
