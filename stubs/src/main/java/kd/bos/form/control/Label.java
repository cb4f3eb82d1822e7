// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        put("text", text);
    }
}
