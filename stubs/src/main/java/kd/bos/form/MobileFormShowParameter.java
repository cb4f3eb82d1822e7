// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
    private boolean showClose = true;

    public void setShowClose(boolean showClose) { this.showClose = showClose; }
}
