// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.db;

/** Database route; the stand-in has one store. */
public class DBRoute {
    public static final DBRoute base = new DBRoute();

    private DBRoute() {
    }
}
