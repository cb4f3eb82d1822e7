// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** The editor of one field; its key is the field's key. */
public class FieldEdit extends Control {
    public String getFieldKey() { return getKey(); }

    public void setCaption(LocaleString caption) {
        put("caption", caption == null ? null : caption.getLocaleValue());
    }
}
