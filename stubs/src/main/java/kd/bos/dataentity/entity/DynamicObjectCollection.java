// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;

/** Rows of an entry (child collection), or a plain list of rows. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType itemType;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Adds a new empty row of the entry's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (itemType == null) {
            itemType = isEmpty() || get(0) == null ? new EntityType(null) : get(0).getDynamicObjectType();
        }
        return itemType;
    }
}
