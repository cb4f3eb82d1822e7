// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject e);
}
