// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

/** Drop-down field; its value is the text of one item value. */
public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        this(name, "combo", comboItems);
    }

    protected ComboProp(String name, String kind, List<ValueMapItem> comboItems) {
        super(name, kind);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return new ArrayList<>(comboItems);
    }
}
