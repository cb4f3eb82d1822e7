// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/** Multi-select combo field; its value is a text of item values. */
public class MulComboProp extends ComboProp {
    public MulComboProp(String name, List<ValueMapItem> comboItems) {
        super(name, "mulcombo", comboItems);
    }
}
