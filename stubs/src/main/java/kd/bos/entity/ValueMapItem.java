// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo field: stored value, display name and optional image key. */
public class ValueMapItem {
    private final String value;
    private final LocaleString name;
    private final String imageKey;

    public ValueMapItem(String value, LocaleString name, String imageKey) {
        this.value = value;
        this.name = name;
        this.imageKey = imageKey;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    public String getImageKey() {
        return imageKey;
    }
}
