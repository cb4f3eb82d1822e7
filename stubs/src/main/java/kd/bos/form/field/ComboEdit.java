// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComboEdit extends FieldEdit {
    /** Replaces the options offered; kept as [{"value", "caption"}]. */
    public void setComboItems(List<ComboItem> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ComboItem item : items) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("value", item.getValue());
            m.put("caption", item.getCaption() == null ? null : item.getCaption().getLocaleValue());
            list.add(m);
        }
        put("comboItems", list);
    }
}
