// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property of an entity type. The kind is one of text, long, int, decimal, date, boolean,
 * basedata, combo, mulcombo, entry (see standin/README-metadata.txt).
 */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String kind) {
        this(name, kind, null);
    }

    /** An entry (child collection) property whose rows have the given type. */
    public DynamicProperty(String name, String kind, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** Row type of an entry property, else null. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public String toString() {
        return name + ":" + kind;
    }
}
