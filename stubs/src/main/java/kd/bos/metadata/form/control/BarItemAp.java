// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;

/** Design-time description of a toolbar button; {@link #createControl()} gives what the toolbar shows. */
public class BarItemAp {
    private String key;
    private LocaleString name;
    private String operationKey;
    private int operationStyle;
    private boolean uploadable;
    private final List<DropdownItem> dropdownItems = new ArrayList<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setName(LocaleString name) { this.name = name; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public void setOperationStyle(int operationStyle) { this.operationStyle = operationStyle; }
    public void setUploadable(boolean uploadable) { this.uploadable = uploadable; }
    public List<DropdownItem> getDropdownItems() { return dropdownItems; }

    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("name", name == null ? null : name.getLocaleValue());
        m.put("operationKey", operationKey);
        m.put("operationStyle", operationStyle);
        m.put("uploadable", uploadable);
        List<Map<String, Object>> items = new ArrayList<>();
        for (DropdownItem item : dropdownItems) {
            items.add(item.toMap());
        }
        m.put("items", items);
        return m;
    }
}
