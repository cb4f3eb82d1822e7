// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public void setMustInput(boolean mustInput) {
        put("mustInput", mustInput);
    }
}
