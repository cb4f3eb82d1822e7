// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

/** One entry of a toolbar button's drop-down. */
public class DropdownItem {
    private final String key;
    private final String name;
    private final String image;
    private final String operationKey;
    private final String tips;
    private boolean isSwitch;

    public DropdownItem(String key, String name, String image, String operationKey, String tips) {
        this.key = key;
        this.name = name;
        this.image = image;
        this.operationKey = operationKey;
        this.tips = tips;
    }

    public void setIsSwitch(boolean isSwitch) { this.isSwitch = isSwitch; }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("name", name);
        m.put("image", image);
        m.put("operationKey", operationKey);
        m.put("tips", tips);
        m.put("isSwitch", isSwitch);
        return m;
    }
}
