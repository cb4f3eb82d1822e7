// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.EntityStore;
import standin.Query;

/** Deletes rows from the entity store. */
public class DeleteServiceHelper {
    /** Deletes rows of an entity by id, or entry rows by id when the type is an entry's. */
    public static void delete(DynamicObjectType type, Object[] pks) {
        if (pks == null || pks.length == 0) {
            return;
        }
        if (type.getParent() != null || !EntityStore.entities().contains(type.getName())) {
            EntityStore.deleteEntryRows(type, Arrays.asList(pks));
        } else {
            EntityStore.delete(type.getName(), Arrays.asList(pks));
        }
    }

    /** Deletes the matching rows; returns how many were deleted. */
    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, Query.primaryKeys(entity, filters, null, 0));
    }
}
