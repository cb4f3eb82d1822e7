// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.EntityStore;

/** Saves rows into the entity store: a row without id (and each new entry row) gets one. */
public class SaveServiceHelper {
    /** Returns the saved objects themselves (a DynamicObject[]), now carrying their ids. */
    public static Object[] save(DynamicObject[] objects) {
        if (objects == null) {
            return new DynamicObject[0];
        }
        EntityStore.saveRows(objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
