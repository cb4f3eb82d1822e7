// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Type of an entity or of one of its entries. */
public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name, false);
    }

    public EntityType(String name, boolean declared) {
        super(name, declared);
    }
}
