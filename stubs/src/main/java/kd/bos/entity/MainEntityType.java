// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Type of a main entity (bill or base data). */
public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name, false);
    }

    public MainEntityType(String name, boolean declared) {
        super(name, declared);
    }

    /** The entity itself and all its entries (also nested ones), keyed by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collectEntries(this, all);
        return all;
    }

    private static void collectEntries(DynamicObjectType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            if (item instanceof EntityType) {
                all.put(item.getName(), (EntityType) item);
                collectEntries(item, all);
            }
        }
    }

    /** The head fields (entries excluded), keyed by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (((DynamicProperty) p).getItemType() == null) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
