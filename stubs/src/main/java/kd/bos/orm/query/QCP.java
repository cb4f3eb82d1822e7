// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.orm.query;

/** Filter operator names. */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
}
