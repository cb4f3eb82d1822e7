// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control;

public class QRCode extends Control {
    public void setUrl(String url) {
        put("url", url);
    }
}
