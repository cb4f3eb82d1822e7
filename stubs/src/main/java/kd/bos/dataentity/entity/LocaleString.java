// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.annotation.JSONType;

import standin.JsonSerializers;

/** A text in the current language; the stand-in keeps one value. */
@JSONType(serializer = JsonSerializers.class)
public class LocaleString implements ILocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
