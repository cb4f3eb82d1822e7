// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
}
