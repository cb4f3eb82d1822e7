// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Type of a DynamicObject: the entity (or entry) name and its properties. A type is "declared"
 * when it comes from a metadata resource; only then are unknown properties refused on read.
 */
public class DynamicObjectType {
    private final String name;
    private final boolean declared;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this(name, false);
    }

    public DynamicObjectType(String name, boolean declared) {
        this.name = name;
        this.declared = declared;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
        if (property.getItemType() != null) {
            property.getItemType().parent = this;
        }
    }

    public boolean isDeclared() {
        return declared;
    }

    /** Owning type of an entry type, else null. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return name;
    }
}
