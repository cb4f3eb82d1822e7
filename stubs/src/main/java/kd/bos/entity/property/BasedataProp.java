// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Reference to a row of another entity (base data). */
public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    /** Entity number of the referenced rows. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
