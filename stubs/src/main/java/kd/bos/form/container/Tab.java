// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import standin.FormView;

public class Tab extends Control {
    public void activeTab(String tabKey) {
        put("activeTab", tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(FormView.TAB_SELECT, listener);
    }
}
