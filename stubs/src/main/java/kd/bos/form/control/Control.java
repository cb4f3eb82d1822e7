// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import standin.FormView;

/** A control of a form; what it is told is kept in its view's record under its key. */
public class Control {
    private String key;
    private IFormView view;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }

    public void addClickListener(ClickListener listener) {
        addListener(FormView.CLICK, listener);
    }

    protected void addListener(String kind, Object listener) {
        FormView.of(view).addListener(kind, key, listener);
    }

    protected void put(String property, Object value) {
        FormView.of(view).putState(key, property, value);
    }

    protected void append(String property, Object value) {
        FormView.of(view).appendState(key, property, value);
    }
}
